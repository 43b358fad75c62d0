package com.example.hlk_sw16_mycolud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.hlk_sw16_mycolud.service.GlinkTcpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * What the phone gives the app in the tests: the bound service, the active network, Wi-Fi
 * details, and time for the main looper while background threads answer.
 */
public final class TestHost {
	private TestHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Lets real time pass while the main looper runs what falls due. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Creates the real GlinkTcpService, runs the onStartCommand that GlinkAgent's startService
	 * gives it, and hands its binder to bindService, as Android does.
	 */
	public static GlinkTcpService bindService() {
		GlinkTcpService service = Robolectric.buildService(GlinkTcpService.class).create().startCommand(0, 1).get();
		Intent intent = new Intent(app(), GlinkTcpService.class);
		IBinder binder = service.onBind(intent);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), GlinkTcpService.class), binder);
		return service;
	}

	/** Wi-Fi is the active network; the phone has address ip, the DHCP gateway is gateway. */
	public static void useWifi(String ssid, String ip, String gateway) throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = toInt(ip);
		dhcp.gateway = toInt(gateway);
		dhcp.netmask = toInt("255.0.0.0");
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The mobile network is the active one. */
	public static void useMobile() {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
	}

	private static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** An IPv4 address as DhcpInfo holds it: first octet in the lowest byte. */
	static int toInt(String ip) {
		String[] p = ip.split("\\.");
		int v = 0;
		for (int i = 3; i >= 0; i--) {
			v = (v << 8) | Integer.parseInt(p[i]);
		}
		return v;
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The control screen's switch for relay index (0-15). */
	public static DefinedSwitchView switchOf(Activity control, int index) {
		int[] ids = { R.id.defined1, R.id.defined2, R.id.defined3, R.id.defined4, R.id.defined5, R.id.defined6,
				R.id.defined7, R.id.defined8, R.id.defined9, R.id.defined10, R.id.defined11, R.id.defined12,
				R.id.defined13, R.id.defined14, R.id.defined15, R.id.defined16 };
		return control.findViewById(ids[index]);
	}

	/** Whether all 16 switches show on (or all off). */
	public static boolean allSwitches(Activity control, boolean on) {
		for (int i = 0; i < 16; i++) {
			if (switchOf(control, i).isState() != on) {
				return false;
			}
		}
		return true;
	}

	/** A 20-byte command frame to the board: 0xaa, cmd, the values from byte 2 on, 0xbb last. */
	public static byte[] frame(int cmd, int... values) {
		byte[] b = new byte[20];
		b[0] = (byte) 0xaa;
		b[1] = (byte) cmd;
		for (int i = 0; i < values.length; i++) {
			b[2 + i] = (byte) values[i];
		}
		b[19] = (byte) 0xbb;
		return b;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
