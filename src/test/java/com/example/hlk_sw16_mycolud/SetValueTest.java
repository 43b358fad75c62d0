/*
 * Tests SetValueActivity against one BoardStandIn on 127.0.0.12. Each test seeds the board's state
 * with frames before open() runs. open() stores the board, connects it from the device list, opens
 * ControlDeviceActivity and then the settings screen, and waits for the first mode answer. The
 * helpers drive the screen: dialogOf and confirm enter a value into a row's dialog, modeItem picks
 * a mode from the popup, and row reads a timer line back. Results are checked on screen, in
 * toasts, in ButtonInfoDao, and in the modes, jog seconds and timers the board records.
 */
package com.example.hlk_sw16_mycolud;

import static com.example.hlk_sw16_mycolud.TestHost.frame;
import static com.example.hlk_sw16_mycolud.TestHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.ButtonInfoDao;
import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.BoardStandIn;

/** The settings of one switch, read from and written to the board over the LAN. */
@RunWith(RobolectricTestRunner.class)
public class SetValueTest {
	private BoardStandIn board;
	private ControlDeviceActivity control;
	private SetValueActivity set;

	@Before
	public void setUp() throws Exception {
		TestHost.useWifi("\"HomeNet\"", "127.0.0.1", "127.0.0.1");
		Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		TestHost.bindService();
		board = BoardStandIn.start("127.0.0.12", "ACCF2300000C");
	}

	@After
	public void tearDown() throws Exception {
		BoardStandIn.stopAll();
		// Closes the LAN links and the scan left from open(), because SocketThreadManager and
		// ScanDeviceUDP keep them across tests.
		LanBoardTest.resetLan();
	}

	/** Connects the stored board from the list, opens its control screen, then the settings screen. */
	private void open() {
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		dao.insertSingleData(new DeviceInfoCache("", board.getMac(), "HLK-SW16K", "888888"));
		dao.closeDb();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.device_list);
		// Position 1 is the stored board, because position 0 is the add row.
		lv.performItemClick(null, 1, 1);
		TestHost.waitFor("connected", () -> shadowOf(list).peekNextStartedActivity() != null, 5000);
		control = Robolectric.buildActivity(ControlDeviceActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		control.findViewById(R.id.tvSetValue).performClick();
		// The tvSetValue tap starts the settings screen. Its intent is taken from the control
		// screen's shadow.
		Intent next = shadowOf(control).getNextStartedActivity();
		set = Robolectric.buildActivity(SetValueActivity.class, next).setup().get();
		// The mode label reads "--" until the board's answer to the first mode query arrives.
		TestHost.waitFor("mode shown", () -> !text(set, R.id.tvMode).equals("--"), 5000);
	}

	@Test
	public void pickerListsSixteenSwitchesAndQueriesThePickedOne() {
		board.handle(frame(0x13, 4, 7, 1)); // switch 5 jogs for 7 s
		open();
		// No mode was set for switch 1, so it shows the default mode.
		assertEquals(set.getString(R.string.mo_ren), text(set, R.id.tvMode));
		set.findViewById(R.id.header_title).performClick();
		View picker = shadowOf(TestHost.app()).getLatestPopupWindow().getContentView();
		ListView switches = picker.findViewById(R.id.lvModer);
		assertEquals(16, switches.getAdapter().getCount());
		TextView row = switches.getAdapter().getView(15, null, switches).findViewById(R.id.tvBtnName);
		// The picker numbers its rows from 1, so row index 15 reads "16".
		assertEquals("16", row.getText().toString());
		switches.performItemClick(null, 4, 4);
		// Picking row index 4 sets the title to "Button 5" and queries that switch.
		assertEquals("Button 5", text(set, R.id.header_title));
		TestHost.waitFor("jog seconds", () -> text(set, R.id.tvDianValue).equals("7s"), 5000);
		assertEquals(set.getString(R.string.dian_dong), text(set, R.id.tvMode));
	}

	@Test
	public void renameIsSavedAndShownOnTheControlScreen() {
		open();
		Dialog rename = dialogOf(R.id.rlName);
		// The first switch has no stored name, so its dialog is prefilled with "1".
		assertEquals("1", ((EditText) rename.findViewById(R.id.areaName)).getText().toString());
		confirm(rename, "");
		// An empty name is refused with this toast.
		assertEquals(set.getString(R.string.zhi_bu_neng), TestHost.lastToast());
		confirm(dialogOf(R.id.rlName), "Pump");
		assertEquals("Pump", text(set, R.id.tvName));
		TestHost.waitFor("control shows it", () -> "Pump".equals(
				((TextView) control.findViewById(R.id.defined1).findViewById(R.id.tvName)).getText().toString()), 2000);
		ButtonInfoDao dao = new ButtonInfoDao(TestHost.app());
		// The name is stored under the lower-case MAC, and the first switch's entry comes first.
		assertEquals("Pump", dao.queryAllDevice(board.getMac().toLowerCase()).get(0).getName());
		dao.closeDb();
	}

