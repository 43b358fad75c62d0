/*
 * Shows and drives the sixteen switch channels of the one device passed in the launching intent.
 * Every command goes out as a 20-byte frame (0xAA head, command in byte 1, 0xBB tail), hex-encoded
 * and sent through GlinkAgent. Replies arrive as LAN or WAN broadcasts of hex text. checkDataLan
 * or checkData buffers them per link and cuts them into 0xCC…0xDD frames, which readData
 * dispatches by either updating the clock label or rebroadcasting the frame. This activity's own
 * receiver catches some of those broadcasts to set switch states, names and the online status in
 * the title, while runRefreshTime polls the device clock and readData reschedules it after each
 * time reply.
 */
package com.example.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hlk_sw16.dao.ButtonInfoCache;
import com.example.hlk_sw16.dao.ButtonInfoDao;
import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16_mycolud.interFace.MessageEntity;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;
import com.example.hlk_sw16_mycolud.tcp.SocketThreadManager;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

public class ControlDeviceActivity extends BaseActivity {

	private static Socket socket = null;
	private static Thread rdc = null;
	private ReceiveDataClass rdcRunnable;

	/**
	 * Device whose uid addresses every outgoing frame and filters every incoming broadcast; its
	 * state is changed in place by the status broadcasts and drives the title text.
	 */
	private DeviceInfoCache NowDevice = null;

	/**
	 * Switch views in layout order, filled by initUI; index i maps to byte i+2 of a state frame.
	 */
	private DefinedSwitchView[] bc = new DefinedSwitchView[16];

	private ArrayList<ButtonInfoCache> buttonList = new ArrayList<ButtonInfoCache>();
	private TextView m_tvName = null;
	private TextView m_tvTime = null;
	private String flag;

