package com.example.hlk_sw16_mycolud;

import static com.example.hlk_sw16_mycolud.TestHost.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import stubs.BoardStandIn;

/** The direct panel SW16 on a board's socket. */
@RunWith(RobolectricTestRunner.class)
public class SW16Test {
	/**
	 * A loopback address of its own, so this board does not collide with the other test classes'
	 * boards.
	 */
	private static final String IP = "127.0.0.7";
	private BoardStandIn board;

	@Before
	public void setUp() throws Exception {
		board = BoardStandIn.start(IP, "A0B1C2D3E407");
	}

	@After
	public void tearDown() {
		board.stop();
	}

	@Test
	public void connectsReadsFramesShowsPageTwoAndClosesTheLink() throws Exception {
		// ReceiveDataClass rebroadcasts the board's answer to the state query SW16 sends on connect.
		AtomicReference<byte[]> states = watchStates();
		board.handle(frame(0x0f, 15, 1)); // relay 16 on
		// a socket an earlier panel left open to another board is not used for this one
		ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.8"));
		// Plants that connection in SW16's static socket field before the panel starts.
		ReflectionHelpers.setStaticField(SW16.class, "socket", new Socket("127.0.0.8", other.getLocalPort()));
		Intent intent = panel(IP, 8080);
		ActivityController<SW16> controller = Robolectric.buildActivity(SW16.class, intent).setup();
		SW16 sw16 = controller.get();
		// The status label shows the LAN connected text once setup() has run.
		assertEquals(sw16.getString(R.string.lanconnected), ((TextView) sw16.findViewById(R.id.Ttishi)).getText().toString());
		assertEquals("A", ((TextView) sw16.findViewById(R.id.bt10)).getText().toString());
		TestHost.waitFor("state frame", () -> states.get() != null, 5000);
		assertEquals("连接成功！", TestHost.lastToast());
		other.close();
		assertEquals(1, board.linkCount());
		assertEquals((byte) 0x0c, states.get()[1]);
		assertEquals(2, states.get()[2]);
		assertEquals(1, states.get()[17]);
		// Keeps the socket the reader used, to check after destroy that the panel closed it.
		Socket socket = ReceiveDataClass.socket;

		sw16.findViewById(R.id.GaoJi).performClick();
		// The GaoJi button moves the pager to its second page, index 1.
		assertEquals(1, ((ViewPager) sw16.findViewById(R.id.viewpager)).getCurrentItem());

		// the board closes the link: the reader ends by itself; closing the panel closes the socket
		Thread reader = ReflectionHelpers.getStaticField(SW16.class, "rdc");
		board.dropLinks();
		// join waits at most 3 s. isAlive then shows whether the reader ended without help.
		reader.join(3000);
		assertFalse(reader.isAlive());
		controller.pause().stop().destroy();
		assertTrue(socket.isClosed());

		// a later panel whose connection fails (nothing listens on 8081) closes without a reader to stop
		Robolectric.buildActivity(SW16.class, panel(IP, 8081)).setup().pause().stop().destroy();
	}

	@Test
	public void aFrameInTwoPartsIsReadWholeAndAResetLinkEndsTheReader() throws Exception {
		AtomicReference<byte[]> states = watchStates();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.8"))) {
			// accept gives up after 5 s rather than blocking the test when the panel never
			// connects.
			server.setSoTimeout(5000);
			ActivityController<SW16> controller = Robolectric.buildActivity(SW16.class, panel("127.0.0.8", server.getLocalPort())).setup();
			Socket link = server.accept();
			byte[] query = new byte[20];
			// Reads the panel's 20-byte query whole before answering it.
			new DataInputStream(link.getInputStream()).readFully(query);
			assertEquals(0x1e, query[1]);
			byte[] answer = new byte[20];
			answer[0] = (byte) 0xcc;
			answer[1] = 0x0c;
			answer[4] = 1;
			answer[19] = (byte) 0xdd;
			// Sends the 20-byte answer as 7 bytes, a 300 ms pause, then the remaining 13 bytes.
			// The broadcast must still carry the frame whole.
			link.getOutputStream().write(answer, 0, 7);
			link.getOutputStream().flush();
			Thread.sleep(300);
			link.getOutputStream().write(answer, 7, 13);
			TestHost.waitFor("state frame", () -> states.get() != null, 5000);
			assertEquals(1, states.get()[4]);

			// The reader may be set after the first frame is handled, so the test waits for the
			// field before reading it.
			TestHost.waitFor("reader", () -> ReflectionHelpers.getStaticField(SW16.class, "rdc") != null, 5000);
			Thread reader = ReflectionHelpers.getStaticField(SW16.class, "rdc");
			// A zero linger makes close abort the connection with a TCP reset instead of an
			// orderly end of stream.
			link.setSoLinger(true, 0);
			link.close(); // a reset
			reader.join(3000);
			assertFalse(reader.isAlive());
			controller.pause().stop().destroy();
		}
	}

	/** The last frame ReceiveDataClass rebroadcast as the relay states. */
	private static AtomicReference<byte[]> watchStates() {
		AtomicReference<byte[]> states = new AtomicReference<>();
		TestHost.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// Clones the array, so later use of the extra cannot change the frame that was
				// captured.
				states.set(i.getByteArrayExtra("data").clone());
			}
		}, new IntentFilter("UPDATE_BUTTON_STATE"));
		return states;
	}

	private static Intent panel(String ip, int port) {
		// The port goes as a string extra, and the flag "lan" marks a LAN connection.
		return new Intent(TestHost.app(), SW16.class).putExtra("strIP", ip).putExtra("port", String.valueOf(port))
				.putExtra("flag", "lan");
	}

}
