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
		Intent intent = new Intent(TestHost.app(), SW16.class).putExtra("strIP", IP).putExtra("port", "8080")
				.putExtra("flag", "lan");
		ActivityController<SW16> controller = Robolectric.buildActivity(SW16.class, intent).setup();
		SW16 sw16 = controller.get();
		TestHost.idleFor(100);
		assertEquals(sw16.getString(R.string.lanconnected), ((TextView) sw16.findViewById(R.id.Ttishi)).getText().toString());
		assertEquals("连接成功！", TestHost.lastToast());
		assertEquals(1, board.linkCount());
		assertEquals("A", ((TextView) sw16.findViewById(R.id.bt10)).getText().toString());

		// The board answers a frame on the panel's link ("all on"); ReceiveDataClass reads and rebroadcasts it.
		AtomicReference<byte[]> states = new AtomicReference<>();
		TestHost.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				states.set(i.getByteArrayExtra("data").clone());
			}
		}, new IntentFilter("UPDATE_BUTTON_STATE"));
		Socket socket = ReceiveDataClass.socket;
		byte[] allOn = new byte[20];
		allOn[0] = (byte) 0xaa;
		allOn[1] = 0x0a;
		allOn[19] = (byte) 0xbb;
		socket.getOutputStream().write(allOn);
		TestHost.waitFor("state frame", () -> states.get() != null, 5000);
		assertEquals((byte) 0x0c, states.get()[1]);
		assertEquals(1, states.get()[17]);
		assertTrue(board.relay(15));

		sw16.findViewById(R.id.GaoJi).performClick();
		assertEquals(1, ((ViewPager) sw16.findViewById(R.id.viewpager)).getCurrentItem());

		Thread reader = ReflectionHelpers.getStaticField(SW16.class, "rdc");
		controller.pause().stop().destroy();
		reader.join(3000);
		assertFalse(reader.isAlive());
		assertTrue(socket.isClosed());
		TestHost.waitFor("board sees the link closed", () -> board.linkCount() == 0, 5000);
	}
}
