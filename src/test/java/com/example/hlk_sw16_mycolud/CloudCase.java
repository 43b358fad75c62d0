package com.example.hlk_sw16_mycolud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import com.example.hlk_sw16_mycolud.service.GlinkTcpService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.BoardStandIn;
import stubs.CloudStandIn;

/**
 * What the cloud tests share: the cloud stand-in, a phone on the mobile network whose ANDROID_ID
 * gives the user name, the bound service, and the device list started against them.
 */
abstract class CloudCase {
	/** The last 8 characters of the ANDROID_ID, as DeviceListActivity.getUserID builds it. */
	static final String USER = "89abcdef@user.example";

	CloudStandIn cloud;
	GlinkTcpService service;

	@Before
	public void startCloud() throws Exception {
		cloud = CloudStandIn.start();
		Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TestHost.useMobile();
		service = TestHost.bindService();
	}

	@After
	public void stopCloud() throws Exception {
		try {
			((GlinkTcpService.ServiceImpl) service.onBind(null)).closeTcp();
		} finally {
			BoardStandIn.stopAll();
			CloudStandIn.stop();
			LanBoardTest.resetLan();
		}
	}

	/** Starts the device list and waits until the cloud link is up. */
	ActivityController<DeviceListActivity> launchList() {
		ShadowToast.reset();
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		waitToast("Cloud available");
		return list;
	}

	static void waitToast(String text) {
		TestHost.waitFor("toast " + text, () -> text.equals(TestHost.lastToast()), 10000);
	}

	/** Moves the main looper's clock on, running what falls due. */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
