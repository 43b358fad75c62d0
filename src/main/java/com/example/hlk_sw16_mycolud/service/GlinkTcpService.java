/*
 * Keeps one TCP connection to a cloud server for a logged-in user, and exposes device, account and
 * messaging calls to bound clients through ServiceImpl. Outgoing frames are built as hex strings
 * and sent through chatClient: a header, a type byte, a two-byte length, two zero bytes, a body
 * and a check. Incoming bytes reach onMessageReceived, are joined into whole frames in oldData,
 * and pass through respondData and dataAnalysis, which turn them into broadcasts. channelConnected
 * sends the login frame; the login reply sets the heartbeat interval and starts runHeartSend on
 * mHandler, and a channel exception stops the heartbeat and schedules runDoConnect. The static
 * credentials gate reconnection, and myNetReceiver reruns HTTP register or login when the network
 * returns.
 */
package com.example.hlk_sw16_mycolud.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.example.hlk_sw16.netty.ChatClient;
import com.example.hlk_sw16_mycolud.BaseVolume;
import com.example.hlk_sw16_mycolud.DeviceListActivity;
import com.example.hlk_sw16_mycolud.NetUtil;
import com.example.hlk_sw16_mycolud.R;
import com.example.hlk_sw16_mycolud.http.HttpUtl;
import com.example.hlk_sw16_mycolud.interFace.DeviceRelationBindListener;
import com.example.hlk_sw16_mycolud.interFace.GDevice;
import com.example.hlk_sw16_mycolud.interFace.GetBindDeviceListListener;
import com.example.hlk_sw16_mycolud.interFace.GlinkNetListener;
import com.example.hlk_sw16_mycolud.interFace.IGlinkTcpFacade;
import com.example.hlk_sw16_mycolud.interFace.LoginListener;
import com.example.hlk_sw16_mycolud.interFace.MessageEntity;
import com.example.hlk_sw16_mycolud.interFace.QueryDeviceStateListener;
import com.example.hlk_sw16_mycolud.interFace.RegisterListener;
import com.example.hlk_sw16_mycolud.interFace.SendPipeListener;
import com.example.hlk_sw16_mycolud.interFace.SubDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UnBindDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UpdatePwdDeviceListener;
import com.example.hlk_sw16_mycolud.tcp.BusinessOperate;
import com.example.hlk_sw16_mycolud.tcp.ScanDeviceUDP;
import com.example.hlk_sw16_mycolud.tcp.SocketThreadManager;

import java.net.SocketAddress;
import java.util.List;
import java.util.Timer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.json.JSONObject;

public class GlinkTcpService extends Service implements ChatClient.MessageListener {
	/**
	 * Set true once the channel connects, and false when myNetReceiver sees no available network.
	 */
	public static boolean IS_CONNECTION = false;
	/**
	 * Both credentials are set by registerUser and loginUser and cleared by stopTcpConnect. An
	 * empty user name stops doConnect. The user name is also the hex body of the login and
	 * heartbeat frames, and its length decides where the login reply holds the heartbeat interval.
	 */
	public static String strLoginUser = "";
	public static String strLoginPwd = "";
	/**
	 * True once a login reply has started the heartbeat loop; cleared when a heartbeat send fails
	 * or the channel raises an exception.
	 */
	public static boolean isHeart = false;
	/**
	 * When true, heartbeat replies are broadcast like other frames; otherwise respondData drops
	 * them after analysis.
	 */
	public static boolean isHeartShow = false;
	private BusinessOperate businessOperate;
	private SocketAddress desIpAddress = null;
	private TelephonyManager tm;
	private PendingIntent pd;
	private Notification baseNF;
	private NotificationManager nm;
	private ChatClient chatClient;

	/**
	 * Set by startTcpConnect and cleared by stopTcpConnect; while it is false, doConnect, and so
	 * the delayed reconnect, does nothing.
	 */
	private boolean isStartConnection = false;

	/**
	 * Token passed to most HttpUtl calls and stamped onto messages in sendMsg; mHandler's case 3
	 * replaces it.
	 */
	private String httpAuthtoken = "0";