	@Test
	public void jogSecondsAreQueriedCheckedAndCommitted() {
		board.handle(frame(0x13, 0, 9, 1));
		board.handle(frame(0x26, 0, 3, 0)); // back to default mode, 9 s kept
		open();
		assertEquals(set.getString(R.string.mo_ren), text(set, R.id.tvMode));
		modeItem(R.id.tvDianDong);
		// Picking jog mode queries the board, which still reports the 9 s seeded earlier.
		TestHost.waitFor("jog seconds", () -> text(set, R.id.tvDianValue).equals("9s"), 5000);
		confirm(dialogOf(R.id.rlDianDong), "300");
		// A value of 300 is refused with this toast, and the shown value stays 9s.
		assertEquals(set.getString(R.string.qing_shu_zhi), TestHost.lastToast());
		assertEquals("9s", text(set, R.id.tvDianValue));
		confirm(dialogOf(R.id.rlDianDong), "20");
		set.findViewById(R.id.tvCommit).performClick();
		// The board's answer is shown as a toast naming switch 1, which is index 0 on the board.
		String answer = set.getString(R.string.an_niu) + "1" + set.getString(R.string.she_zhi_dian);
		TestHost.waitFor("board answer", () -> answer.equals(TestHost.lastToast()), 5000);
		// After the commit the board records mode 1 and 20 s for switch index 0.
		assertEquals(1, board.mode(0));
		assertEquals(20, board.jogSeconds(0));
	}

	@Test
	public void timerModeListsTimersAndDeletesOne() {
		board.handle(frame(0x21, 0, 7, 30, 0x1f)); // on at 07:30 Monday to Friday
		board.handle(frame(0x23, 0, 22, 5, 0x60)); // off at 22:05 Saturday and Sunday
		open();
		modeItem(R.id.tvDingShi);
		ListView timers = set.findViewById(R.id.lvTimer);
		// Waits for both seeded timers: the adapter is set before its rows arrive.
		TestHost.waitFor("timers listed", () -> timers.getAdapter() != null && timers.getAdapter().getCount() == 2, 5000);
		assertEquals("On 07:30 Mon Tue Wed Thu Fri", row(timers, 0));
		assertEquals("Off 22:05 Sat Sun", row(timers, 1));
		// picking timer mode again empties the list before it asks; the list view is told at once
		modeItem(R.id.tvDingShi);
		assertEquals(0, timers.getCount());
		TestHost.waitFor("timers listed again", () -> timers.getCount() == 2, 5000);
		set.findViewById(R.id.tvCommit).performClick();
		String answer = set.getString(R.string.an_niu) + "1" + set.getString(R.string.she_zhi_ding);
		TestHost.waitFor("board answer", () -> answer.equals(TestHost.lastToast()), 5000);
		// Committing in timer mode records mode 2 for switch index 0 on the board.
		assertEquals(2, board.mode(0));

		ListView.OnItemLongClickListener longPress = timers.getOnItemLongClickListener();
		// A long press on the first timer asks for confirmation before deleting it.
		longPress.onItemLongClick(timers, null, 0, 0);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the delete the screen queries again, and only the off timer is left.
		TestHost.waitFor("queried again", () -> timers.getAdapter().getCount() == 1, 5000);
		assertEquals("Off 22:05 Sat Sun", row(timers, 0));
		// The first timer slot of switch 0 now reads as three zeros on the board.
		assertArrayEquals(new int[3], board.timer(true, 0, 0));
	}

	private Dialog dialogOf(int row) {
		set.findViewById(row).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void confirm(Dialog dialog, String value) {
		((EditText) dialog.findViewById(R.id.areaName)).setText(value);
		dialog.findViewById(R.id.confirm_btn).performClick();
	}

	private void modeItem(int item) {
		set.findViewById(R.id.rlMode).performClick();
		// The mode popup is the latest PopupWindow. The tap goes to the chosen mode inside it.
		shadowOf(TestHost.app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	private static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		// Joins the action, time and repeat labels with spaces, for example "On 07:30 Mon Tue Wed
		// Thu Fri".
		return text(v, R.id.tvAction) + " " + text(v, R.id.tvA) + " " + text(v, R.id.tvRepet);
	}
}
