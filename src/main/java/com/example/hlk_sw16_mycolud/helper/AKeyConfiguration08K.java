/*
 * Sends Wi-Fi station settings to a device as a block of AT-style command lines over UDP to port
 * 988 of the current Wi-Fi gateway, and reports progress and replies through a caller-supplied
 * Handler. setHandler must be called before startConfiguration, which builds the text with
 * createData and posts runnableTimeSend; that runnable re-posts itself every two seconds, starting
 * a new sending thread each time, and after five sends posts message 0x29a instead. Each sending
 * thread listens on the shared udpSocket, forwarding every reply as message 0xde and also sending
 * 666 when a reply contains "at+RApply=1". stopSend cancels the timer and closes the socket.
 */
package com.example.hlk_sw16_mycolud.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 
 * @类的作用：一键配置的设置
 *
 */
public class AKeyConfiguration08K {
	Handler handler;
	String strip = "";
	String str = "";
	String ssid = "";
	String strparam = "";
	String password = "";
	/**
	 * Created by the first sending thread and reused by later ones, so several threads can be
	 * waiting on it at once.
	 */
	private DatagramSocket udpSocket; 
	WifiManager wifiManager;
	int ip = 0;
	
	private Context context;
	private static DhcpInfo dhcpInfo = null;

	/**
	 * 每2秒去发送一次一键配置的内容，共发送5次
	 */
	Runnable runnableTimeSend = new Runnable() {

		@Override
		public void run() {
			// createData resets sendCount to 0, so runs see 0 to 4 and send five times; the sixth
			// run, two seconds after the last send, posts 0x29a and does not re-post, ending the
			// chain.
			if (sendCount == 5) {
				Message msg = new Message();
				msg.what = 0x29a;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				// Before each send the handler gets message 0x6f carrying the full command text.
				msg.what = 0x6f;
				msg.obj = sendData;
				handler.sendMessage(msg);
				sendCount++;
				sendData();
				// The timer runs on the handler's thread while the network work runs on a fresh
				// thread each time.
				handler.postDelayed(runnableTimeSend, 2 * 1000);
			}
		}
	};

	private int sendCount = 0;
	String sendData = "";
	
	/**
	 * 构造函数
	 * @param ssid wifi的ssid
	 * @param password wifi的密码
	 * @param wifiManager 广播需要用到的wifiManager对象
	 * @param con 广播需要用到context对象
	 */
	public AKeyConfiguration08K(String ssid, String password,
			WifiManager wifiManager,Context con) {
		this.ssid = ssid;
		this.password = password;
		this.wifiManager = wifiManager;
		context = con;
		
		sendData = "";
	}
	
	/**
	 * 构造函数
	 * @param ssid wifi的ssid
	 * @param password wifi的密码
	 * @param wifiManager 广播需要用到的wifiManager对象
	 */
	public AKeyConfiguration08K(String ssid, String password,
			WifiManager wifiManager) {
		this.ssid = ssid;
		this.password = password;
		this.wifiManager = wifiManager;
		
		sendData = "";
	}

