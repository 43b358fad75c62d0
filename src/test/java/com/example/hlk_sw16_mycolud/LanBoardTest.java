package com.example.hlk_sw16_mycolud;

import static com.example.hlk_sw16_mycolud.TestHost.frame;
import static com.example.hlk_sw16_mycolud.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.ButtonInfoCache;
import com.example.hlk_sw16.dao.ButtonInfoDao;
import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.example.hlk_sw16_mycolud.service.GlinkTcpService;
import com.example.hlk_sw16_mycolud.tcp.ScanDeviceUDP;
import com.example.hlk_sw16_mycolud.tcp.SocketThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.BoardStandIn;
import stubs.CloudStandIn;

/** Boards on the LAN, searched, logged in, connected and driven over TCP. */
@RunWith(RobolectricTestRunner.class)
public class LanBoardTest {
	/**
	 * Each board listens on its own loopback address, so the app can reach both on the same port.
	 */
	private BoardStandIn b1, b2;
	private GlinkTcpService service;

	@Before
	public void setUp() throws Exception {
		resetLan();
		// Reports Wi-Fi as connected, with loopback addresses, so that the app takes the LAN path.
		TestHost.useWifi("\"HomeNet\"", "127.0.0.1", "127.0.0.1");
		Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		service = TestHost.bindService();
		// b1 and b2 hold the MACs that the search, login and control tests expect to see reported.
		b1 = BoardStandIn.start("127.0.0.2", "ACCF23000002");
		b2 = BoardStandIn.start("127.0.0.3", "ACCF23000003");
	}

	@After
	public void tearDown() throws Exception {
		resetLan(); // first, so that no link reports the boards' stop into the next test
		((GlinkTcpService.ServiceImpl) service.onBind(null)).closeTcp();
		// Stops the cloud that searchListsBothBoardsOnceBelowTheAddRowAndSubscribesThem starts, so
		// a later test does not find a cloud still running.
		CloudStandIn.stop();
		BoardStandIn.stopAll();
	}

	/** The LAN singletons outlive a test: closes the app's LAN links and drops the scan in progress. */
	static void resetLan() throws Exception {
		// SocketThreadManager is a shared instance tied to the application, so its socketMap still
		// holds the previous test's links unless they are removed here.
		SocketThreadManager manager = SocketThreadManager.sharedInstance(TestHost.app());
		// Walks a copy of the keys, because deleteTCPClient works on the same socketMap that is
		// being iterated.
		for (String mac : new ArrayList<>(manager.socketMap.keySet())) {
			manager.deleteTCPClient(mac);
		}
		// Clears the static scanDeviceUDP field, so a search left running by one test is not
		// picked up by the next.
		Field scan = ScanDeviceUDP.class.getDeclaredField("scanDeviceUDP");
		scan.setAccessible(true);
		scan.set(null, null);
	}

	@Test
	public void searchListsBothBoardsOnceBelowTheAddRowAndSubscribesThem() throws Exception {
		CloudStandIn cloud = CloudStandIn.start();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// Waits until the cloud is reported available. The subscription checked at the end depends
		// on it.
		CloudCase.waitToast("Cloud available");
		search(list);
		TestHost.waitFor("both boards listed", () -> shownMacs(list).size() == 2, 5000);
		// A second search makes the boards answer again. The checks that follow prove those
		// answers add no duplicate rows.
		search(list);
		TestHost.idleFor(1500); // the boards answer again
		List<String> shown = shownMacs(list);
		assertEquals(2, shown.size());
		assertTrue(shown.contains(b1.getMac()) && shown.contains(b2.getMac()));
		// The add row with id "-999" stays first, above the boards that were found.
		assertEquals("-999", ((DeviceInfoCache) ((ListView) list.findViewById(R.id.device_list)).getAdapter().getItem(0)).getId());
		DeviceInfoDao dao = new DeviceInfoDao(list);
		// The database holds three rows: the add row plus one per board. Nothing is doubled by the
		// second search.
		assertEquals(3, dao.queryAllDevice().size());
		dao.closeDb();

		// the search ends after 3 s; then the boards found are subscribed in the cloud
		String user = "682e549c@user.example";
		// Moves the clock past the 3 s search, so the boards that were found are handed on for
		// subscription.
		CloudCase.advance(3300);
		// The expected user is the last eight characters of the ANDROID_ID set in setUp, followed
		// by the domain.
		TestHost.waitFor("both subscribed", () -> cloud.subscriptions(user).containsAll(Arrays.asList(b1.getMac(), b2.getMac())), 5000);
	}

