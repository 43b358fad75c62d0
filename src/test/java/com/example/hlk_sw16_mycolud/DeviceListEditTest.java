/*
 * Robolectric tests of the device list's long-press popup, covering rename and delete. Each test
 * stores two boards in the device database, starts DeviceListActivity, long-presses a row and taps
 * an item in the popup. popupItem drives that path and returns the dialog it opened. listView and
 * rowText read the list back through its adapter, and a fresh DeviceInfoDao checks what reached
 * the database.
 */
package com.example.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The long-press actions of the device list: rename and delete, kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListEditTest {
	private DeviceListActivity list;

	@Before
	public void setUp() {
		// Fixes the ANDROID_ID so that the app derives the same user on every run.
		Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		// Two stored boards give the list three rows: the add row at position 0, then these two in
		// insertion order.
		dao.insertSingleData(new DeviceInfoCache("", "ACCF23000002", "HLK-SW16K", "888888"));
		dao.insertSingleData(new DeviceInfoCache("", "ACCF23000003", "HLK-SW16K", "888888"));
		dao.closeDb();
		// The list screen expects the service to be bound before it is built, so binding comes
		// before buildActivity.
		TestHost.bindService();
		// setup() runs the activity through create, start and resume, so the adapter is filled
		// before any test reads it.
		list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
	}

	@Test
	public void renameKeepsTheNameAndRefusesAnEmptyOne() {
		// Position 1 is the first stored board, because position 0 holds the add row.
		Dialog rename = popupItem(1, R.id.tvReName);
		EditText name = rename.findViewById(R.id.areaName);
		assertEquals("HLK-SW16K", name.getText().toString());
		name.setText("");
		rename.findViewById(R.id.confirm_btn).performClick();
		// An empty name is refused with this toast and is not saved. The dialog still closes, so
		// the second attempt has to open a new one.
		assertEquals(list.getString(R.string.she_bei_ming), TestHost.lastToast());
		assertFalse(rename.isShowing());

		rename = popupItem(1, R.id.tvReName);
		((EditText) rename.findViewById(R.id.areaName)).setText("Kitchen");
		rename.findViewById(R.id.confirm_btn).performClick();
		// Only the renamed row changes. Row 2 keeps the name it was stored with.
		assertEquals("Kitchen", rowText(1, R.id.device_text));
		assertEquals("HLK-SW16K", rowText(2, R.id.device_text));
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		// The lookup uses the lower-case MAC even though the board was stored in upper case, so
		// the database finds it either way.
		assertEquals("Kitchen", dao.fetchDeviceByID("accf23000002").getName());
		dao.closeDb();
	}

	@Test
	public void deleteAfterConfirm() {
		popupItem(1, R.id.tvDelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Delete asks first. The message of the latest AlertDialog is the confirmation text.
		assertEquals(list.getString(R.string.que_ding_shan), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
		// After the delete the list holds two rows: the add row and the remaining board.
		assertEquals(2, listView().getAdapter().getCount());
		// The remaining board has moved up to position 1. Its MAC row has a full-width colon after
		// the "MAC" prefix.
		assertEquals("MAC：ACCF23000003", rowText(1, R.id.device_pwd));
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		// The delete reaches the database, and it removes only the chosen board.
		assertFalse(dao.isDeviceExist("ACCF23000002"));
		assertTrue(dao.isDeviceExist("ACCF23000003"));
		dao.closeDb();
	}

	private ListView listView() {
		return list.findViewById(R.id.device_list);
	}

	private String rowText(int position, int id) {
		// getView with no recycled view builds a fresh row, so the text reflects the adapter's
		// current data.
		View row = listView().getAdapter().getView(position, null, listView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses a row, taps an item of its popup and returns the dialog that item opened. */
	private Dialog popupItem(int position, int item) {
		ListView lv = listView();
		// Calls the long-click listener directly with no view and uses the position as the row id.
		// This is enough for the popup to open for that row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		// The popup is the latest PopupWindow the application's shadow has seen. The tap goes to
		// the item inside its content view.
		shadowOf(TestHost.app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return ShadowDialog.getLatestDialog();
	}
}
