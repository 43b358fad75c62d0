/*
 * Takes a timer from the add screen to a board on the local network. With Wi-Fi set, the service
 * bound and the board's MAC stored, the test opens the list, control, settings and add-timer
 * screens in turn, saves a timer and reads it back from the board. After four more frames are sent
 * straight to the board, a further save must be refused and its screen must stay open.
 */
package com.example.hlk_sw16_mycolud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BoardStandIn;

/** A timer added from the switch settings is stored on the board. */
@RunWith(RobolectricTestRunner.class)
public class AddTimerTest {
	private static final String MAC = "ACCF23000031";

	@After
	public void tearDown() throws Exception {
		// Stops all BoardStandIn instances and resets the LAN state, so nothing carries into the
		// next test.
		BoardStandIn.stopAll();
		LanBoardTest.resetLan();
	}

	@Test
	public void addedTimerIsStoredAndFullSlotsAreReported() throws Exception {
		TestHost.useWifi("\"HomeNet\"", "127.0.0.1", "127.0.0.1");
		Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		TestHost.bindService();
		BoardStandIn board = BoardStandIn.start("127.0.0.2", MAC);
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		dao.insertSingleData(new DeviceInfoCache("", MAC, "HLK-SW16K", "888888"));
		dao.closeDb();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		((ListView) list.findViewById(R.id.device_list)).performItemClick(null, 1, 1);
		TestHost.waitFor("LAN connected", () -> shadowOf(list).peekNextStartedActivity() != null, 5000);
		Activity control = Robolectric.buildActivity(ControlDeviceActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		control.findViewById(R.id.tvSetValue).performClick();
		Activity set = Robolectric.buildActivity(SetValueActivity.class, shadowOf(control).getNextStartedActivity()).setup().get();

		// switch 1 (id 0): off at 07:30 on Monday and Sunday
		Activity add = openAddTimer(set);
		((Spinner) add.findViewById(R.id.Sshi)).setSelection(7);
		((Spinner) add.findViewById(R.id.Sfen)).setSelection(30);
		((Spinner) add.findViewById(R.id.SkaiOrguan)).setSelection(1);
		for (int id : new int[] { R.id.Er, R.id.San, R.id.Si, R.id.Wu, R.id.Liu }) {
			((CheckBox) add.findViewById(id)).setChecked(false);
		}
		add.findViewById(R.id.tvSave).performClick();
		TestHost.waitFor("added", () -> ShadowToast.showedToast(add.getString(R.string.tian_jia_success)), 5000);
		// The first two values match the spinner positions chosen, 7 and 30.
		assertArrayEquals(new int[] { 7, 30, 0x41 }, board.timer(false, 0, 0));
		assertTrue(add.isFinishing());
		// the settings screen asks the board for this switch's timers again and lists the new one
		ListView timers = set.findViewById(R.id.lvTimer);
		// The adapter may still be null when polling starts, hence the null check before counting.
		TestHost.waitFor("timer listed", () -> timers.getAdapter() != null && timers.getAdapter().getCount() == 1, 5000);

		// the other four off slots fill up; a sixth off timer is refused
		for (int minute = 0; minute < 4; minute++) {
			// Each frame goes straight to the board rather than through the app, and the frames
			// differ only in the loop counter at index 4.
			board.handle(new byte[] { (byte) 0xaa, 0x23, 0, 8, (byte) minute, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xbb });
		}
		Activity again = openAddTimer(set);
		((Spinner) again.findViewById(R.id.SkaiOrguan)).setSelection(1);
		again.findViewById(R.id.tvSave).performClick();
		TestHost.waitFor("refused", () -> ShadowToast.showedToast(again.getString(R.string.ding_guan_man)), 5000);
		// A refused save leaves the add screen open.
		assertFalse(again.isFinishing());
		// The entry read with true instead of false still has 0 as its third value, so the refused
		// save wrote nothing there.
		assertEquals(0, board.timer(true, 0, 0)[2]);
	}

	/**
	 * Clicks add on the settings screen, then builds, sets up and returns the activity it started.
	 */
	private static Activity openAddTimer(Activity set) {
		set.findViewById(R.id.tvAddTimer).performClick();
		return Robolectric.buildActivity(AddTimerActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
	}
}