	@Test
	public void loginByMacConnectsOverLan() {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		tapRow(list, 0); // the add row: no device stored yet
		// The login screen is built from the intent that the add-row tap started.
		Login login = Robolectric.buildActivity(Login.class, shadowOf(list).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.login_btn_login).performClick();
		// Logging in with both fields empty only shows this toast.
		assertEquals(login.getString(R.string.zhang_mi_bu_neng), TestHost.lastToast());

		// typed in lower case; the board reports its MAC in upper case
		((EditText) login.findViewById(R.id.login_edit_account)).setText(b1.getMac().toLowerCase());
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText("888888");
		login.findViewById(R.id.login_btn_login).performClick();
		// The login connects in the background. The wait ends once it has started the next
		// activity.
		TestHost.waitFor("control screen", () -> shadowOf(login).peekNextStartedActivity() != null, 5000);
		ControlDeviceActivity control = Robolectric
				.buildActivity(ControlDeviceActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The title keeps the MAC as it was typed, lower case, and adds "(LAN)" for a LAN link.
		assertEquals(b1.getMac().toLowerCase() + "(LAN)", title(control));
		DeviceInfoDao dao = new DeviceInfoDao(login);
		// A successful login stores the device. The check uses the board's upper-case MAC.
		assertTrue(dao.isDeviceExist(b1.getMac()));
		dao.closeDb();
	}

	@Test
	public void tappingStoredDeviceOpensControl() {
		Intent opened = connectStored(b2);
		// Tapping a stored row opens ControlDeviceActivity and passes the stored device as the
		// "device" extra.
		assertEquals(ControlDeviceActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(b2.getMac(), ((DeviceInfoCache) opened.getSerializableExtra("device")).getUid());
		// The link is registered in SocketThreadManager under the lower-case MAC.
		assertTrue(SocketThreadManager.sharedInstance(TestHost.app()).getTCPClient(b2.getMac().toLowerCase()) != null);
	}

	@Test
	public void controlScreenDrivesTheBoard() {
		ButtonInfoDao names = new ButtonInfoDao(TestHost.app());
		for (int i = 0; i < 16; i++) {
			// Names for all 16 switches are stored under the board's MAC before the screen reads
			// them.
			names.insertSingleData(new ButtonInfoCache(i, "Lamp " + i, b1.getMac()));
		}
		names.closeDb();
		b1.handle(frame(0x0f, 5, 1)); // relay 5 already on
		ActivityController<ControlDeviceActivity> c = Robolectric.buildActivity(ControlDeviceActivity.class, connectStored(b1)).setup();
		ControlDeviceActivity control = c.get();
		// The time shown is the clock that the board reports when the screen first queries it.
		TestHost.waitFor("device time", () -> text(control, R.id.tvTime).equals("2020/1/1-12:0"), 5000);
		assertTrue(TestHost.switchOf(control, 5).isState() && !TestHost.switchOf(control, 4).isState());
		// Switch 3 shows the name stored for index 3.
		assertEquals("Lamp 3", ((TextView) TestHost.switchOf(control, 3).findViewById(R.id.tvName)).getText().toString());

		TestHost.switchOf(control, 3).performClick();
		// The wait needs both the board's relay and the switch on screen to be on, so it proves a
		// full round trip.
		TestHost.waitFor("relay 3 on", () -> b1.relay(3) && TestHost.switchOf(control, 3).isState(), 5000);
		control.findViewById(R.id.btnAllOpen).performClick();
		// The check waits for the screen first. The board's 16 relays are then checked one by one.
		TestHost.waitFor("all on", () -> TestHost.allSwitches(control, true), 5000);
		for (int i = 0; i < 16; i++) {
			assertTrue(b1.relay(i));
		}
		control.findViewById(R.id.btnAllClose).performClick();
		// This wait covers both sides: every switch off on screen, and relay 0 off on the board.
		TestHost.waitFor("all off", () -> TestHost.allSwitches(control, false) && !b1.relay(0), 5000);
		// after a reconnect the screen asks the board for its states again
		b1.handle(frame(0x0f, 7, 1));
		// Sends the same broadcast the app sends when a connection succeeds, with no real
		// reconnect.
		TestHost.app().sendBroadcast(new Intent(ControlDeviceActivity.CONNECTION_SUCCESS));
		TestHost.waitFor("relay 7 shown on", () -> TestHost.switchOf(control, 7).isState(), 5000);

		control.findViewById(R.id.btnJiaoZhun).performClick();
		String success = control.getString(R.string.shi_jian_jiao_success);
		// Calibration sends the phone's time to the board. The success toast marks the board's
		// answer.
		TestHost.waitFor("calibrated", () -> success.equals(TestHost.lastToast()), 5000);
		LocalDateTime now = LocalDateTime.now();
		// The board's clock must now lie within 5 s of the phone's clock.
		assertTrue(Math.abs(Duration.between(now, b1.clock()).getSeconds()) < 5);
		// The time label starts with the date formatted from the phone's clock. For 2024-03-09 the
		// year becomes 24 and the prefix is "2024/03/09-".
		assertTrue(text(control, R.id.tvTime).startsWith(String.format("20%02d/%02d/%02d-", now.getYear() - 2000,
				now.getMonthValue(), now.getDayOfMonth())));

		// Changes the clock the board will report. The screen shows the change only after its next
		// time query.
		b1.handle(new byte[] { (byte) 0xaa, 0x0d, 0, 5, 4, 3, 2, 3, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xbb });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62)); // the screen asks again each minute
		TestHost.waitFor("time refreshed", () -> text(control, R.id.tvTime).equals("2021/2/3-4:5"), 5000);

		c.pause().stop().destroy();
		// Destroying the control screen closes the TCP link. The board then counts no links.
		TestHost.waitFor("link closed", () -> b1.linkCount() == 0, 5000);
		assertTrue(SocketThreadManager.sharedInstance(TestHost.app()).getTCPClient(b1.getMac()) == null);
	}

