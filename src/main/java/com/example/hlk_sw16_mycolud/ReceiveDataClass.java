/*
 * Runs on its own thread, reading fixed 20-byte frames from a socket and dispatching each one by
 * its command byte. Most frames are rebroadcast through the stored Context as an Intent carrying
 * the raw bytes under "data". The device-time frame is instead formatted into a string and passed
 * through the handler to ControlDeviceActivity. The context and socket are static, so each new
 * instance replaces them for every instance. The handler also serves other message codes that
 * update JFrameClass widgets, show toasts or refresh the timer list through Update. Stop, the end
 * of the stream or a read error ends the read loop.
 */
package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.List;

public class ReceiveDataClass implements Runnable {
	private static Context context = null;
	public static Socket socket = null;
	public static InputStream in = null;
	/**
	 * One array is reused for every read, so each frame overwrites the last, and this same array
	 * is what gets attached to the broadcast Intents.
	 */
	byte[] buffer = new byte[20];
	/**
	 * Bytes of the current frame read so far, or -1 once the stream has ended.
	 */
	private int bytesRead = 0;
	private volatile boolean flag = true; // 控制循环，停止线程
	private ControlDeviceActivity controlDeviceActivity = null; // 用来参考控制开关灯状态
	private final static boolean open = true;
	private final static boolean close = false;
	/**
	 * Context and socket go into static fields shared with every other instance; control is only
	 * used by handler cases 1 and 2.
	 */
	public ReceiveDataClass(Context context, Socket socket,	ControlDeviceActivity control) {
		super();
		ReceiveDataClass.context = context;
		ReceiveDataClass.socket = socket;
		this.controlDeviceActivity = control;
	}

