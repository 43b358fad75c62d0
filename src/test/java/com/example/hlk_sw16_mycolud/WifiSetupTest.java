package com.example.hlk_sw16_mycolud;

import static com.example.hlk_sw16_mycolud.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.example.hlk_sw16_mycolud.helper.AKeyConfiguration08K;
import com.example.hlk_sw16_view.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BoardStandIn;

/** A new board set up through its own access point, then waited for in the cloud. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest extends CloudCase {
	/**
	 * Without colons and upper case, as BoardStandIn keys its boards; the search answer shows it
	 * with colons.
	 */
	private static final String MAC = "ACCF23000021";

	@Test
	public void boardJoinsTheNetworkComesOnLineAndIsListed() throws Exception {
		BoardStandIn board = BoardStandIn.start("127.0.0.2", MAC);
		// The SSID carries quotes as WifiInfo gives it; the setup screen is expected to show it
		// without them. The gateway here is not the board.
		TestHost.useWifi("\"HomeNet\"", "127.0.0.1", "127.0.0.1");
		DeviceListActivity list = launchList().get();
		AddShareAboutTest.menu(list, 1);
		// Each screen is built from the Intent the previous one started, so its extras reach the
		// next screen as the app passes them.
		Activity smart = Robolectric.buildActivity(SmartLinkActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("HomeNet", text(smart, R.id.tvSSID));

		// an empty password asks first; cancelled, nothing starts
		smart.findViewById(R.id.tvConfig).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(smart.getString(R.string.weikong_shifoupeizhi), ((TextView) ask.findViewById(R.id.message)).getText().toString());
		ask.findViewById(R.id.cancel_btn).performClick();
		// Cancelling the empty-password question starts no further screen.
		assertNull(shadowOf(smart).peekNextStartedActivity());
		((EditText) smart.findViewById(R.id.edPwd)).setText("secret");
		smart.findViewById(R.id.tvConfig).performClick();

		// the phone is on the board's access point: the board is the gateway
		TestHost.useWifi("\"Board-AP\"", "127.0.0.1", "127.0.0.2");
		Activity connect = Robolectric.buildActivity(ConnectDeviceWifiActivity.class, shadowOf(smart).getNextStartedActivity()).setup().get();
		assertEquals("HomeNet", text(connect, R.id.ssid));
		// Polls in real time, because the board answers the AT lines on its own thread; the next
		// screen starts only after the Apply line is confirmed.
		TestHost.waitFor("Apply confirmed", () -> shadowOf(connect).peekNextStartedActivity() != null, 10000);
		assertEquals("HomeNet", board.storedSsid());
		assertEquals("secret", board.storedPassword());
		assertTrue(connect.isFinishing());

		// back on the home network the cloud link comes up again; then the board is waited for
		TestHost.useWifi("\"HomeNet\"", "127.0.0.1", "127.0.0.1");
		Activity waiting = Robolectric.buildActivity(WaitConnectActivity.class, shadowOf(connect).getNextStartedActivity()).setup().get();
		relink();
		Dialog done = waitResultDialog();
		assertEquals(waiting.getString(R.string.lianjie_chenggong), ((TextView) done.findViewById(R.id.message)).getText().toString());
		assertTrue(cloud.subscriptions(USER).contains(MAC));
		DeviceInfoDao dao = new DeviceInfoDao(waiting);
		assertTrue(dao.isDeviceExist(MAC));
		dao.closeDb();
		done.findViewById(R.id.confirm_btn).performClick();
		assertTrue(waiting.isFinishing());
		ListView lv = list.findViewById(R.id.device_list);
		// rowOf gives -1 until the list shows a row for the MAC.
		TestHost.waitFor("listed", () -> AddShareAboutTest.rowOf(lv, MAC) >= 0, 5000);
	}

	@Test
	public void settingsTheBoardNeverConfirmsReportFailure() throws Exception {
		BoardStandIn board = BoardStandIn.start("127.0.0.2", MAC);
		TestHost.useWifi("\"Board-AP\"", "127.0.0.1", "127.0.0.9"); // the search finds the board, the AT lines go astray
		Intent intent = new Intent(TestHost.app(), ConnectDeviceWifiActivity.class).putExtra("ssid", "HomeNet").putExtra("pwd", "secret");
		Activity connect = Robolectric.buildActivity(ConnectDeviceWifiActivity.class, intent).setup().get();
		String failed = connect.getString(R.string.peizhi_shibai);
		// Each poll moves the main looper's clock 1 s, so the resend timer runs without waiting
		// for it in real time.
		TestHost.waitFor("five sends unanswered", () -> {
			advance(1000);
			return failed.equals(text(connect, R.id.tvConnecting));
		}, 20000);
		assertEquals(failed, TestHost.lastToast());
		assertNull(shadowOf(connect).peekNextStartedActivity());
		// No Apply ever reached the board, so it stored nothing.
		assertNull(board.storedSsid());
	}

	@Test
	public void boardNeverOnLineEndsInFailureThatUnbindsAndGoesBackToSetup() throws Exception {
		// Without an Apply the board is neither activated nor on line, so the wait can only fail.
		BoardStandIn.start("127.0.0.2", MAC); // never given a network: not activated
		launchList();
		Activity waiting = waitFor(MAC);
		relink();
		TestHost.waitFor("subscribed", () -> cloud.subscriptions(USER).contains(MAC), 5000);

		// Back asks first; cancelled, the wait goes on
		waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
		assertFalse(waiting.isFinishing());

		// the bar reaches 100 just after the first state answer, while the next query waits its 2 s
		TestHost.waitFor("first answer", () -> cloud.count("state " + USER + " " + MAC + " 3") == 1, 5000);
		TestHost.idleFor(200);
		((CircleProgressBar) waiting.findViewById(R.id.circleProgressBar)).setProgress(100);
		Dialog failed = waitResultDialog();
		assertEquals(waiting.getString(R.string.lianjie_shibai), ((TextView) failed.findViewById(R.id.message)).getText().toString());
		advance(3000); // the query still queued at the timeout shows no second dialog
		// Only result dialogs hold imgView; exactly one must be showing after the queued query has
		// run.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.imgView) != null).count());
		assertTrue(cloud.count("state " + USER + " " + MAC + " 3") > 0);
		failed.findViewById(R.id.confirm_btn).performClick();
		TestHost.waitFor("unbound", () -> cloud.subscriptions(USER).isEmpty(), 5000);
		assertEquals(SmartLinkActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(waiting.isFinishing());
	}

	@Test
	public void configurationMadeWithoutAContextReachesTheGateway() throws Exception {
		BoardStandIn board = BoardStandIn.start("127.0.0.2", MAC);
		TestHost.useWifi("\"Board-AP\"", "127.0.0.1", "127.0.0.2");
		AKeyConfiguration08K configuration = new AKeyConfiguration08K("HomeNet", "secret",
				(WifiManager) TestHost.app().getSystemService(Context.WIFI_SERVICE));
		// The class has no Context, so the test hands it a Handler on the main looper.
		configuration.setHandler(new Handler(Looper.getMainLooper()));
		configuration.startConfiguration();
		TestHost.waitFor("settings stored", () -> "HomeNet".equals(board.storedSsid()), 5000);
		// Stops the sending so it does not go on into later tests.
		configuration.stopSend();
	}

	@Test
	public void backConfirmedUnbindsAndCloses() {
		// No board is started; the unbind request goes to the cloud whether the board exists or
		// not.
		launchList();
		Activity waiting = waitFor(MAC);
		waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(waiting.getString(R.string.zhengzai_jieshu), ((TextView) ask.findViewById(R.id.message)).getText().toString());
		ask.findViewById(R.id.confirm_btn).performClick();
		assertTrue(waiting.isFinishing());
		TestHost.waitFor("unbind asked", () -> cloud.count("unbind " + USER + " " + MAC) == 1, 5000);
	}

	/** The cloud link drops (the phone was on the board's access point) and is made again 3 s later. */
	private void relink() {
		cloud.drop();
		// The action name is matched as the app spells it.
		TestHost.waitFor("link closed", () -> shadowOf(TestHost.app()).getBroadcastIntents().stream()
				.anyMatch(i -> "SOCKET_ON_COLSED".equals(i.getAction())), 5000);
		// Runs the 3 s reconnect delay on the main looper's clock.
		advance(3000);
	}

	private static Activity waitFor(String mac) {
		Intent intent = new Intent(TestHost.app(), WaitConnectActivity.class)
				.putExtra("DEVICE", new DeviceInfoCache("", mac, "HLK-SW16K", "888888"));
		return Robolectric.buildActivity(WaitConnectActivity.class, intent).setup().get();
	}

	/** Lets the one-second ticks run until the wait ends in its result dialog. */
	private static Dialog waitResultDialog() {
		// Each poll moves the clock 1 s; a dialog without imgView, such as the Back question, does
		// not end the wait.
		TestHost.waitFor("result dialog", () -> {
			advance(1000);
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.imgView) != null;
		}, 30000);
		return ShadowDialog.getLatestDialog();
	}

}
