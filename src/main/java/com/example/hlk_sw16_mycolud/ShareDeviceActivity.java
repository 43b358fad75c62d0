/*
 * Shows the device passed in the DEVICE extra with its name, its MAC and a QR code of the MAC
 * followed by &HLK_SW16. createQRCode turns the zxing bit matrix into a black-and-white bitmap,
 * and the back label just finishes the activity.
 */
package com.example.hlk_sw16_mycolud;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 分享设备：以二维码显示设备，内容为 "MAC&HLK_SW16"，即设备列表扫码添加时接受的格式
 */
public class ShareDeviceActivity extends BaseActivity {
	/** 二维码边长(像素) */
	private static final int QR_SIZE = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_share);
		// The extra is cast to DeviceInfoCache, and its getUid value is both shown as the MAC and
		// encoded.
		DeviceInfoCache device = (DeviceInfoCache) getIntent().getSerializableExtra("DEVICE");

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tvDeviceName)).setText(device.getName());
		((TextView) findViewById(R.id.tvDeviceMac)).setText(device.getUid());
		((ImageView) findViewById(R.id.imgShare)).setImageBitmap(createQRCode(device.getUid() + "&HLK_SW16"));
	}

	/**
	 * 生成二维码图片：黑色模块，白色底
	 */
	private Bitmap createQRCode(String content) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			// There is one int per module in row-major order. For width 400, the module at x 3, y
			// 2 lands at index 2*400+3 = 803.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			// On an encoding failure the image view is given null and stays empty.
			return null;
		}
	}
}