	@Override
	public void run() {
		System.out.println("接收数据线程开启");
		try {
			in = socket.getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (flag) {
			try {
				// A frame split across reads is completed before it is parsed; -1, the end of the
				// stream, ends the loop.
				bytesRead = in.read(buffer);
				while (bytesRead > 0 && bytesRead < 20) {
					int more = in.read(buffer, bytesRead, 20 - bytesRead);
					bytesRead = more < 0 ? -1 : bytesRead + more;
				}
				if (bytesRead == 20) {
					// 帧头0xCC，帧尾0xDD，buffer[1]为命令字
					if (buffer[0] == (byte) 0xCC && buffer[19] == (byte) 0xDD) {
						if (buffer[1] == 0x0C) {
							Intent intent = new Intent("UPDATE_BUTTON_STATE")
									.putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x1F) {
							// Bytes 2 to 8 are joined as signed decimals, e.g. 24,5,6,13,7,9,3
							// gives "24/5/6-13:7:9-3".
							String time = buffer[2] + "/" + buffer[3] + "/" + buffer[4]
									+ "-" + buffer[5] + ":" + buffer[6] + ":"
									+ buffer[7] + "-" + buffer[8];
							// Code 2 is handled by handleMessage case 2, which passes the string
							// to updateDeviceTime on the handler's thread instead of this reading
							// thread.
							Message mes = new Message();
							mes.what = 2;
							mes.obj = time;
							handler.sendMessage(mes);
						} else if (buffer[1] == 0x0E){
							Intent intent = new Intent("REQUEST_DATA_BY_TIME_CHECK").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x1B) {
							Intent intent = new Intent("REQUEST_DATA_BY_MODE").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x14){
							Intent intent = new Intent("REQUEST_DATA_BY_DIAN_VALUE").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if(buffer[1] == 0x27){
							Intent intent = new Intent("REQUEST_DATA_BY_SET_MODE").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x2C){
							Intent intent = new Intent("REQUEST_DATA_BY_SET_MODE_DIAN").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x2E){
							// The boolean "action" extra is the only thing that tells an
							// open-timer frame (true) from a close-timer frame (false, command
							// 0x2F).
							Intent intent = new Intent("REQUEST_DATA_BY_TIMER_OPEN").putExtra("data", buffer).putExtra("action", open);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x2F){
							Intent intent = new Intent("REQUEST_DATA_BY_TIMER_CLOSE").putExtra("data", buffer).putExtra("action", close);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x29 || buffer[1] == 0x2B){
							Intent intent = new Intent("REQUEST_DATA_BY_TIMER_UPDATE").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x22 || buffer[1] == 0x24) { 
							Intent intent = new Intent("REQUEST_DATA_BY_ADD_TIME_SUCCESS").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} else if (buffer[1] == 0x25) { 
							Intent intent = new Intent("REQUEST_DATA_BY_ADD_TIME_ERROR").putExtra("data", buffer);
							context.sendBroadcast(intent);
						} 
					}
				} else if (bytesRead == -1) {
					flag = false;
				} else {
					try {
						// The whole 20-byte buffer is decoded, so any bytes past bytesRead are left
						// over from an earlier read.
						System.out.println(new String(buffer, "GB2312"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A socket that was reset or closed can't be read again, so the loop ends.
				flag = false;
			}
			try {
				// Pause of 100 ms between reads; Stop is only noticed when the loop comes back to
				// its condition, after any blocking read has returned.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Bound to the looper of the thread that constructs this object, so widget updates run there
	 * rather than on the reading thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) // 处理子线程发送过来的分派任务
		{
			switch (msg.what) {
			case 1:
				byte[] states = (byte[]) msg.obj;
				// Bytes 2 to 17 hold one state per channel 0 to 15: 1 means open, 2 means closed,
				// and any other value leaves that button as it is; e.g. states[5]==1 turns
				// channel 3 on.
				for (int i = 0; i < 16; i++) {
					if (states[i + 2] == 1) {
						controlDeviceActivity.updateButtonState(i, open);
					} else if (states[i + 2] == 2) {
						controlDeviceActivity.updateButtonState(i, close);
					}
				}
				break;
			case 2:
				String time = (String) msg.obj;
				controlDeviceActivity.updateDeviceTime(time);
				break;
			case 3:
				byte[] updateShow = (byte[])msg.obj;
				// Shows the byte at index lastPressButton+2, which is that button's slot in the
				// frame layout used by case 1.
				JFrameClass.Tmiao.setText(String.valueOf( updateShow[ButtonClass.getLastPressButton() + 2]));
				break;
			// Cases 4 and 5 mirror each other: case 4 checks rb1 and enables only the
			// Ldiandong/Lmiao/Tmiao group, while case 5 checks rb2 and enables the hour, minute,
			// on/off, weekday and add/delete controls instead.
			case 4:
				JFrameClass.rb1.setChecked(true);
				JFrameClass.rb2.setChecked(false);
				JFrameClass.Ldiandong.setEnabled(true);
				JFrameClass.Lmiao.setEnabled(true);
				JFrameClass.Tmiao.setEnabled(true);
				JFrameClass.Lshi.setEnabled(false);
				JFrameClass.Lfen.setEnabled(false);
				JFrameClass.Cshi.setEnabled(false);
				JFrameClass.Cfen.setEnabled(false);
				JFrameClass.CkaiOrguan.setEnabled(false);
				JFrameClass.Yi.setEnabled(false);
				JFrameClass.Er.setEnabled(false);
				JFrameClass.San.setEnabled(false);
				JFrameClass.Si.setEnabled(false);
				JFrameClass.Wu.setEnabled(false);
				JFrameClass.Liu.setEnabled(false);
				JFrameClass.Ri.setEnabled(false);
				JFrameClass.Bzengjia.setEnabled(false);
				JFrameClass.Bshanchu.setEnabled(false);
				break;
			case 5:
				JFrameClass.rb1.setChecked(false);
				JFrameClass.rb2.setChecked(true);
				JFrameClass.Ldiandong.setEnabled(false);
				JFrameClass.Lmiao.setEnabled(false);
				JFrameClass.Tmiao.setEnabled(false);
				JFrameClass.Lshi.setEnabled(true);
				JFrameClass.Lfen.setEnabled(true);
				JFrameClass.Cshi.setEnabled(true);
				JFrameClass.Cfen.setEnabled(true);
				JFrameClass.CkaiOrguan.setEnabled(true);
				JFrameClass.Yi.setEnabled(true);
				JFrameClass.Er.setEnabled(true);
				JFrameClass.San.setEnabled(true);
				JFrameClass.Si.setEnabled(true);
				JFrameClass.Wu.setEnabled(true);
				JFrameClass.Liu.setEnabled(true);
				JFrameClass.Ri.setEnabled(true);
				JFrameClass.Bzengjia.setEnabled(true);
				JFrameClass.Bshanchu.setEnabled(true);
				break;
			case 6:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 7:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 8:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
				
				Update(); //更新显示(时段设置和时间定时-定时设置后自动更新)
				break;
			case 9:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 10:
				Update(); //收到后自动更新时间段显示界面
				break;
			case 11:
				Update(); //更新显示(时段设置和时间定时-删除后自动更新)
				break;
			case 12:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
				
				Update(); //更新显示(时段设置和时间定时-定时设置后自动更新)
				break;
			case 13:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Only clears the loop flag; the socket and stream are left open for the caller to close.
	 */
	public void Stop() {
		flag = false;
	}
	
	public void Update() {
		
		// Index comes from ButtonClass.getLastPressButton and must be in range for JFrameClass.bc;
		// that entry builds the time list, which is then handed to JFrameClass.updateList.
		List<String> templist = JFrameClass.bc[ButtonClass.getLastPressButton()].UpdateTimeShow();
		
		JFrameClass.updateList(templist);
		
		
	}
}