	private static final byte OPEN = 0x01;
	private static final byte CLOSE = 0x02;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controldevice);

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ControlDeviceActivity.this.finish();
			}
		});

		findViewById(R.id.tvSetValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ControlDeviceActivity.this,
						SetValueActivity.class).putExtra("device", NowDevice));
			}
		});

		// NowDevice must be present in the intent, since every later step dereferences it.
		NowDevice = (DeviceInfoCache) getIntent().getSerializableExtra(
				"device");
		flag = getIntent().getStringExtra("flag");
		ButtonInfoDao dao = new ButtonInfoDao(this);
		buttonList = dao.queryAllDevice(NowDevice.getUid());
		// First visit for this uid: seed 16 rows with ids 0..15 and names "1".."16", then re-query
		// so buttonList holds the stored rows that initUI indexes.
		if (buttonList.size() == 0) {
			for (int i = 0; i < 16; i++) {
				dao.insertSingleData(new ButtonInfoCache(i, i + 1 + "", NowDevice.getUid()));
			}
			buttonList = dao.queryAllDevice(NowDevice.getUid());
		}
		dao.closeDb();

		initUI();

		findViewById(R.id.btnJiaoZhun).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Marks a calibration as pending, so the receiver shows the success toast
						// only for the reply to this click.
						IS_Time_Check = true;
						byte[] frame = { (byte) 0xAA, 0x0f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
								1, 1, 1, 1, 1, 1, (byte) 0xBB };

						// 秒， 分，时，天，月，星期，年
						Calendar c = Calendar.getInstance();
						int year = c.get(Calendar.YEAR) - 2000;
						int month = c.get(Calendar.MONTH) + 1;
						int date = c.get(Calendar.DATE);
						int hour = c.get(Calendar.HOUR_OF_DAY);
						int minute = c.get(Calendar.MINUTE);
						int second = c.get(Calendar.SECOND);
						// DAY_OF_WEEK runs Sunday=1..Saturday=7, so minus one gives
						// Monday=1..Saturday=6 and Sunday=0, which the next step turns into 7.
						int week = c.get(Calendar.DAY_OF_WEEK) - 1;
						System.out.println(year + "/" + month + "/" + date
								+ " " + hour + ":" + minute + ":" + second
								+ "-" + week);
						if (week == 0) {
							week = 7;
						}
						// Bytes 2..8 carry second, minute, hour, date, month, week and year minus
						// 2000, each cast to one byte; bytes 9..18 keep the filler 1s. The 0x0e
						// branch of readData reads a reply with the same positions.
						frame[1] = 0x0d;
						frame[2] = (byte) second;
						frame[3] = (byte) minute;
						frame[4] = (byte) hour;
						frame[5] = (byte) date;
						frame[6] = (byte) month;
						frame[7] = (byte) week;
						frame[8] = (byte) year;

						String sendData = BaseVolume.bytesToHexString(frame);

						MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
						GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
					}
				});

		findViewById(R.id.btnAllOpen).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						byte[] frame = { (byte) 0xAA, 0x0f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
								1, 1, 1, 1, 1, 1, (byte) 0xBB };
						// Each channel byte 2..17 is set to OPEN; only byte 18 keeps the filler.
						frame[1] = 0x0a;
						for (int i = 0; i < 16; i++) {
							frame[i + 2] = OPEN;
						}

						String sendData = BaseVolume.bytesToHexString(frame);

						MessageEntity msg = new MessageEntity(sendData,
								"000000", NowDevice.getUid());
						GlinkAgent.getInstance().sendPipeData(
								NowDevice.getGDevice(), msg, null);
					}
				});

		findViewById(R.id.btnAllClose).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						byte[] frame = { (byte) 0xAA, 0x0f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
								1, 1, 1, 1, 1, 1, (byte) 0xBB };
						// Same layout as the all-open frame, with CLOSE in every channel byte.
						frame[1] = 0x0b;
						for (int i = 0; i < 16; i++) {
							frame[i + 2] = CLOSE;
						}

						String sendData = BaseVolume.bytesToHexString(frame);

						MessageEntity msg = new MessageEntity(sendData,
								"000000", NowDevice.getUid());
						GlinkAgent.getInstance().sendPipeData(
								NowDevice.getGDevice(), msg, null);
					}
				});

		// Registered after initUI so bc and m_tvName exist before any broadcast is handled;
		// onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_BUTTON_STATE);
		intentFilter.addAction(UPDATE_BUTTON_NAME);
		intentFilter.addAction("DEVICE_STATUS_LAN");
		intentFilter.addAction("DEVICE_STATUS_WAN");
		intentFilter.addAction(REQUEST_DATA_BY_TIME_CHECK);
		intentFilter.addAction(REQUEST_DATA_BY_TIME_AUTO);
		intentFilter.addAction(CONNECTION_SUCCESS);
		intentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		intentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		registerReceiver(broadcastReceiver, intentFilter);

		// Frame with command 0x1e and filler bytes; the same frame is sent again on each
		// CONNECTION_SUCCESS broadcast.
		byte[] frame = { (byte) 0xAA, 0x0f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, (byte) 0xBB };
		frame[1] = 0x1e;

		String sendData = BaseVolume.bytesToHexString(frame);
		MessageEntity msg = new MessageEntity(sendData, "000000",
				NowDevice.getUid());
		GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);

		// Sends the first clock query at once. Later queries come only from readData rescheduling
		// after a time reply, so with no reply the polling stops.
		handler.post(runRefreshTime);
	}

	private void initUI() {
		m_tvName = findViewById(R.id.header_title);
		m_tvTime = findViewById(R.id.tvTime);
		updateTitleByState();

		bc[0] = findViewById(R.id.defined1);
		bc[1] = findViewById(R.id.defined2);
		bc[2] = findViewById(R.id.defined3);
		bc[3] = findViewById(R.id.defined4);
		bc[4] = findViewById(R.id.defined5);
		bc[5] = findViewById(R.id.defined6);
		bc[6] = findViewById(R.id.defined7);
		bc[7] = findViewById(R.id.defined8);
		bc[8] = findViewById(R.id.defined9);
		bc[9] = findViewById(R.id.defined10);
		bc[10] = findViewById(R.id.defined11);
		bc[11] = findViewById(R.id.defined12);
		bc[12] = findViewById(R.id.defined13);
		bc[13] = findViewById(R.id.defined14);
		bc[14] = findViewById(R.id.defined15);
		bc[15] = findViewById(R.id.defined16);

		// Assumes buttonList has at least 16 entries in channel order; each switch shows as off
		// until a state frame arrives.
		for (int i = 0; i < 16; i++) {
			bc[i].setID(buttonList.get(i).getId(), this);
			bc[i].setName(buttonList.get(i).getName());
			bc[i].setSwitch(false);
			bc[i].setOnClickListener(switchListener);
		}

	}

	/**
	 * Any state other than the three online values, including NOT_CONNECTING, shows "(Offline)".
	 */
	private void updateTitleByState() {
		String strState = "(Offline)";
		if (NowDevice.getState() == DeviceInfoCache.LAN_ONLINE) {
			strState = "(LAN)";
		} else if (NowDevice.getState() == DeviceInfoCache.WAN_ONLINE) {
			strState = "(WAN)";
		} else if (NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE) {
			strState = "(LAN & WAN)";
		}
		m_tvName.setText(NowDevice.getUid() + strState);
	}

	/**
	 * i must be 0..15; callers pass the channel index of a state frame.
	 */
	public void updateButtonState(int i, boolean state) {
		bc[i].setSwitch(state);
	}

	public void updateDeviceTime(String strTime) {
		m_tvTime.setText("" + strTime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		// Drops any pending delayed refresh so it cannot send after the activity is gone.
		handler.removeCallbacks(runRefreshTime);
		SocketThreadManager.sharedInstance(this).deleteTCPClient(
				NowDevice.getUid());
	}

	public static final String UPDATE_BUTTON_STATE = "UPDATE_BUTTON_STATE";
	public static final String UPDATE_BUTTON_NAME  = "UPDATE_BUTTON_NAME";
	public static final String REQUEST_DATA_BY_TIME_CHECK = "REQUEST_DATA_BY_TIME_CHECK";
	public static final String REQUEST_DATA_BY_TIME_AUTO = "REQUEST_DATA_BY_TIME_AUTO";
	public static final String CONNECTION_SUCCESS = "CONNECTION_SUCCESS";
	private boolean IS_Time_Check = false;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UPDATE_BUTTON_STATE)) {

				byte[] b = intent.getByteArrayExtra("data");
				// Bytes 2..17 hold one value per channel, so at least 18 bytes are needed.
				if (b == null || b.length < bc.length + 2) {
					return;
				}

				for (int i = 0; i < 16; i++) {
					// 0x01 turns the switch on and 0x02 turns it off; any other byte leaves that
					// switch as it is.
					if (b[i + 2] == 0x01) {
						updateButtonState(i, true);
					} else if (b[i + 2] == 0x02) {
						updateButtonState(i, false);
					}
				}

			} else if (action.equals(UPDATE_BUTTON_NAME)) {
				ButtonInfoCache btn = (ButtonInfoCache) intent
						.getSerializableExtra("button");
				// The id indexes bc directly, so anything outside 0..15 is ignored.
				if (btn == null || btn.getId() < 0 || btn.getId() >= bc.length) {
					return;
				}
				bc[btn.getId()].setName(btn.getName());
			} else if (action.equals(REQUEST_DATA_BY_TIME_CHECK)) {
				// A 0x0e reply with no pending click still updates the clock in readData but shows
				// no toast.
				if (IS_Time_Check) {
					IS_Time_Check = false;
					Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.shi_jian_jiao_success), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (action.equals(REQUEST_DATA_BY_TIME_AUTO)) {

				String strTime = intent.getStringExtra("data");
				m_tvTime.setText("" + strTime);

			} else if (action.equals("DEVICE_STATUS_LAN")) {
				String mac = intent.getStringExtra("DEVICE_MAC");
				int status = intent.getIntExtra("DEVICE_STATUS_LAN", -1);
				// The MAC is compared with the uid ignoring case; status for other devices is
				// ignored.
				if (mac == null || !mac.equalsIgnoreCase(NowDevice.getUid()))
					return;
				// LAN up turns WAN into LAN & WAN and NOT_CONNECTING into LAN. LAN down turns LAN
				// into NOT_CONNECTING and LAN & WAN into WAN, and any other state is kept. A
				// missing status extra reads as -1 and counts as down.
				if (status == 1) {
					Toast.makeText(ControlDeviceActivity.this, mac + "，"
								+ mContext.getResources().getString(R.string.juyuwang_zaixian) + "！", Toast.LENGTH_SHORT).show();
					if (NowDevice.getState() == DeviceInfoCache.WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.LAN_AND_WAN_ONLINE);
					} else if (NowDevice.getState() == DeviceInfoCache.NOT_CONNECTING) {
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					}
				} else {
					Toast.makeText(ControlDeviceActivity.this, mac + "，"
								+ mContext.getResources().getString(R.string.juyuwang_lixian) + "！", Toast.LENGTH_SHORT).show();
					if (NowDevice.getState() == DeviceInfoCache.LAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.NOT_CONNECTING);
					} else if (NowDevice.getState() == DeviceInfoCache.WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					} else if (NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					}
				}
				updateTitleByState();

			} else if (action.equals("DEVICE_STATUS_WAN")) {
				String mac = intent.getStringExtra("DEVICE_MAC");
				int status = intent.getIntExtra("DEVICE_STATUS_WAN", -1);
				if (mac == null || !mac.equalsIgnoreCase(NowDevice.getUid()))
					return;
				// This mirrors the LAN case: WAN up adds WAN to the state, WAN down removes it,
				// and a missing extra counts as down.
				if (status == 1) {
					Toast.makeText(ControlDeviceActivity.this, mac + "，" + 
								mContext.getResources().getString(R.string.yuancheng_zaixian) + "！", Toast.LENGTH_SHORT).show();
					if (NowDevice.getState() == DeviceInfoCache.LAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.LAN_AND_WAN_ONLINE);
					} else if (NowDevice.getState() == DeviceInfoCache.NOT_CONNECTING) {
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					}
				} else {
					Toast.makeText(ControlDeviceActivity.this, mac + "，"
								+ mContext.getResources().getString(R.string.yuancheng_lixian) + "！", Toast.LENGTH_SHORT).show();
					if (NowDevice.getState() == DeviceInfoCache.LAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					} else if (NowDevice.getState() == DeviceInfoCache.WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.NOT_CONNECTING);
					} else if (NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					}
				}
				updateTitleByState();
			} else if (action.equals(CONNECTION_SUCCESS)) {
				Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.lian_jie_success), Toast.LENGTH_SHORT).show();

				// Resends the 0x1e frame after each reconnection.
				byte[] frame = { (byte) 0xAA, 0x0f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
						1, 1, 1, 1, 1, 1, (byte) 0xBB };
				frame[1] = 0x1e;

				String sendData = BaseVolume.bytesToHexString(frame);
				MessageEntity msg = new MessageEntity(sendData, "000000",
						NowDevice.getUid());
				GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) { // 局域网收到数据
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");

				if (result_mac != null && result_mac
						.equalsIgnoreCase(NowDevice.getUid())) {
					// LAN and WAN text go to separate buffers, so a partial frame from one link
					// never joins bytes from the other.
					checkDataLan(result_data);
				}

			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) { // 接收到外网数据
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");

				if (result_mac != null && result_mac
						.equalsIgnoreCase(NowDevice.getUid())) {
					checkData(result_data);
				}

			}
		}
	};

	/**
	 * 定时查询设备时间
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private Runnable runRefreshTime = new Runnable() {
		@Override
		public void run() {
			Log.e("DeviceControlActivity", "刷新设备时间！！！！");
			// Unlike the other frames, the middle bytes here stay zero instead of the filler 1s.
			byte[] frame = new byte[20];
			frame[0] = (byte) 0xAA;
			frame[19] = (byte) 0xBB;
			frame[1] = 0x12;

			String sendData = BaseVolume.bytesToHexString(frame);
			MessageEntity msg = new MessageEntity(sendData, "000000",
					NowDevice.getUid());
			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg,
					null);
		}
	};

	/************************** 按钮点击监听 *************************/

	private View.OnClickListener switchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Byte 1 keeps 0x0f from the template. Byte 2 is the channel id, and byte 3 asks for
			// the opposite of the shown state: 0x02 if on, 0x01 if off. The view is not flipped
			// here; it changes only when a state frame comes back through UPDATE_BUTTON_STATE.
			DefinedSwitchView definedView = (DefinedSwitchView) v;
			byte[] frame = { (byte) 0xAA, 0x0f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 1, 1, (byte) 0xBB };

			frame[2] = (byte) definedView.getID();
			if (definedView.isState()) {
				frame[3] = 0x02;
			} else {
				frame[3] = 0x01;
			}
			String sendData = BaseVolume.bytesToHexString(frame);

			MessageEntity msg = new MessageEntity(sendData, "000000",
					NowDevice.getUid());
			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg,
					null);
		}
	};

	/**
	 * Hex text not yet parsed, one buffer per link; a leftover shorter than 40 chars waits for the
	 * next chunk.
	 */
	private String oldWanData = "";
	private String oldLanData = "";

	private void checkDataLan(String data) {

		oldLanData += data;

		// 检查串首尾是否是cc 结尾 dd
		while (oldLanData.length() >= 40) {
			// A frame is 20 bytes, which is 40 hex chars, with "cc" at chars 0..1 and "dd" at
			// 38..39. If either is missing, one byte (2 chars) is dropped and the loop retries,
			// resyncing on the next "cc". For example, "00cc…dd" drops "00" and then parses the
			// frame.
			boolean isHead = oldLanData.substring(0, 2).equalsIgnoreCase("cc");
			if (isHead) {
				boolean isEnd = oldLanData.substring(38, 40)
						.equalsIgnoreCase("dd");
				if (isEnd) {

					byte[] b = BaseVolume.hexStringToBytes(oldLanData
							.substring(0, 40));
					readData(b);
					oldLanData = oldLanData
							.substring(40);
				} else {
					oldLanData = oldLanData
							.substring(2);
				}
			} else {
				oldLanData = oldLanData
						.substring(2);
			}
		}

	}

	private void checkData(String data) {

		oldWanData += data;

		// 检查串首尾是否是cc 结尾 dd
		while (oldWanData.length() >= 40) {
			// Same framing and resync as checkDataLan, applied to the WAN buffer.
			boolean isHead = oldWanData.substring(0, 2).equalsIgnoreCase("cc");
			if (isHead) {
				boolean isEnd = oldWanData.substring(38, 40)
						.equalsIgnoreCase("dd");
				if (isEnd) {

					byte[] b = BaseVolume.hexStringToBytes(oldWanData
							.substring(0, 40));
					readData(b);
					oldWanData = oldWanData
							.substring(40);
				} else {
					oldWanData = oldWanData
							.substring(2);
				}
			} else {
				oldWanData = oldWanData
						.substring(2);
			}
		}

	}

	private void readData(byte[] b) {

		// The head and tail are checked again, and the command in byte 1 then picks the branch;
		// unknown commands are ignored.
		if ((b[0] == (byte) 0xCC) && (b[19] == (byte) 0xDD)) { // 前后校验成功
			if (b[1] == 0x0c) {
				// This broadcast is caught by this activity's own receiver, which sets the
				// switches from bytes 2..17.
				sendBroadcast(new Intent("UPDATE_BUTTON_STATE").putExtra(
						"data", b));

			} else if (b[1] == 0x1f) {

				// Fields are printed without padding, so a 5 shows as "5", not "05"; b[7] holds
				// the seconds.
				String str = "20" + b[2] + "/" + b[3] + "/" + b[4] + "-" + b[5] + ":"
						+ b[6];

				// 打印时间
				updateDeviceTime(str);
				handler.removeCallbacks(runRefreshTime);
				// Waits until two seconds past the device's next minute; for example, b[7]=45
				// gives (60-45)+2=17 seconds.
				int iLastTime = (60 - b[7]) + 2;
				handler.postDelayed(runRefreshTime, iLastTime * 1000);

			} else if (b[1] == 0x0e) {	//校准时间回调
				sendBroadcast(new Intent(REQUEST_DATA_BY_TIME_CHECK).putExtra("data", b));

				// This reply uses the calibration layout: b[2] second, b[3] minute, b[4] hour,
				// b[5] date, b[6] month and b[8] year. Each field is padded to two digits.
				String str = "20" + String.format("%02d", b[8]) + "/" + String.format("%02d", b[6]) + "/"
						+ String.format("%02d", b[5]) + "-" + String.format("%02d", b[4])
						+ ":" + String.format("%02d", b[3]);

				// 打印时间
				updateDeviceTime(str);
				// Same rescheduling as the 0x1f branch, with the seconds taken from b[2].
				int iLastTime = (60 - b[2]) + 2;
				handler.removeCallbacks(runRefreshTime);
				handler.postDelayed(runRefreshTime, iLastTime * 1000);
			} else if (b[1] == 0x1b) {
				// The remaining commands only rebroadcast the raw frame under their own action
				// names, and this activity's receiver registers none of them.
				sendBroadcast(new Intent("REQUEST_DATA_BY_MODE").putExtra(
						"data", b));
			} else if (b[1] == 0x14) {
				sendBroadcast(new Intent("REQUEST_DATA_BY_DIAN_VALUE").putExtra("data", b));
			} else if (b[1] == 0x27) { // 定时设置
				sendBroadcast(new Intent(
						"REQUEST_DATA_BY_SET_MODE").putExtra(
						"data", b));
			} else if (b[1] == 0x2c) { // 定电设置
				sendBroadcast(new Intent(
						"REQUEST_DATA_BY_SET_MODE_DIAN").putExtra(
						"data", b));
			} else if (b[1] == 0x2e) {	//开关定时回调
				sendBroadcast(new Intent("REQUEST_DATA_BY_TIMER_OPEN").putExtra("data", b).putExtra("action", true));
			} else if (b[1] == 0x2f) {	//开关定时回调
				sendBroadcast(new Intent("REQUEST_DATA_BY_TIMER_CLOSE").putExtra("data", b).putExtra("action", false));
			} else if (b[1] == 0x29 || b[1] == 0x2b) {	// 修改定时定电计划结果，成功
				sendBroadcast(new Intent("REQUEST_DATA_BY_TIMER_UPDATE").putExtra("data", b));
			} else if (b[1] == 0x22 || b[1] == 0x24) {	// 增加定时定电计划结果，成功
				sendBroadcast(new Intent("REQUEST_DATA_BY_ADD_TIME_SUCCESS").putExtra("data", b));
			} else if (b[1] == 0x25) {	// 增加定时定电计划结果，失败
				sendBroadcast(new Intent("REQUEST_DATA_BY_ADD_TIME_ERROR").putExtra("data", b));
			}

		}
	}
}
