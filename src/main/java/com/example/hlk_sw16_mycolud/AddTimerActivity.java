package com.example.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hlk_sw16.dao.ButtonInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16_mycolud.interFace.MessageEntity;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;

/**
 * 添加定时：选择时、分、开或关及重复的星期，发送给设备
 */
public class AddTimerActivity extends BaseActivity {
	/**广播：增加定时成功(设备回0x22/0x24)*/
	public static final String REQUEST_DATA_BY_ADD_TIME_SUCCESS = "REQUEST_DATA_BY_ADD_TIME_SUCCESS";
	/**广播：增加定时失败(设备回0x25，定时已满)*/
	public static final String REQUEST_DATA_BY_ADD_TIME_ERROR = "REQUEST_DATA_BY_ADD_TIME_ERROR";

	private DeviceInfoCache NowDevice;
	private ButtonInfoCache NowButton;
	private Spinner m_spHour, m_spMinute, m_spAction;
	/**
	 * 周一到周日
	 */
	private CheckBox[] m_cbWeek = new CheckBox[7];
	/**
	 * 最近一次提交的是开定时
	 */
	private boolean blOpen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addtimer);
		NowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		NowButton = (ButtonInfoCache) getIntent().getSerializableExtra("button");

		((TextView) findViewById(R.id.header_title)).setText(getResources().getString(R.string.an_niu) + NowButton.getName());
		m_spHour = (Spinner) findViewById(R.id.Sshi);
		m_spMinute = (Spinner) findViewById(R.id.Sfen);
		m_spAction = (Spinner) findViewById(R.id.SkaiOrguan);
		int[] weekIds = { R.id.Yi, R.id.Er, R.id.San, R.id.Si, R.id.Wu, R.id.Liu, R.id.Ri };
		for (int i = 0; i < 7; i++) {
			m_cbWeek[i] = (CheckBox) findViewById(weekIds[i]);
		}

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAddTimer();
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(REQUEST_DATA_BY_ADD_TIME_SUCCESS);
		intentFilter.addAction(REQUEST_DATA_BY_ADD_TIME_ERROR);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * 帧：aa，命令(0x21开定时/0x23关定时)，按钮id，时，分，星期，…，bb
	 */
	private void sendAddTimer() {
		// kaiguan数组：0为开，1为关
		blOpen = m_spAction.getSelectedItemPosition() == 0;
		// 星期位串，最高位在前：最低位为周一，次高位为周日，最高位不用
		String week = "0";
		for (int i = 6; i >= 0; i--) {
			week += m_cbWeek[i].isChecked() ? "1" : "0";
		}
		byte[] frame = new byte[20];
		frame[0] = (byte) 0xaa;
		frame[1] = blOpen ? (byte) 0x21 : (byte) 0x23;
		frame[2] = (byte) NowButton.getId();
		frame[3] = (byte) m_spHour.getSelectedItemPosition();
		frame[4] = (byte) m_spMinute.getSelectedItemPosition();
		frame[5] = Utils.bit2byte(week);
		frame[19] = (byte) 0xbb;
		String sendData = BaseVolume.bytesToHexString(frame);
		MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
		GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(REQUEST_DATA_BY_ADD_TIME_SUCCESS)) {
				Toast.makeText(AddTimerActivity.this, getResources().getString(R.string.tian_jia_success), Toast.LENGTH_SHORT).show();
				// 通知设置界面重新查询该按钮的定时(b[2]为按钮id)
				sendBroadcast(new Intent(SetValueActivity.REQUEST_DATA_BY_TIMER_UPDATE).putExtra("data", intent.getByteArrayExtra("data")));
				finish();
			} else {
				// 该按钮的开(或关)定时已满
				Toast.makeText(AddTimerActivity.this, getResources().getString(blOpen ? R.string.ding_kai_man : R.string.ding_guan_man), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
}
