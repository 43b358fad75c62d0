/*
 * Stands in for one 16-relay board (a Wi-Fi module in front of 16 relays), on
 * its own loopback address:
 * - UDP 988: answers the LAN search "hlk2" (sent to the broadcast address, received through one
 *   wildcard socket that all boards share) in the form FindDeviceMacIp08K.getMac reads, and the AT
 *   lines AKeyConfiguration08K sends to the board's own address (one answer per line; the Apply
 *   line confirmed with "at+RApply=1", after which the board keeps the network and is on line in
 *   the cloud);
 * - TCP 8080: the 20-byte device frames ("aa cmd ... bb" in, "cc cmd ... dd" out), answered by
 *   BoardModel, the same model the cloud stand-in relays its type-05 commands to.
 * Tests start boards with start(address, mac) and stop them with stopAll(); StandIns.main runs
 * three for a person (README.md).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BoardStandIn {
	public static final int UDP_PORT = 988;
	public static final int TCP_PORT = 8080;

	/** Called on every change of a board's cloud status. */
	public static volatile Consumer<BoardStandIn> cloudStatusListener;

	private static final Map<String, BoardStandIn> BOARDS = new ConcurrentHashMap<>();
	private static DatagramSocket searchSocket;

	private final String address;
	private final String mac;
	private final BoardModel model = new BoardModel();
	private final DatagramSocket udp;
	private final ServerSocket server;
	private final List<Socket> links = new CopyOnWriteArrayList<>();
	private final Map<String, String> atSettings = new LinkedHashMap<>();
	private volatile boolean answering = true;
	private volatile boolean cloudOnline;
	private volatile boolean activated;
	private volatile String password = "888888";
	private volatile String storedSsid;
	private volatile String storedPassword;
	private volatile boolean running = true;

	private BoardStandIn(String address, String mac) throws IOException {
		this.address = address;
		this.mac = mac.replace(":", "").toUpperCase(Locale.ROOT);
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(address, UDP_PORT));
		server = new ServerSocket();
		server.setReuseAddress(true);
		try {
			server.bind(new InetSocketAddress(address, TCP_PORT));
		} catch (IOException e) {
			udp.close();
			throw e;
		}
		thread("board-udp-" + address, this::udpLoop);
		thread("board-tcp-" + address, this::acceptLoop);
		thread("board-clock-" + address, this::clockLoop);
	}

	public static BoardStandIn start(String address, String mac) throws IOException {
		BoardStandIn board = new BoardStandIn(address, mac);
		synchronized (BoardStandIn.class) {
			if (searchSocket == null) {
				DatagramSocket s = new DatagramSocket(null);
				s.setReuseAddress(true);
				s.bind(new InetSocketAddress(UDP_PORT));
				searchSocket = s;
				thread("board-search", () -> searchLoop(s));
			}
			BOARDS.put(board.mac, board);
		}
		return board;
	}

	public static BoardStandIn byMac(String mac) {
		return mac == null ? null : BOARDS.get(mac.replace(":", "").toUpperCase(Locale.ROOT));
	}

	public String getMac() {
		return mac;
	}

	public String getAddress() {
		return address;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** One command frame in, its answer frames out; a board that stops answering gives none. */
	public synchronized List<byte[]> handle(byte[] frame) {
		if (!answering) {
			return new ArrayList<>();
		}
		return model.handle(frame);
	}

	public boolean isCloudOnline() {
		return cloudOnline;
	}

	public void setCloudOnline(boolean online) {
		boolean changed = cloudOnline != online;
		cloudOnline = online;
		if (online) {
			activated = true;
		}
		Consumer<BoardStandIn> listener = cloudStatusListener;
		if (changed && listener != null) {
			listener.accept(this);
		}
	}

	public boolean isActivated() {
		return activated;
	}

	public synchronized boolean relay(int index) {
		return model.relay(index);
	}

	/** 3 default, 1 jog, 2 timer. */
	public synchronized int mode(int index) {
		return model.mode(index);
	}

	public synchronized int jogSeconds(int index) {
		return model.jogSeconds(index);
	}

	/** {hour, minute, week byte} of an on (or off) timer slot 0-4; week 0 is an empty slot. */
	public synchronized int[] timer(boolean on, int index, int slot) {
		return model.timer(on, index, slot);
	}

	public synchronized LocalDateTime clock() {
		return model.clock();
	}

	/** The Wi-Fi network the AT lines stored (null before an Apply). */
	public String storedSsid() {
		return storedSsid;
	}

	public String storedPassword() {
		return storedPassword;
	}

	/** false: the board keeps its links but answers nothing more (LAN, search and cloud). */
	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/** TCP links the phone holds open to this board. */
	public int linkCount() {
		return links.size();
	}

	/** Closes the TCP links the phone holds to this board. */
	public void dropLinks() {
		for (Socket s : links) {
			close(s);
		}
		links.clear();
	}

	public void stop() {
		running = false;
		BOARDS.remove(mac, this);
		udp.close();
		close(server);
		dropLinks();
		synchronized (BoardStandIn.class) {
			if (BOARDS.isEmpty() && searchSocket != null) {
				searchSocket.close();
				searchSocket = null;
			}
		}
	}

	public static void stopAll() {
		for (BoardStandIn b : new ArrayList<>(BOARDS.values())) {
			b.stop();
		}
	}

	// ---- UDP 988 ----

	private static void searchLoop(DatagramSocket s) {
		byte[] buf = new byte[1024];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (IOException e) {
				return;
			}
			String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8).trim();
			if (text.equals("hlk2")) {
				for (BoardStandIn b : BOARDS.values()) {
					b.answerSearch(p.getSocketAddress());
				}
			}
		}
	}

	private void answerSearch(SocketAddress to) {
		if (!answering) {
			return;
		}
		StringBuilder colons = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			colons.append(i == 0 ? "" : ":").append(mac, i, i + 2);
		}
		send("HLK-RM08K_GC(" + address + ")(" + colons + ",SW16)", to);
	}

	private void udpLoop() {
		byte[] buf = new byte[2048];
		while (!udp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				return;
			}
			String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
			if (text.trim().equals("hlk2")) {
				answerSearch(p.getSocketAddress());
			} else if (answering) {
				for (String line : text.split("\r\n")) {
					if (line.startsWith("hlkATat+") && line.indexOf('=') > 0) {
						send(atLine(line.substring(8, line.indexOf('=')), line.substring(line.indexOf('=') + 1)),
								p.getSocketAddress());
					}
				}
			}
		}
	}

	/** Keeps one AT setting and gives its answer; Apply puts the settings to work. */
	private String atLine(String name, String value) {
		synchronized (atSettings) {
			atSettings.put(name, value);
			if (name.equals("Apply") && value.trim().equals("1")) {
				String ssid = atSettings.get("STASsid");
				storedSsid = ssid;
				storedPassword = atSettings.get("STAPasswd");
				if ("2".equals(String.valueOf(atSettings.get("Netmode")).trim()) && ssid != null && !ssid.isEmpty()) {
					setCloudOnline(true);
				}
			}
		}
		return "at+R" + name + "=" + value.trim();
	}

	private void send(String text, SocketAddress to) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try {
			udp.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			// board stopped
		}
	}

	// ---- TCP 8080 ----

	private void acceptLoop() {
		while (!server.isClosed()) {
			Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			links.add(s);
			thread("board-link-" + address, () -> serve(s));
		}
	}

	private void serve(Socket s) {
		byte[] frame = new byte[BoardModel.FRAME];
		int have = 0;
		try {
			InputStream in = s.getInputStream();
			int n;
			while ((n = in.read(frame, have, frame.length - have)) > 0) {
				have += n;
				if (have < frame.length) {
					continue;
				}
				have = 0;
				for (byte[] answer : handle(frame.clone())) {
					synchronized (s) {
						s.getOutputStream().write(answer);
						s.getOutputStream().flush();
					}
				}
			}
		} catch (IOException e) {
			// link closed
		} finally {
			links.remove(s);
			close(s);
		}
	}

	private void clockLoop() {
		while (running) {
			synchronized (this) {
				model.tick();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