	@Test
	public void silentBoardGoesOffline() {
		ControlDeviceActivity control = Robolectric.buildActivity(ControlDeviceActivity.class, connectStored(b1)).setup().get();
		// Waits until the board holds one link before it stops answering.
		TestHost.waitFor("states", () -> b1.linkCount() == 1, 5000);
		assertEquals(b1.getMac() + "(LAN)", title(control));
		b1.setAnswering(false);
		// The tap sends a command that now gets no answer, which makes the screen give up on the
		// link.
		TestHost.switchOf(control, 0).performClick();
		// The title switches from "(LAN)" to "(Offline)". The 8 s limit leaves room for the app's
		// wait for an answer.
		TestHost.waitFor("offline title", () -> title(control).equals(b1.getMac() + "(Offline)"), 8000);
		// The failed link is also removed from SocketThreadManager.
		assertTrue(SocketThreadManager.sharedInstance(TestHost.app()).getTCPClient(b1.getMac()) == null);
	}

	@Test
	public void boardNotOnLanFallsBackToCloud() {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		tapRow(list, 0);
		Login login = Robolectric.buildActivity(Login.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.login_edit_account)).setText("ACCF23FFFFFF");
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText("888888");
		login.findViewById(R.id.login_btn_login).performClick();
		// Neither board has this MAC, so the search finds nothing to connect to.
		TestHost.idleFor(500); // the boards answer the search; neither is this one
		// Moves the clock past the search, so the login falls back to the cloud.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// no cloud is running either: the subscription fails as a network error
		String error = login.getString(R.string.wangluo_yichang);
		TestHost.waitFor("network error", () -> text(login, R.id.textView2).equals(error), 5000);
		// No LAN link was made during the attempt.
		assertTrue(SocketThreadManager.sharedInstance(TestHost.app()).socketMap.isEmpty());
	}

	@Test
	public void lanStatusFollowsTheLink() {
		List<Integer> status = new ArrayList<>();
		TestHost.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records each link status the manager broadcasts, with -1 if the extra is
				// missing.
				status.add(intent.getIntExtra("DEVICE_STATUS_LAN", -1));
			}
		}, new IntentFilter("DEVICE_STATUS_LAN"));
		List<Object> connected = new ArrayList<>();
		// The handler collects the message object that the manager posts once a socket connects.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> connected.add(msg.obj));
		SocketThreadManager manager = SocketThreadManager.sharedInstance(TestHost.app());

		manager.createSocket("ACCF23000009", "127.0.0.9", 8080, handler); // nothing listens there
		// A refused connection broadcasts status 0 and never reaches the handler.
		TestHost.waitFor("refused", () -> status.equals(Arrays.asList(0)), 5000);
		assertTrue(manager.getTCPClient("ACCF23000009") == null && connected.isEmpty());

		manager.createSocket(b1.getMac(), "127.0.0.2", 8080, handler);
		// A successful connection broadcasts 1, and the handler receives the board's MAC as the
		// message object.
		TestHost.waitFor("connected", () -> status.equals(Arrays.asList(0, 1)), 5000);
		assertEquals(Arrays.asList(b1.getMac()), connected);
		// When the board drops the link, the manager broadcasts 0 again and removes the client.
		b1.dropLinks();
		TestHost.waitFor("dropped", () -> status.equals(Arrays.asList(0, 1, 0)), 5000);
		assertTrue(manager.getTCPClient(b1.getMac()) == null);
	}

	/** Stores the board as a device, taps it in the list and returns the intent that opens its control screen. */
	private static Intent connectStored(BoardStandIn board) {
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		dao.insertSingleData(new DeviceInfoCache("", board.getMac(), "HLK-SW16K", "888888"));
		dao.closeDb();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// Row 1 is the stored board, because row 0 is the add row.
		tapRow(list, 1);
		// The intent is started only after the LAN connection succeeds, so this wait also waits
		// for the link.
		TestHost.waitFor("connected", () -> shadowOf(list).peekNextStartedActivity() != null, 5000);
		return shadowOf(list).getNextStartedActivity();
	}

	private static String title(android.app.Activity a) {
		return text(a, R.id.header_title);
	}

	private static void tapRow(DeviceListActivity list, int position) {
		ListView lv = list.findViewById(R.id.device_list);
		// Passes a real row view from the adapter, so the click listener sees the same view a tap
		// would.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private static void search(DeviceListActivity list) {
		list.findViewById(R.id.img_top_right_Add).performClick();
		// The top-right button opens a menu dialog. Its first item starts the search.
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = menu.findViewById(R.id.lvMenu);
		items.performItemClick(null, 0, 0);
	}

	private static List<String> shownMacs(DeviceListActivity list) {
		ListView lv = list.findViewById(R.id.device_list);
		List<String> macs = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Skips the add row, whose id is "-999", so only found boards are counted.
			if (!((DeviceInfoCache) lv.getAdapter().getItem(i)).getId().equals("-999")) {
				TextView mac = lv.getAdapter().getView(i, null, lv).findViewById(R.id.device_pwd);
				// Strips the "MAC：" prefix, which ends in a full-width colon, to leave the bare
				// MAC.
				macs.add(mac.getText().toString().replace("MAC：", ""));
			}
		}
		return macs;
	}
}
