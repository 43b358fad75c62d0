package com.example.hlk_sw16_mycolud;

import static com.example.hlk_sw16_mycolud.TestHost.frame;
import static com.example.hlk_sw16_mycolud.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.example.hlk_sw16_mycolud.interFace.DeviceRelationBindListener;
import com.example.hlk_sw16_mycolud.interFace.GetBindDeviceListListener;
import com.example.hlk_sw16_mycolud.interFace.SubDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UpdatePwdDeviceListener;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BoardStandIn;
import stubs.CloudStandIn;

/** Boards through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudDeviceTest extends CloudCase {
	/**
	 * Upper case; some checks type it in lower case and expect the same board.
	 */
	private static final String MAC = "ACCF23000002";
	private BoardStandIn board;

	@Before
	public void startBoard() throws Exception {
		board = BoardStandIn.start("127.0.0.2", MAC);
		// Marked online so that cloud requests reach it; two checks below turn this off to
		// exercise offline handling.
		board.setCloudOnline(true);
	}

	@Test
	public void loginByMacAndPasswordOverTheCloud() throws Exception {
		DeviceListActivity list = launchList().get();
		((ListView) list.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
		// The click on position 0 started the login screen, which is built here from its intent.
		Login login = Robolectric.buildActivity(Login.class, shadowOf(list).getNextStartedActivity()).setup().get();

		// mobile network: the cloud checks MAC and password
		typeAndLogin(login, "ACCF23000009", "888888");
		// A MAC the cloud does not know is refused first, then the known MAC with a wrong
		// password; that reply also appears on the login screen.
		waitToast("illegal device");
		typeAndLogin(login, MAC, "123456");
		waitToast("Wrong password");
		assertEquals("Wrong password", ((TextView) login.findViewById(R.id.textView2)).getText().toString());

		// Wi-Fi where the board does not answer: after the 4 s search it is subscribed through the cloud
		board.setAnswering(false);
		TestHost.useWifi("\"HomeNet\"", "127.0.0.1", "127.0.0.1");
		typeAndLogin(login, MAC.toLowerCase(), "888888");
		// The 4 s search runs on the main looper's clock, so the clock is moved on rather than
		// waited out.
		advance(4000);
		TestHost.waitFor("control screen", () -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		assertTrue(cloud.subscriptions(USER).contains(MAC));
		// The cloud log holds a state 1 event for this user and board.
		assertTrue(cloud.events().contains("state " + USER + " " + MAC + " 1"));
		DeviceInfoDao dao = new DeviceInfoDao(login);
		// A successful login also stores the board locally.
		assertTrue(dao.isDeviceExist(MAC));
		dao.closeDb();
		Intent next = shadowOf(login).peekNextStartedActivity();
		ControlDeviceActivity control = Robolectric.buildActivity(ControlDeviceActivity.class, next).setup().get();
		// The title is the lower-case MAC followed by (WAN).
		assertEquals(MAC.toLowerCase() + "(WAN)", title(control));
	}

	@Test
	public void storedDeviceOpensOverTheCloudIsDrivenAndFollowsStatusPushes() throws Exception {
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		dao.insertSingleData(new DeviceInfoCache("", MAC, "Hall", "888888"));
		dao.closeDb();
		board.handle(frame(0x0f, 3, 1)); // relay 3 is on before the screen opens
		DeviceListActivity devices = launchList().get();
		ListView lv = devices.findViewById(R.id.device_list);

		// not subscribed yet: state 4, subscribe, state 1, control screen
		lv.performItemClick(null, 1, 1);
		TestHost.waitFor("control screen", () -> shadowOf(devices).peekNextStartedActivity() != null, 10000);
		assertTrue(cloud.events().containsAll(java.util.Arrays.asList("state " + USER + " " + MAC + " 4",
				"subscribe " + USER + " " + MAC, "state " + USER + " " + MAC + " 1")));
		ControlDeviceActivity control = Robolectric.buildActivity(ControlDeviceActivity.class,
				shadowOf(devices).getNextStartedActivity()).setup().get();
		// Here the title carries the MAC in upper case, as it was stored.
		assertEquals(MAC + "(WAN)", title(control));

		// the screen's state query goes out as type 05, the board's answer comes back as type 04
		TestHost.waitFor("relay 3 shown on", () -> TestHost.switchOf(control, 3).isState(), 5000);
		TestHost.switchOf(control, 5).performClick();
		// Waits for both the board's relay and the on-screen switch.
		TestHost.waitFor("relay 5 on", () -> board.relay(5) && TestHost.switchOf(control, 5).isState(), 5000);
		control.findViewById(R.id.btnAllOpen).performClick();
		TestHost.waitFor("all on", () -> TestHost.allSwitches(control, true), 5000);
		control.findViewById(R.id.btnAllClose).performClick();
		// All off includes relay 3, which was on before the screen opened.
		TestHost.waitFor("all off", () -> TestHost.allSwitches(control, false) && !board.relay(3), 5000);
		control.findViewById(R.id.btnJiaoZhun).performClick();
		waitToast("Time calibrated");

		// status pushes 07 / 06 change the title
		board.setCloudOnline(false);
		TestHost.waitFor("offline title", () -> title(control).equals(MAC + "(Offline)"), 5000);
		board.setCloudOnline(true);
		TestHost.waitFor("online title", () -> title(control).equals(MAC + "(WAN)"), 5000);

		// an off-line board: message, and the row stops connecting
		board.setCloudOnline(false);
		lv.performItemClick(null, 1, 1);
		waitToast(MAC + ",offline！");
		assertEquals(DeviceInfoCache.NOT_CONNECTING, ((DeviceInfoCache) lv.getAdapter().getItem(1)).getState());
	}

	@Test
	public void pushedMessageAndTheFacadesOtherCallsReachTheCloud() throws Exception {
		// A second board, used as the other side of the relation bind.
		BoardStandIn other = BoardStandIn.start("127.0.0.3", "ACCF23000003");
		launchList();
		GlinkAgent agent = GlinkAgent.getInstance();
		assertTrue(agent.isServiceConnected());

		// A message pushed by the cloud must appear as a notification with its title and text.
		cloud.pushMessage(7, "Alarm", "Relay 3 overheated");
		ShadowNotificationManager nm = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		TestHost.waitFor("notification", () -> nm.size() == 1, 5000);
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("Alarm", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Relay 3 overheated"));

		// A copy-on-write list is used because the listeners add to it while waitFor reads it.
		List<Object> got = new CopyOnWriteArrayList<>();
		agent.gotoSubDevice(MAC, new SubDeviceListener() {
			public IBinder asBinder() { return null; }
			public void onSubDevice(String mac, int status, int error) { got.add("sub " + status); }
		});
		TestHost.waitFor("subscribed", () -> got.contains("sub 1"), 5000);
		agent.getBindDeviceList(new GetBindDeviceListListener() {
			public IBinder asBinder() { return null; }
			public void onGetBindDeviceList(int code, String result) { got.add("list " + code + " " + result); }
		});
		UpdatePwdDeviceListener pwd = new UpdatePwdDeviceListener() {
			public IBinder asBinder() { return null; }
			public void onUpdatePwdDevice(String mac, int code, String result) { got.add("pwd " + code); }
		};
		// An old password that does not match gives code 5; the next call with the right one gives
		// 1 and changes the board's password.
		agent.UpdatePwdDevice(MAC, "000000", "123456", pwd);
		TestHost.waitFor("wrong old password", () -> got.contains("pwd 5"), 5000);
		agent.UpdatePwdDevice(MAC, "888888", "123456", pwd);
		agent.deviceRelationBind(MAC, other.getMac(), true, new DeviceRelationBindListener() {
			public IBinder asBinder() { return null; }
			public void onDeviceRelationBind(int code, String result) { got.add("relation " + code); }
		});
		// Five answers are expected: sub 1, the list, pwd 5, pwd 1 and the relation.
		TestHost.waitFor("answers", () -> got.size() == 5, 5000);
		// The list is JSON holding the one subscribed board with status 1; got.toString() serves
		// as the failure message.
		assertTrue(got.toString(), got.contains("list 1 [{\"mac\":\"" + MAC + "\",\"status\":1}]"));
		assertTrue(got.contains("pwd 1") && got.contains("relation 1"));
		assertEquals("123456", board.getPassword());
		assertTrue(cloud.related(MAC, other.getMac()));
	}

	@Test
	public void droppedLinkIsReportedAndRetriedAfterThreeSecondsAndANetworkChangeLogsInAgain() {
		launchList();
		// Dropping the link broadcasts SOCKET_ON_COLSED and leaves the agent disconnected.
		cloud.drop();
		TestHost.waitFor("close broadcast", () -> shadowOf(TestHost.app()).getBroadcastIntents().stream()
				.anyMatch(i -> "SOCKET_ON_COLSED".equals(i.getAction())), 5000);
		assertFalse(GlinkAgent.getInstance().isServiceConnected());
		// At 2900 ms on the looper clock, even after TestHost.idleFor(300), only one link has been
		// made, so no retry has happened yet.
		advance(2900);
		TestHost.idleFor(300);
		assertEquals(1, cloud.count("link "));
		ShadowToast.reset();
		// The further 100 ms reaches 3000 ms, and the retry links this user again, making two
		// links.
		advance(100);
		waitToast("Cloud available");
		assertEquals(2, cloud.count("link " + USER));

		// A connectivity change makes the service register and log in again, so each is now
		// counted twice.
		TestHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestHost.waitFor("registered and logged in again", () -> cloud.count("login " + USER) == 2, 5000);
		assertEquals(2, cloud.count("register " + USER));
	}

	@Test
	public void framesAfterAStrayByteOrAShortLengthFieldStillArrive() {
		// as the link hands them in: a stray byte, then an on-line push; a length field of 5, then an off-line push
		Channel channel = new DefaultLocalClientChannelFactory().newChannel(Channels.pipeline());
		// The stream is 51 bytes: one zero byte, the 20-byte online frame at index 1, the offline
		// frame's first 8 bytes at 21, a zero at 29, 5 at 30 where the length field sits, then the
		// whole offline frame at 31.
		byte[] online = statusFrame(0x06, 1);
		byte[] offline = statusFrame(0x07, 2);
		byte[] bytes = new byte[1 + online.length + 10 + offline.length];
		System.arraycopy(online, 0, bytes, 1, online.length);
		System.arraycopy(offline, 0, bytes, 1 + online.length, 8);
		bytes[1 + online.length + 9] = 5;
		System.arraycopy(offline, 0, bytes, 1 + online.length + 10, offline.length);
		// The service must skip the stray byte and the fragment whose length field says 5, so
		// exactly statuses 1 and 2 come out for this MAC.
		service.onMessageReceived(new UpstreamMessageEvent(channel, ChannelBuffers.wrappedBuffer(bytes), null));
		List<Integer> pushed = new ArrayList<>();
		for (Intent i : shadowOf(TestHost.app()).getBroadcastIntents()) {
			if ("DEVICE_STATUS_WAN".equals(i.getAction()) && MAC.equals(i.getStringExtra("DEVICE_MAC"))) {
				pushed.add(i.getIntExtra("DEVICE_STATUS_WAN", -1));
			}
		}
		assertEquals(Arrays.asList(1, 2), pushed);
	}

	/** A status push as the cloud sends it: head, type, length, 00 00, the MAC, the status, a check byte. */
	private static byte[] statusFrame(int type, int status) {
		byte[] f = new byte[20];
		// Bytes 8, 10, 11 and 19 stay 0; byte 9 holds the full length, 20.
		System.arraycopy("gicisky".getBytes(), 0, f, 0, 7);
		f[7] = (byte) type;
		f[9] = 20;
		for (int i = 0; i < 6; i++) {
			// Each pair of hex digits becomes one byte, for example AC becomes 0xAC at index 12.
			f[12 + i] = (byte) Integer.parseInt(MAC.substring(2 * i, 2 * i + 2), 16);
		}
		f[18] = (byte) status;
		return f;
	}

	@Test
	public void anUnreachableCloudIsReportedAsANetworkError() {
		// The cloud is stopped before the list starts, so registration fails.
		CloudStandIn.stop();
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		dao.insertSingleData(new DeviceInfoCache("", MAC, "Hall", "888888"));
		dao.closeDb();
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// The failure toast is matched by its prefix, and the newest dialog must not be left
		// showing.
		TestHost.waitFor("register failed", () -> String.valueOf(TestHost.lastToast()).startsWith("网络异常"), 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ListView lv = devices.findViewById(R.id.device_list);
		// With no cloud, opening the stored board gives Network error and leaves its row
		// NOT_CONNECTING.
		lv.performItemClick(null, 1, 1);
		waitToast("Network error");
		assertEquals(DeviceInfoCache.NOT_CONNECTING, ((DeviceInfoCache) lv.getAdapter().getItem(1)).getState());
	}

	/**
	 * Fills the account and password fields, then presses login.
	 */
	private static void typeAndLogin(Login login, String mac, String pwd) {
		((TextView) login.findViewById(R.id.login_edit_account)).setText(mac);
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText(pwd);
		login.findViewById(R.id.login_btn_login).performClick();
	}

	private static String title(ControlDeviceActivity control) {
		return text(control, R.id.header_title);
	}
}
