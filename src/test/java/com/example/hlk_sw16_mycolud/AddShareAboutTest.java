/*
 * Drives the device list's add menu end to end: scan picks menu item 2, feeds the scanner's camera
 * an empty frame and then one carrying a generated QR code, and passes the result back to the
 * list. One test adds a board this way, decodes the QR bitmap that the share screen shows, and
 * scans it again. The other opens About through menu item 3.
 */
package com.example.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** Adding a board by QR code, sharing it as one, and About. */
@RunWith(RobolectricTestRunner.class)
public class AddShareAboutTest extends CloudCase {

	@Test
	public void scannedCodeAddsTheDeviceAndItsSharedCodeReadsBack() throws Exception {
		DeviceListActivity list = launchList().get();
		// The text is scanned in upper case, yet the lower-case lookup below still finds the
		// board.
		scan(list, "ACCF23000011&HLK_SW16");
		DeviceInfoDao dao = new DeviceInfoDao(list);
		assertTrue(dao.isDeviceExist("accf23000011"));
		dao.closeDb();
		ListView lv = list.findViewById(R.id.device_list);
		int row = rowOf(lv, "accf23000011");

		// long press, share: the code shown is the one the list accepts, so scanning it finds the device
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
		shadowOf(TestHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tvShare).performClick();
		Activity share = Robolectric.buildActivity(ShareDeviceActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imgShare)).getDrawable()).getBitmap();
		// getPixels copies ARGB ints row by row; RGBLuminanceSource turns them into grey levels
		// before binarizing and QR decoding.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		// The shared text carries the MAC in lower case, unlike the upper-case text scanned first.
		assertEquals("accf23000011&HLK_SW16", code);
		scan(list, code);
		assertTrue(ShadowToast.showedToast("accf23000011，device already exists"));
		// Two rows means the leading entry plus the one board, so the repeated scan added nothing.
		assertEquals(2, lv.getAdapter().getCount());

		// Text without the &HLK_SW16 part is refused with a message, and the list keeps its two
		// rows.
		scan(list, "ACCF23000012");
		assertEquals(list.getString(R.string.saomiao_youxiao_erweima), TestHost.lastToast());
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		DeviceListActivity list = launchList().get();
		menu(list, 3);
		Activity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("SW16 Relay Control V1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
		about.findViewById(R.id.tvBack).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * Taps the top-right add button, then clicks position item in the list of the newest dialog,
	 * which is the menu that button opens.
	 */
	static void menu(DeviceListActivity list, int item) {
		list.findViewById(R.id.img_top_right_Add).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMenu)).performItemClick(null, item, item);
	}

	/** Menu item 2: the camera shows a code, the scanner's result goes back to the list. */
	private static void scan(DeviceListActivity list, String text) throws Exception {
		menu(list, 2);
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup();
		CaptureActivity capture = controller.get();
		SurfaceView preview = capture.findViewById(R.id.mo_scanner_preview_view);
		// Robolectric creates no real surface, so surfaceCreated is called on each registered
		// callback by hand; looping over a copy keeps the loop intact if a callback changes the
		// list.
		for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(preview.getHolder());
		}
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is width*height*3/2 bytes long, for example 460800 bytes for a 640x480
		// preview.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // a dark frame: no code
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Hands the scanner's result intent to the list as the answer to the request above.
		shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	/** The code as the camera sees it: an NV21 frame, luminance first, grey chroma after. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// For a 640x480 preview, the code is 460 px square, which leaves a 10 px border inside the
		// shorter side.
		int side = Math.min(width, height) - 20;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] nv21 = new byte[width * height * 3 / 2];
		// The luma plane is set to 200 (light) and the chroma from width*height onward to 128, the
		// neutral value, so only brightness carries the code.
		Arrays.fill(nv21, (byte) 200);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					// Dark modules become 20 at row-major index (y+10)*width + x+10, shifted 10 px
					// right and down.
					nv21[(y + 10) * width + x + 10] = 20;
				}
			}
		}
		return nv21;
	}

	/**
	 * Returns the first row whose uid matches, ignoring case, or -1 if no row does.
	 */
	static int rowOf(ListView lv, String uid) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((DeviceInfoCache) lv.getAdapter().getItem(i)).getUid().equalsIgnoreCase(uid)) {
				return i;
			}
		}
		return -1;
	}
}
