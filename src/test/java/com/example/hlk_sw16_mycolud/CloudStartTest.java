package com.example.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The app starts against the cloud; Back asks before it closes the link. */
@RunWith(RobolectricTestRunner.class)
public class CloudStartTest extends CloudCase {

	@Test
	public void firstStartRegistersLaterStartsLogInAndTheLinkBeats() {
		DeviceInfoDao dao = new DeviceInfoDao(TestHost.app());
		dao.insertSingleData(new DeviceInfoCache("", "ACCF23000002", "Hall", "888888"));
		dao.closeDb();
		cloud.heartbeatSeconds = 5;
		// the phone refuses the hardware ID, as current Android versions do: the ANDROID_ID names the user
		shadowOf((TelephonyManager) TestHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

		ActivityController<DeviceListActivity> first = launchList();
		assertEquals(Arrays.asList("register " + USER, "login " + USER, "link " + USER), cloud.events().subList(0, 3));
		assertEquals(USER, TestHost.app().getSharedPreferences("SW16BySmartHome", Context.MODE_PRIVATE)
				.getString("SharedPreferencesUser", ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ListView lv = first.get().findViewById(R.id.device_list);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("ACCF23000002", ((DeviceInfoCache) lv.getAdapter().getItem(1)).getUid());
		assertEquals("-999", ((DeviceInfoCache) lv.getAdapter().getItem(0)).getId());

		// a heartbeat at once, the next one after the 5 s the login answer gave
		TestHost.waitFor("first heartbeat", () -> cloud.count("heartbeat " + USER) == 1, 5000);
		advance(4900);
		TestHost.idleFor(300);
		assertEquals(1, cloud.count("heartbeat "));
		advance(100);
		TestHost.waitFor("second heartbeat", () -> cloud.count("heartbeat " + USER) == 2, 5000);

		// after an exit (what the confirmed exit dialog calls) the next start logs the saved user in
		GlinkAgent.getInstance().stopTcpConnect();
		GlinkAgent.getInstance().stopTcpConnect(); // a second exit has nothing left to release
		first.pause().stop().destroy();
		launchList();
		assertEquals(1, cloud.count("register "));
		assertEquals(2, cloud.count("login " + USER));
		assertEquals(2, cloud.count("link " + USER));
	}

	@Test
	public void backAsksFirstAndConfirmingClosesTheCloudLink() {
		DeviceListActivity list = launchList().get();

		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("Exit the app?", ((TextView) exit.findViewById(R.id.message)).getText().toString());
		exit.findViewById(R.id.negativeButton).performClick();
		TestHost.idleFor(300);
		assertFalse(exit.isShowing());
		assertFalse(list.isFinishing());
		assertEquals(1, cloud.linkCount());

		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(list.isFinishing());
		TestHost.waitFor("link closed", () -> cloud.count("closed " + USER) == 1, 5000);
		assertEquals(0, cloud.linkCount());
	}
}