	public GlinkTcpService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		chatClient = new ChatClient();
		tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		businessOperate = new BusinessOperate();
		Log.e("初始化", "GlinkTcpService_onCreate");
	}

	/*
	 * 开启TCP连接
	 */
	public void doConnect() {

		// Both the flag and a stored user name are needed, so a reconnect that fires after
		// stopTcpConnect finds nothing to do. chatClient.start runs on its own thread so it does
		// not block a caller on the main thread, such as mHandler. A failure comes back as a toast
		// posted to mHandler.
		if (isStartConnection) {
			if (!strLoginUser.equals("")) {
				Log.e("GlinkTcpService", "开始TCP连接!!!");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							chatClient.start(BaseServiceData.DEVICE_IP, BaseServiceData.DEVICE_PORT, GlinkTcpService.this);
						} catch (Exception e) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(GlinkTcpService.this, getResources().getString(R.string.tcp_lianjie_shibai), Toast.LENGTH_SHORT).show();
								}
							});
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * The message content is a hex string. If SocketThreadManager holds a local TCP client for the
	 * target MAC, the raw bytes go there through businessOperate. Otherwise they are wrapped in a
	 * type 05 cloud frame, with the MAC ahead of the content, and sent through chatClient.
	 */
	public void sendHexOrTextData(GDevice gDevice, MessageEntity msg, SendPipeListener listener) {
		String mac = msg.getToMacAdress();

		String strData = (String) msg.getMsgContent();
		byte[] sendByte = BaseVolume.hexStringToBytes(strData);
		if (SocketThreadManager.sharedInstance(GlinkTcpService.this).getTCPClient(mac) != null) {
			Log.e("发送命令", "局域网，发送命令>>>>>>：" + strData);
			businessOperate.sendCommand(this, mac, sendByte, listener);
		} else {
			String head = BaseVolume.toHexString("gicisky");
			String type = "05";
			String sYu1 = "00";
			String sYu2 = "00";
			String content = (String) msg.getMsgContent();
			// The length is the byte count of every field except the length and the check, plus 3;
			// the two bytes of the length field itself are part of that 3. Example: 26 bytes of
			// fields give 29, hex "1d", which is padded below to "001d".
			String sLength = Integer.toHexString(BaseVolume.hexStringToBytes(head, type, sYu1, sYu2, mac, content).length + 3);
			if (sLength.length() == 1) {
				sLength = "000" + sLength;
			} else if (sLength.length() == 2) {
				sLength = "00" + sLength;
			} else if (sLength.length() == 3) {
				sLength = "0" + sLength;
			}
			// The check is computed over the frame with the length in place but without the check,
			// then appended as the last field.
			byte[] checkData = BaseVolume.hexStringToBytes(head, type, sLength, sYu1, sYu2, mac, content);
			String sCheck = BaseVolume.getCheck(checkData);
			byte[] packet = BaseVolume.hexStringToBytes(head, type, sLength, sYu1, sYu2, mac, content, sCheck);
			Log.e("发送数据", "云端，发送数据>>>>>>：" + strData);
			chatClient.sendMessage(packet);
		}

	}

	@SuppressLint("SimpleDateFormat")
	private void addLogSQL(String name, String state) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceImpl();
	}

	public void register(GlinkNetListener listen) throws RemoteException {
	}

	/**
	 * Reacts only to failed sends. A message addressed to the marker "onLogin" is reported as a
	 * login failure. Any other failure counts as a failed heartbeat: it is broadcast with the
	 * fixed MAC string 12345, and the heartbeat loop stops.
	 */
	public SendPipeListener mSendPipeListener = new SendPipeListener() {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onSendLocalPipeData(MessageEntity msg, int errorCode, String reason) throws RemoteException {
			if (errorCode != 0) {

				if (msg.getToMacAdress().equalsIgnoreCase("onLogin")) {
					Log.e("连接测试", "发送登录失败！");
					Intent intent = new Intent("BUNDLE_KEY_ONLOGIN_DATA");
					intent.putExtra("DATA_ERROR_CODE", errorCode);
					intent.putExtra("DATA_ERROR_REASON", reason);
					sendBroadcast(intent);
				} else {
					Log.e("连接测试", "发送心跳失败！");
					Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
					intent.putExtra("DATA_CONTENT_RECEIVER", "发送心跳失败：" + reason);
					intent.putExtra("DATA_MACADRESS_RECEIVER", "12345");
					sendBroadcast(intent);
					StopHeartSend();
					isHeart = false;
				}
			}

		}
	};

	/**
	 * Expected size in bytes of the frame being assembled in oldData, or -2 while its length field
	 * has not been read yet.
	 */
	private int frameLength = -2;
	/**
	 * Hex text of the bytes received so far for the current frame. It lives across
	 * onMessageReceived calls, so a frame split over several TCP reads is joined.
	 */
	private String oldData = "";
	/** Whether myNetReceiver is registered: onStartCommand registers it, stopTcpConnect and onDestroy release it. */
	private boolean isNetReceiverRegistered = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = "";
		if (intent != null) {
			action = intent.getAction();
		}
		if (action != null && action.equals("UPDATE_URL")) {
			Log.e("重新初始化", "onStartCommand");
		} else {
			Log.e("初始化", "onStartCommand");
		}
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, mFilter);
		isNetReceiverRegistered = true;
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel ends the Timer's background thread. The receiver is released through the flag, so
		// an earlier stopTcpConnect does not lead to a second unregister.
		timer_close.cancel();
		releaseNetReceiver();
	}

	/** Unregisters myNetReceiver if it is registered, so a second stop or a later destroy passes. */
	private void releaseNetReceiver() {
		if (isNetReceiverRegistered) {
			unregisterReceiver(myNetReceiver);
			isNetReceiverRegistered = false;
		}
	}

	/**
	 * Builds and sends a login or heartbeat frame; any other type value sends nothing. Both frames
	 * use the same header, zero bytes and padded length as sendHexOrTextData, with the user name
	 * in hex as the identifying body.
	 */
	private void sendHexOrTextMessage(int sendType) {
		String head = BaseVolume.toHexString("gicisky");
		String apikey = "FFFFFFFFFFFFFFFF";
		String type = "";
		String sYu1 = "00";
		String sYu2 = "00";
		String msg3 = "";
		String imei = "";
		String sLength = "";
		String sCheck = "";
		byte[] checkData;
		byte[] packet;
		switch (sendType) {
			case CON_SENT_TYPE_LOGIN:// 发送登录数据
				type = "01";
				msg3 = "01";
				// The login body is the byte 01 followed by the hex user name. apikey goes into
				// the bytes given to getCheck but is left out of the packet that is sent.
				imei = getIMEI();
				sLength = Integer.toHexString(BaseVolume.hexStringToBytes(head, type, msg3, imei, sYu1, sYu2).length + 3);
				if (sLength.length() == 1) {
					sLength = "000" + sLength;
				} else if (sLength.length() == 2) {
					sLength = "00" + sLength;
				} else if (sLength.length() == 3) {
					sLength = "0" + sLength;
				}
				 checkData = BaseVolume.hexStringToBytes(head, type, sLength, sYu1, sYu2, msg3, imei, apikey);
				 sCheck = BaseVolume.getCheck(checkData);
				 packet = BaseVolume.hexStringToBytes(head, type, sLength, sYu1, sYu2, msg3, imei, sCheck);
				Log.e("登录", "登录,发送数据：" + head + type + sLength + sYu1 + sYu2 + msg3 + imei + sCheck + ";长度：" + packet.length);
				chatClient.sendMessage(packet);
				break;
			case CON_SENT_TYPE_HEART:// 发送心跳数据
				type = "02";
				// The heartbeat, type 02, carries only the hex user name as its body.
				msg3 = getIMEI();
				sLength = Integer.toHexString(BaseVolume.hexStringToBytes(head, type, msg3, sYu1, sYu2).length + 3);
				if (sLength.length() == 1) {
					sLength = "000" + sLength;
				} else if (sLength.length() == 2) {
					sLength = "00" + sLength;
				} else if (sLength.length() == 3) {
					sLength = "0" + sLength;
				}
				 checkData = BaseVolume.hexStringToBytes(head, type, sLength, sYu1, sYu2, msg3);
				 sCheck = BaseVolume.getCheck(checkData);
				 packet = BaseVolume.hexStringToBytes(head, type, sLength, sYu1, sYu2, msg3, sCheck);
				Log.e("心跳", "心跳,发送数据：" + head + type + sLength + sYu1 + sYu2 + msg3 + sCheck + ";长度：" + packet.length);
				chatClient.sendMessage(packet);
				break;
			default:
				break;
		}
	}

	/**
	 * One shared instance, so StopHeartSend removes exactly the callback that StartHeartSend and
	 * the loop itself post.
	 */
	runHeartSend runHeartSend = new runHeartSend();

	/**
	 * Heartbeat interval in seconds, read unsigned from the login reply: byte 0x1E gives 30, and
	 * 0xF0, read as -16, becomes 240.
	 */
	private int timer = 0;

	/**
	 * Posts the first heartbeat at once; each run then reposts itself.
	 */
	private void StartHeartSend() {
		mHandler.post(runHeartSend);
	}

	private void StopHeartSend() {
		mHandler.removeCallbacks(runHeartSend);
	}

	@SuppressLint("DefaultLocale")
	private void dataAnalysis(byte[] data) {

		// Dispatches on byte 7, the frame type. Bytes 8-9 hold the length, bytes 10-11 the zero
		// bytes, and the fields start at byte 12.
		if (data[7] == 0x01) {
			String received = BaseVolume.bytesToHexString(data);
			Log.e("GlinkTcpService", "收到登录返回：：" + received);
			Intent intent = new Intent("BUNDLE_KEY_ONLOGIN_DATA");
			intent.putExtra("DATA_ERROR_CODE", 0);
			intent.putExtra("DATA_ERROR_REASON", "");
			// The interval byte follows the user name: for user "abc" it is byte 3 + 12 = 15. A
			// reply shorter than 28 bytes, or one without that byte, returns early, so neither the
			// login broadcast nor the open broadcast is sent.
			int heartLocation = (strLoginUser.length()) + 11 + 1;
			if (data.length < 28 || heartLocation >= data.length) {
				return;
			}
			byte[] bs = new byte[] { data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19], data[20], data[21], data[22], data[23],
					data[24], data[25], data[26], data[27] };
			timer = data[heartLocation];
			if (timer < 0) {
				timer += 256;
			}
			// An interval of 0 starts no heartbeat, which also keeps runHeartSend from reposting
			// itself with no delay.
			if (timer > 0) {
				isHeart = true;
				StartHeartSend();
			}
			sendBroadcast(intent);
			sendBroadcast(new Intent("BUNDLE_KEY_ONOPEN_DATA"));
		} else if (data[7] == 0x02) {
			String received = BaseVolume.bytesToHexString(data);
			Log.e("GlinkTcpService", "收到心跳返回：：" + received);
		} else if (data[7] == 0x03) {
			if (data.length < 16) {
				return;
			}
			// Bytes 12-15 are a message ID that is fetched over HTTP; mHandler's case 2 turns a
			// JSON result into a notification.
			byte[] byteID = new byte[] { data[12], data[13], data[14], data[15] };
			String id = BaseVolume.bytesToHexString(byteID);
			new HttpUtl().getMessageInfo(id, httpAuthtoken, mHandler);

		} else if (data[7] == 0x06) {
			if (data.length < 19) {
				return;
			}
			byte[] byteMac = new byte[] { data[12], data[13], data[14], data[15], data[16], data[17] };
			String mac = BaseVolume.bytesToHexString(byteMac);
			mac = mac.toUpperCase();
			// The status byte is passed signed, so values above 0x7F arrive as negative numbers.
			// Types 06 and 07 send the same broadcast.
			int status = data[18];
			Log.e("GlinkTcpService", "设备远程状态改变：：：：" + mac + ":::::" + status);
			Intent intent = new Intent("DEVICE_STATUS_WAN");
			intent.putExtra("DEVICE_MAC", mac);
			intent.putExtra("DEVICE_STATUS_WAN", status);
			sendBroadcast(intent);

		} else if (data[7] == 0x07) {
			if (data.length < 19) {
				return;
			}
			byte[] byteMac = new byte[] { data[12], data[13], data[14], data[15], data[16], data[17] };
			String mac = BaseVolume.bytesToHexString(byteMac);
			mac = mac.toUpperCase();
			int status = data[18];
			Intent intent = new Intent("DEVICE_STATUS_WAN");
			intent.putExtra("DEVICE_MAC", mac);
			intent.putExtra("DEVICE_STATUS_WAN", status);
			sendBroadcast(intent);
		}
	}

	/**
	 * Gives callers in the same process the service instance itself; onBind returns ServiceImpl
	 * instead.
	 */
	public class ServiceBinder extends Binder {
		public GlinkTcpService getService() {
			return GlinkTcpService.this;
		}
	}

	/**
	 * Binder interface handed out by onBind. Each call either forwards to an HttpUtl request or
	 * drives the TCP connection and the shared login state.
	 */
	public class ServiceImpl extends IGlinkTcpFacade.Stub {

		public void sendMsg(GDevice gDevice, MessageEntity msg, SendPipeListener listener) throws RemoteException {
			// Stamped with the current token, which is still "0" until mHandler's case 3 replaces
			// it.
			msg.setMsgType(BaseServiceData.DATA_TYPE_SEND);
			msg.setAuthtoken(httpAuthtoken);
			sendHexOrTextData(gDevice, msg, listener);
		}

		@Override
		public void onUpdateDevice(String mac, String oldpwd, String newpwd, UpdatePwdDeviceListener updatelistener) throws RemoteException {
			new HttpUtl().updateDevicePwd(mac, oldpwd, newpwd, httpAuthtoken, updatelistener);

		}

		@Override
		public boolean isServiceConnected() throws RemoteException {
			return chatClient.isConnect();
		}

		@Override
		public void deviceRelationBind(String macA, String macB, boolean isBind, DeviceRelationBindListener listener)
				throws RemoteException {
			new HttpUtl().deviceRelationBind(macA, macB, isBind, listener);
		}

		public void closeTcp() throws RemoteException {
			chatClient.closeTcp();
		}

		@Override
		public void registerUser(String strUser, String strPwd, RegisterListener registerListener) throws RemoteException {
			// The credentials are stored before the HTTP call, so doConnect and the network
			// receiver can reuse them whatever the request returns.
			strLoginUser = strUser;
			strLoginPwd = strPwd;
			new HttpUtl().registerUserInfo(strUser, strPwd, registerListener);
		}

		@Override
		public void loginUser(String strUser, String strPwd, LoginListener loginListener) throws RemoteException {
			strLoginUser = strUser;
			strLoginPwd = strPwd;
			// mHandler is passed so that a case 3 message can replace strLoginUser and
			// httpAuthtoken.
			new HttpUtl().loginUserInfo(strUser, strPwd, loginListener, mHandler);
		}

		@Override
		public void getBindDeviceList(GetBindDeviceListListener getBindDeviceListener) throws RemoteException {
			new HttpUtl().getBindDeviceList(httpAuthtoken, getBindDeviceListener);
		}

		@Override
		public void unBindDevice(String deviceMac, UnBindDeviceListener unBindDeviceListener) throws RemoteException {
			new HttpUtl().unBindDevice(deviceMac, httpAuthtoken, unBindDeviceListener);
		}

		@Override
		public void connectDevice(List<GDevice> deviceList, QueryDeviceStateListener queryDeviceStatelistener) throws RemoteException {
			// Network state 1 queries devices through the local UDP scanner and state 2 through
			// HTTP; any other state leaves the listener uncalled.
			if (NetUtil.getNetworkState(GlinkTcpService.this) == 1) {
				ScanDeviceUDP.sharedInstance(GlinkTcpService.this).addDeviceBufferFromList(deviceList, queryDeviceStatelistener);
			} else if (NetUtil.getNetworkState(GlinkTcpService.this) == 2) {
				new HttpUtl().doQueryDeviceState(GlinkTcpService.this, deviceList, httpAuthtoken, queryDeviceStatelistener);
			}
		}

		@Override
		public void subDevice(String deviceMac, SubDeviceListener subDeviceListener) throws RemoteException {
			new HttpUtl().setSubDevice(deviceMac, httpAuthtoken, subDeviceListener);

		}

		@Override
		public void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener onQueryDeviceState) throws RemoteException {
			new HttpUtl().doQueryDeviceState(GlinkTcpService.this, deviceList, httpAuthtoken, onQueryDeviceState);
		}

		@Override
		public void startTcpConnect() throws RemoteException {
			// The flag must be set first, because doConnect checks it.
			isStartConnection = true;
			doConnect();

		}

		@Override
		public void stopTcpConnect() throws RemoteException {
			// Clearing the credentials and the flag first turns any reconnect or network callback
			// that still fires into a no-op. The heartbeat stops before the channel closes.
			strLoginUser = "";
			strLoginPwd = "";
			isStartConnection = false;
			StopHeartSend();
			chatClient.closeChannel();
			releaseNetReceiver();
		}

	}

	/**
	 * Internal selectors for sendHexOrTextMessage, not values sent on the wire.
	 */
	final int CON_SENT_TYPE_LOGIN = 111;
	final int CON_SENT_TYPE_HEART = 222;

	class runHeartSend implements Runnable {

		@Override
		public void run() {
			sendHexOrTextMessage(CON_SENT_TYPE_HEART);

			mHandler.postDelayed(this, timer * 1000);
		}
	}

	Timer timer_close = new Timer();

	/**
	 * A single fixed ID, so each new notification replaces the one still shown.
	 */
	private int Notification_ID_BASE = 110;

	private void showNotification(String sTitle, String sContext) {
		// 显示的内容
		pd = PendingIntent.getActivity(GlinkTcpService.this, 0, new Intent(GlinkTcpService.this, DeviceListActivity.class), 0);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(GlinkTcpService.this);
		// From API 26 a notification must belong to a channel, so the channel is created here
		// before the builder names it.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("glink_message", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("glink_message");
		}
		baseNF = builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(sTitle).setContentText(sContext).setContentIntent(pd).build();
		baseNF.tickerText = sContext;
		baseNF.defaults |= Notification.DEFAULT_SOUND; // 声音
		baseNF.defaults |= Notification.DEFAULT_VIBRATE; // 震动
		baseNF.defaults |= Notification.DEFAULT_LIGHTS;
		// Auto-cancel removes the notification when it is tapped, which opens DeviceListActivity.
		baseNF.flags |= Notification.FLAG_AUTO_CANCEL;// 点击判断是否关闭
		nm.notify(Notification_ID_BASE, baseNF);

	}

	/**
	 * The identifier in the login and heartbeat frames is the user name in hex, not a device IMEI.
	 */
	private String getIMEI() {
		// 将登录用户名转成16进制数
		return strTo16(strLoginUser);
	}

	// 字符串转16进制
	public static String strTo16(String s) {
		// Appends each char code in hex without padding: "ab" gives "6162". A char below 0x10
		// yields one digit, and one above 0xFF yields three or four.
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			int ch = s.charAt(i);
			String s4 = Integer.toHexString(ch);
			str = str + s4;
		}
		return str;
	}


	/**
	 * Registers the stored credentials. errorCode 1 is left alone. A failure whose reason is the
	 * user-already-exists text falls through to startAutoLogin, and any other failure is only
	 * logged.
	 */
	private void startAutoRegister() {
		new HttpUtl().registerUserInfo(strLoginUser, strLoginPwd, new RegisterListener() {

			@Override
			public IBinder asBinder() {
				return null;
			}

			@Override
			public void onRegisterUser(MessageEntity msg, int errorCode, String reason) throws RemoteException {
				if (errorCode != 1) {
					if (reason.equals("用户已存在")) {
						startAutoLogin();
					} else {
						Log.e("GlinkTcpService", "startAutoRegister,当前网络异常！");
					}
				}
			}
		});
	}

	private void startAutoLogin() {
		new HttpUtl().loginUserInfo(strLoginUser, strLoginPwd, new LoginListener() {
			@Override
			public IBinder asBinder() {
				return null;
			}

			@Override
			public void onLoginUser(MessageEntity msg, int errorCode, String reason) throws RemoteException {
				// Only errorCode 2 is handled: a user-does-not-exist reason leads back to
				// startAutoRegister, and other reasons are logged.
				if (errorCode == 2) {
					if (reason.equals("用户不存在")) {
						Log.e("GlinkTcpService", strLoginUser + "，startAutoLogin,用户不存在,重新注册！");
						startAutoRegister();
					}
					else {
						Log.e("GlinkTcpService", "startAutoLogin，HTTP登录接口，访问异常：" + reason);
					}
				}
			}
		}, mHandler);


	}

	/**
	 * Created with the service on the main thread, so toasts, notifications and heartbeat posts
	 * run there. what -1 shows a data-error toast, 2 builds a notification from a JSON message's
	 * result object, and 3 stores the user name and token from a Bundle.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case -1:
					Toast.makeText(GlinkTcpService.this, getResources().getString(R.string.shuju_yichang), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					JSONObject json = (JSONObject) msg.obj;
					Toast.makeText(GlinkTcpService.this, json.toString(), Toast.LENGTH_SHORT).show();
					JSONObject jsResult = json.optJSONObject("result");
					String msgId = jsResult.optString("msgid");
					String title = jsResult.optString("title");
					String desc = jsResult.optString("desc");
					json.optJSONObject("mymsg");
					showNotification(title, "消息ID:" + msgId + "消息内容：" + desc);
					break;
				case 3:

					Bundle bundle = (Bundle) msg.obj;
					String strUser = bundle.getString("userName");
					String strToken = bundle.getString("strToken");
					strLoginUser = strUser;
					httpAuthtoken = strToken;

					break;
				default:
					break;
			}
		}
	};

	/**
	 * Frames tagged with a device MAC carry device data and are broadcast through getHexBinString.
	 * Frames tagged "MQW" are the service's own protocol frames.
	 */
	private void respondData(byte[] payload, String toMacAdress) {
		if (!toMacAdress.equalsIgnoreCase("MQW")) {

			String received = BaseVolume.getHexBinString(payload);
			Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
			intent.putExtra("DATA_CONTENT_RECEIVER", received);
			intent.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
			sendBroadcast(intent);
		} else {
			// The frame is analysed first, then broadcast as hex; heartbeat replies (type 02) are
			// broadcast only while isHeartShow is set.
			dataAnalysis(payload);
			// 处理心跳包
			if (payload[7] != 0x02) {
				String received = BaseVolume.bytesToHexString(payload);
				Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
				intent.putExtra("DATA_CONTENT_RECEIVER", received);
				intent.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
				sendBroadcast(intent);
			} else if (isHeartShow) {
				String received = BaseVolume.bytesToHexString(payload);
				Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
				intent.putExtra("DATA_CONTENT_RECEIVER", received);
				intent.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
				sendBroadcast(intent);
			}

		}
	}

	@SuppressLint("DefaultLocale")
	public void onMessageReceived(MessageEvent e) {

		ChannelBuffer acceptBuff = (ChannelBuffer) e.getMessage();
		byte[] receivedBytes = new byte[acceptBuff.readableBytes()];
		acceptBuff.readBytes(receivedBytes);
		String received = BaseVolume.bytesToHexString(receivedBytes);
		// Remembers the remote address of the channel that delivered this data.
		desIpAddress = e.getChannel().getRemoteAddress();
		// 逐字节拼接，读出帧头后的长度字段，凑满一帧再解析；帧头前的字节丢弃，
		// 长度字段不大于已收到的字节时整帧丢弃
		for (int i = 0; i < received.length() / 2; i++) {
			// Once at least ten bytes (20 hex chars) are held, chars 16-19, which are bytes 8-9,
			// give the frame size. Example: 001a means 26 bytes, so the frame is complete at 52
			// chars. The exact equality test below catches that point because the buffer grows two
			// chars per byte.
			oldData += received.substring(i * 2, (i + 1) * 2);
			while (oldData.indexOf(BaseServiceData.DATA_HEAD) != 0 && !BaseServiceData.DATA_HEAD.startsWith(oldData)) {
				oldData = oldData.substring(2);
			}
			if (oldData.indexOf(BaseServiceData.DATA_HEAD) == 0) {
				if (oldData.length() > 18) {
					if (frameLength == -2) {
						frameLength = Integer.parseInt(oldData.substring(16, 20), 16);
						if (frameLength * 2 <= oldData.length()) {
							frameLength = -2;
							oldData = "";
						}
					} else {
						if (oldData.length() == frameLength * 2) {
							oldData = oldData.substring(oldData.indexOf(BaseServiceData.DATA_HEAD));
							byte[] tempBytes = BaseVolume.hexStringToBytes(oldData);

							// Type 04 carries device data, with bytes 12-17 as the MAC. subBytes
							// gets offset 18 and frameLength - 19: for a 26-byte frame that is 7,
							// one less than the 8 bytes after the MAC.
							if (tempBytes[7] == 0x04) {
								if (tempBytes.length < 19) {
									frameLength = -2;
									oldData = "";
									continue;
								}
								byte[] byteMac = new byte[] { tempBytes[12], tempBytes[13], tempBytes[14], tempBytes[15], tempBytes[16], tempBytes[17] };
								String mac = BaseVolume.bytesToHexString(byteMac);
								mac = mac.toUpperCase();
								byte[] byteData = BaseVolume.subBytes(tempBytes, 18, frameLength - 18 - 1);
								respondData(byteData, mac);
							} else {
								respondData(tempBytes, "MQW");
							}
							// Resets for the next frame; bytes later in the same read start again
							// from an empty buffer.
							frameLength = -2;
							oldData = "";

						}
					}
				}
			}
		}
	}

	@Override
	public void channelConnected() {
		Log.e("GlinkTcpService", "连接创建成功！");
		IS_CONNECTION = true;
		// Login is the first thing sent on every new connection; the login reply is what starts
		// the heartbeat.
		sendHexOrTextMessage(CON_SENT_TYPE_LOGIN);

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		Log.e("GlinkTcpService", "连接关闭！code：-1reason：" + e.toString());
		// The heartbeat stops before the channel closes, and listeners get a closed broadcast with
		// code -1. runDoConnect retries after three seconds, but it reconnects only if a network
		// is available and doConnect's conditions still hold.
		StopHeartSend();
		isHeart = false;
		ctx.getChannel().close();
		Intent intent = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
		intent.putExtra("DATA_ERROR_CODE", -1);
		intent.putExtra("DATA_ERROR_REASON", e.toString());
		sendBroadcast(intent);
		mHandler.postDelayed(runDoConnect, 3000);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {

		Log.e("channelDisconnected", "异常断开：：：" + e.toString());
	}

	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {

	}

	private final int ReConnection = 111;

	/**
	 * myNetReceiver removes this callback when the network returns, so the HTTP register and login
	 * path replaces a pending retry.
	 */
	Runnable runDoConnect = new Runnable() {
		@Override
		public void run() {
			if (checkNetWork(GlinkTcpService.this)) {
				doConnect();
			}
		}
	};

	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// With a network available and stored credentials, a pending reconnect is cancelled
			// and the HTTP register and login cycle runs. Without a network, IS_CONNECTION is
			// cleared and a closed broadcast with code -1 goes out.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					Log.e("网络监测", "当前网络已经连接，重新建立连接");
					if (!strLoginUser.equals("") && !strLoginPwd.equals("")) {
						mHandler.removeCallbacks(runDoConnect);
						startAutoRegister();
					}
				} else {
					IS_CONNECTION = false;
					Intent intent1 = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
					intent1.putExtra("DATA_ERROR_CODE", -1);
					intent1.putExtra("DATA_ERROR_REASON", "No Network！");
					sendBroadcast(intent1);
				}

			}

		}
	};

	/**
	 * 检查网络是否连接
	 *
	 * @return boolean
	 */
	public static boolean checkNetWork(Context context) {
		// Returns false when there is no active network; otherwise returns whether that network
		// reports itself available.
		boolean flag = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo() != null)
			flag = connectivityManager.getActiveNetworkInfo().isAvailable();
		return flag;
	}
}
