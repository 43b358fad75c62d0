/*
 * Stands in for the controller of the 16-relay board: 16 relays, each with a mode (default,
 * jog, timer), jog seconds, five on-timer and five off-timer slots, and the board's clock. It reads
 * one 20-byte command frame "aa cmd ... bb" and gives the "cc cmd ... dd" answer frames; jog
 * relays fall back after their seconds, and in timer mode the timers switch their relay on the
 * minute and week days they name (week byte: bit 0 Monday ... bit 6 Sunday).
 */
package stubs;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

class BoardModel {
	static final int FRAME = 20;
	static final int JOG = 1, TIMER = 2, DEFAULT = 3;
	static final int ON = 1, OFF = 2;

	private final boolean[] relays = new boolean[16];
	private final int[] modes = new int[16];
	private final int[] jogSeconds = new int[16];
	private final long[] jogOffAt = new long[16];
	/** [on 0 / off 1][relay][slot][hour, minute, week] */
	private final int[][][][] timers = new int[2][16][5][3];
	private LocalDateTime clockBase = LocalDateTime.of(2020, 1, 1, 12, 0, 0);
	private long clockSetAt = System.nanoTime();
	private LocalDateTime lastTick = clockBase;

	BoardModel() {
		for (int i = 0; i < 16; i++) {
			modes[i] = DEFAULT;
			jogSeconds[i] = 1;
		}
	}

	List<byte[]> handle(byte[] in) {
		List<byte[]> out = new ArrayList<>();
		if (in == null || in.length != FRAME || in[0] != (byte) 0xaa || in[19] != (byte) 0xbb) {
			return out;
		}
		int id = in[2] & 0xff;
		switch (in[1]) {
		case 0x0f: // one relay: id, 1 on / 2 off
			if (id < 16) {
				set(id, in[3] == ON);
			}
			out.add(states());
			break;
		case 0x0a:
		case 0x0b:
			for (int i = 0; i < 16; i++) {
				set(i, in[1] == 0x0a);
			}
			out.add(states());
			break;
		case 0x1e:
			out.add(states());
			break;
		case 0x12: // clock: year, month, day, hour, minute, second, week
			LocalDateTime t = clock();
			out.add(answer(0x1f, t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
					t.getMinute(), t.getSecond(), t.getDayOfWeek().getValue()));
			break;
		case 0x0d: // set clock: second, minute, hour, day, month, week, year
			try {
				clockBase = LocalDateTime.of(2000 + (in[8] & 0xff), in[6], in[5], in[4], in[3], in[2]);
				clockSetAt = System.nanoTime();
				lastTick = clockBase;
			} catch (DateTimeException e) {
				// keeps its time
			}
			LocalDateTime c = clock();
			out.add(answer(0x0e, c.getSecond(), c.getMinute(), c.getHour(), c.getDayOfMonth(), c.getMonthValue(),
					c.getDayOfWeek().getValue(), c.getYear() - 2000));
			break;
		case 0x1a: // modes, one byte a relay
			out.add(perRelay(0x1b, modes));
			break;
		case 0x15: // jog seconds, one byte a relay
			out.add(perRelay(0x14, jogSeconds));
			break;
		case 0x13: // set jog: id, seconds, 1
			if (id < 16) {
				modes[id] = JOG;
				jogSeconds[id] = in[3] & 0xff;
			}
			out.add(answer(0x2c, id, in[3] & 0xff, in[4]));
			break;
		case 0x26: // set mode: id, 2 timer / 3 default
			if (id < 16 && (in[3] == TIMER || in[3] == DEFAULT)) {
				modes[id] = in[3];
			}
			out.add(answer(0x27, id, in[3]));
			break;
		case 0x2d: // timers of one relay: on (0x2e), then off (0x2f)
			if (id < 16) {
				out.add(timerAnswer(0x2e, id, timers[0][id]));
				out.add(timerAnswer(0x2f, id, timers[1][id]));
			}
			break;
		case 0x21:
		case 0x23: // add timer: id, hour, minute, week
			out.add(addTimer(in[1] == 0x21 ? 0 : 1, id, in[3] & 0xff, in[4] & 0xff, in[5] & 0xff));
			break;
		case 0x28:
		case 0x2a: // delete timer: id, hour, minute, week, slot
			int slot = in[6] & 0xff;
			if (id < 16 && slot < 5) {
				timers[in[1] == 0x28 ? 0 : 1][id][slot] = new int[3];
			}
			out.add(answer(in[1] + 1, id, in[3], in[4], in[5], slot));
			break;
		default:
			break;
		}
		return out;
	}

