/*
 * Stands in for the whole outside world of the app at once, for a person to try it by hand: the
 * cloud (CloudStandIn, HTTP 8088 and frames 9999 on glink.host, 127.0.0.1 by default) and three
 * relay boards (BoardStandIn on 127.0.0.2, .3 and .4, on line in the cloud). Operator commands on
 * standard input:
 *   push <msgid> <title> <desc...>   store a message and push its id (type 03) to every phone
 *   drop                             drop every phone's frame link
 *   offline <mac> / online <mac>     take a board off / on line in the cloud (pushes 07 / 06)
 *   heartbeat <seconds>              heartbeat interval given at the next login
 *   boards                           list the boards
 *   quit
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandIns
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StandIns {
	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		CloudStandIn cloud = CloudStandIn.start();
		List<BoardStandIn> boards = new ArrayList<>();
		for (int i = 2; i <= 4; i++) {
			BoardStandIn b = BoardStandIn.start("127.0.0." + i, String.format("ACCF23%06X", i));
			b.setCloudOnline(true);
			boards.add(b);
		}
		System.out.println("cloud on " + System.getProperty("glink.host", "127.0.0.1") + " (HTTP " + CloudStandIn.HTTP_PORT
				+ ", frames " + CloudStandIn.FRAME_PORT + ")");
		printBoards(boards);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 4);
			try {
				switch (w[0]) {
					case "push":
						cloud.pushMessage(Integer.parseInt(w[1]), w[2], w.length > 3 ? w[3] : "");
						break;
					case "drop":
						cloud.drop();
						break;
					case "offline":
					case "online":
						BoardStandIn b = BoardStandIn.byMac(w[1]);
						if (b == null) {
							System.out.println("no board " + w[1]);
						} else {
							b.setCloudOnline(w[0].equals("online"));
						}
						break;
					case "heartbeat":
						cloud.heartbeatSeconds = Integer.parseInt(w[1]);
						break;
					case "boards":
						printBoards(boards);
						break;
					case "quit":
						BoardStandIn.stopAll();
						CloudStandIn.stop();
						return;
					case "":
						break;
					default:
						System.out.println("commands: push <msgid> <title> <desc>, drop, offline <mac>, online <mac>, heartbeat <s>, boards, quit");
				}
			} catch (RuntimeException e) {
				System.out.println("? " + e);
			}
		}
		BoardStandIn.stopAll();
		CloudStandIn.stop();
	}

	private static void printBoards(List<BoardStandIn> boards) {
		for (BoardStandIn b : boards) {
			System.out.println("board " + b.getMac() + " on " + b.getAddress() + " password " + b.getPassword()
					+ (b.isCloudOnline() ? " on line" : " off line"));
		}
	}
}
