package com.example.hlk_sw16_mycolud;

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

import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import stubs.BoardStandIn;

/** Issue 7: the direct panel SW16 on a board's socket. */
@RunWith(RobolectricTestRunner.class)
public class SW16Test {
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
		AtomicReference<byte[]> states = new AtomicReference<>();
		TestHost.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				states.set(i.getByteArrayExtra("data").clone());
			}
		}, new IntentFilter("UPDATE_BUTTON_STATE"));
		board.handle(frame(0x0f, 15, 1)); // relay 16 on
		Intent intent = new Intent(TestHost.app(), SW16.class).putExtra("strIP", IP).putExtra("port", "8080")
				.putExtra("flag", "lan");
		ActivityController<SW16> controller = Robolectric.buildActivity(SW16.class, intent).setup();
		SW16 sw16 = controller.get();
		assertEquals(sw16.getString(R.string.lanconnected), ((TextView) sw16.findViewById(R.id.Ttishi)).getText().toString());
		assertEquals("连接成功！", TestHost.lastToast());
		assertEquals("A", ((TextView) sw16.findViewById(R.id.bt10)).getText().toString());
		TestHost.waitFor("state frame", () -> states.get() != null, 5000);
		assertEquals(1, board.linkCount());
		assertEquals((byte) 0x0c, states.get()[1]);
		assertEquals(2, states.get()[2]);
		assertEquals(1, states.get()[17]);
		Socket socket = ReceiveDataClass.socket;

		sw16.findViewById(R.id.GaoJi).performClick();
		assertEquals(1, ((ViewPager) sw16.findViewById(R.id.viewpager)).getCurrentItem());

		Thread reader = ReflectionHelpers.getStaticField(SW16.class, "rdc");
		controller.pause().stop().destroy();
		reader.join(3000);
		assertFalse(reader.isAlive());
		assertTrue(socket.isClosed());
		TestHost.waitFor("board sees the link closed", () -> board.linkCount() == 0, 5000);

		// a later panel whose connection fails (nothing listens on 8081) closes without a reader to stop
		intent.putExtra("port", "8081");
		Robolectric.buildActivity(SW16.class, intent).setup().pause().stop().destroy();
	}

	private static byte[] frame(int cmd, int a, int b) {
		byte[] f = new byte[20];
		f[0] = (byte) 0xaa;
		f[1] = (byte) cmd;
		f[2] = (byte) a;
		f[3] = (byte) b;
		f[19] = (byte) 0xbb;
		return f;
	}
}