	private byte[] addTimer(int kind, int id, int hour, int minute, int week) {
		int cmd = kind == 0 ? 0x22 : 0x24;
		if (id < 16 && hour < 24 && minute < 60 && (week & 0x7f) != 0) {
			for (int slot = 0; slot < 5; slot++) {
				if (timers[kind][id][slot][2] == 0) {
					timers[kind][id][slot] = new int[] { hour, minute, week & 0x7f };
					return answer(cmd, id, hour, minute, week & 0x7f, slot);
				}
			}
		}
		return answer(0x25, id, hour, minute, week);
	}

	/** Jog relays fall back; in timer mode the timers due this minute switch their relay. */
	void tick() {
		long now = System.nanoTime();
		for (int i = 0; i < 16; i++) {
			if (jogOffAt[i] != 0 && now - jogOffAt[i] >= 0) {
				jogOffAt[i] = 0;
				relays[i] = false;
			}
		}
		LocalDateTime t = clock().withSecond(0).withNano(0);
		if (!t.isAfter(lastTick.withSecond(0).withNano(0))) {
			return;
		}
		lastTick = t;
		int day = 1 << (t.getDayOfWeek().getValue() - 1);
		for (int i = 0; i < 16; i++) {
			for (int kind = 0; kind < 2 && modes[i] == TIMER; kind++) {
				for (int[] slot : timers[kind][i]) {
					if ((slot[2] & day) != 0 && slot[0] == t.getHour() && slot[1] == t.getMinute()) {
						relays[i] = kind == 0;
					}
				}
			}
		}
	}

	private void set(int i, boolean on) {
		relays[i] = on;
		jogOffAt[i] = on && modes[i] == JOG ? System.nanoTime() + jogSeconds[i] * 1_000_000_000L : 0;
	}

	boolean relay(int i) {
		return relays[i];
	}

	int mode(int i) {
		return modes[i];
	}

	int jogSeconds(int i) {
		return jogSeconds[i];
	}

	int[] timer(boolean on, int i, int slot) {
		return timers[on ? 0 : 1][i][slot].clone();
	}

	LocalDateTime clock() {
		return clockBase.plusNanos(System.nanoTime() - clockSetAt);
	}

	private byte[] states() {
		byte[] b = frame(0x0c);
		for (int i = 0; i < 16; i++) {
			b[2 + i] = (byte) (relays[i] ? ON : OFF);
		}
		return b;
	}

	private byte[] perRelay(int cmd, int[] values) {
		byte[] b = frame(cmd);
		for (int i = 0; i < 16; i++) {
			b[2 + i] = (byte) values[i];
		}
		return b;
	}

	private byte[] timerAnswer(int cmd, int id, int[][] slots) {
		byte[] b = frame(cmd);
		b[2] = (byte) id;
		for (int i = 1; i <= 5; i++) {
			for (int k = 0; k < 3; k++) {
				b[i * 3 + k] = (byte) slots[i - 1][k];
			}
		}
		return b;
	}

	private static byte[] answer(int cmd, int... values) {
		byte[] b = frame(cmd);
		for (int i = 0; i < values.length; i++) {
			b[2 + i] = (byte) values[i];
		}
		return b;
	}

	private static byte[] frame(int cmd) {
		byte[] b = new byte[FRAME];
		b[0] = (byte) 0xcc;
		b[1] = (byte) cmd;
		b[19] = (byte) 0xdd;
		return b;
	}
}