	/**
	 * 设置Handler
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 发送数据
	 */
	private void sendData() {	
		Log.e("AKeyConfiguration", "发送AT命令");
		new Thread(new Runnable() {
			public void run() {
				// The target is the DHCP gateway address, held below in a variable called
				// broadcastAddr.
				String udpIP = getWifiRouteIPAddress(context);
				try {
					if (udpSocket == null) {
						udpSocket = new DatagramSocket();
					}
					InetAddress broadcastAddr = InetAddress.getByName(udpIP);

					// Encoded as UTF-8, so SSIDs or passwords with non-ASCII characters go out as
					// their UTF-8 bytes.
					byte[] data = sendData.getBytes("utf8");

					DatagramPacket dataPacket = new DatagramPacket(data,
							data.length, broadcastAddr, 988);
					udpSocket.send(dataPacket);
					// Loops until receive throws: 20 seconds without a packet raises
					// SocketTimeoutException, an IOException, which ends the thread, as does
					// closing the socket from stopSend.
					while (true) {
						byte[] dataReceive = new byte[256];
						DatagramPacket packetReceive = new DatagramPacket(
								dataReceive, dataReceive.length);
						udpSocket.setSoTimeout(20000);
						udpSocket.receive(packetReceive);
						
						
						// Only the received length is decoded, using the platform default charset;
						// replies longer than the 256-byte buffer are cut off.
						String udpresult = new String(packetReceive.getData(),
								packetReceive.getOffset(),packetReceive.getLength());
						String sendID = packetReceive.getAddress().getHostAddress();
						Log.e("AKeyConfiguration", "返回数据：\n" + udpresult);
						
						Message msg = new Message();
						msg.what = 0xde;
						msg.obj = udpresult;
						handler.sendMessage(msg);
						if(udpresult.indexOf("at+RApply=1")>=0){
							handler.sendEmptyMessage(666);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 开始配置
	 */
	public void startConfiguration() {
		// Cleared here so every start rebuilds the text from the current ssid and password.
		sendData = "";
		createData();
		handler.post(runnableTimeSend);
	}

	/**
	 * 创建数据：拼接设置STA模式、DHCP、SSID、密码并保存生效的AT命令
	 */
	private void createData() {
            // Sets network mode, DHCP server off and DHCP client on, then SSID, encryption type
            // and password, then save and apply; each command ends in CRLF, which is why user text
            // passes through stripLineBreaks.
            this.sendData = "hlkATat+Netmode=2\r\n";
            this.sendData += "hlkATat+Dhcpd=0 \r\n";
            this.sendData += "hlkATat+Dhcpc=1 \r\n";
            this.sendData += "hlkATat+STASsid=" + stripLineBreaks(this.ssid) + "\r\n";
            // An empty password selects encryption type 0 and any other selects 6; password must
            // be non-null or length() throws.
            if (password.length() == 0) {
                this.sendData += "hlkATat+STAEncType=" + 0
                        + "\r\n";
            } else {
                this.sendData += "hlkATat+STAEncType=" + 6
                        + "\r\n";
            }
            this.sendData += "hlkATat+STAPasswd=" + stripLineBreaks(password) + "\r\n";
            this.sendData += "hlkATat+Save=1 \r\n";
            this.sendData += "hlkATat+Apply=1 \r\n";

            // Restarts the count that runnableTimeSend checks against five.
            sendCount = 0;
	}

	/**
	 * Removes every CR and LF, so "my\r\nnet" becomes "mynet" and cannot split into extra command
	 * lines; null passes through as null.
	 */
	private static String stripLineBreaks(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\r", "").replace("\n", "");
	}

	public void stopSend() {
		// Only the pending timer post is removed; a sending thread already running ends when its
		// receive fails on the closed socket or times out.
		handler.removeCallbacks(runnableTimeSend);
		// 关闭UDP，等待回复的线程随之结束
		if (udpSocket != null) {
			udpSocket.close();
		}
	}

	/**
	 * 获取wifi 路由的IP地址；没有context时(三个参数的构造函数)用构造时传入的wifiManager
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	private String getWifiRouteIPAddress(Context context) {
		// With no context, as after the three-argument constructor, the WifiManager passed at
		// construction is used.
		WifiManager wifi_service = context == null ? wifiManager : (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpinfo = wifi_service.getDhcpInfo();
		String routeIp = Formatter.formatIpAddress(dhcpinfo.gateway);
		
		Log.e("getWifiRouteIPAddress", "wifi route ip："+ routeIp);
		return routeIp;
	}

	/**
	 * 获取手机的IP地址
	 * @param context
	 * @return
	 */
	private String getSelfIP(Context context) {
		WifiManager wifiService = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiService.getConnectionInfo();
		int wifiAd = wifiinfo.getIpAddress();
		// An address of 0 means the phone has no Wi-Fi IP, so null is returned.
		if (wifiAd == 0) {
			return null;
		} else {
			return intToIp(wifiAd);
		}
	}

	private String intToIp(int value) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(value & 0xff).append(".");
		sBuilder.append(value >> 8 & 0xff).append(".");
		sBuilder.append(value >> 16 & 0xff).append(".");
		sBuilder.append(value >> 24 & 0xff);
		return sBuilder.toString();
	}

	/**
	 * 广播数据发送的线程
	 * 
	 */
	public class SendPost extends Thread {
		private String url = "";
		private byte[] byteCommand;

		public SendPost(String url, byte[] byteCommand) {
			this.url = url;
			this.byteCommand = byteCommand;
		}

		@Override
		public void run() {
			try {
				Socket socket = new Socket(url, 80);
				InputStream in = null;
				in = new ByteArrayInputStream(byteCommand);
				OutputStream out = socket.getOutputStream();
				byte[] buffer = new byte[80];
				int temp = 0;
				while ((temp = in.read(buffer)) != -1) {
					out.write(buffer, 0, temp);
				}
				out.flush();
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
