/*
 * Finds devices on the local Wi-Fi network by sending "hlk2" over UDP to port 988 of the subnet
 * broadcast address and reading the replies. startFindCommand does this on a new thread, taking
 * the broadcast address from DHCP data and, if that yields all ones, from the phone's own IP with
 * its last octet set to 255. It listens until five seconds pass without a reply, posting each
 * reply that yields a MAC to the handler as message -123654 with a Bundle of MAC and sender IP.
 * M30Brocast is a separate blocking call that sends one command and logs one reply.
 */
package com.example.hlk_sw16_mycolud.helper;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * 
 * 类的作用：获取设备的mac与ip地址
 *
 */
public class FindDeviceMacIp08K {
	private DatagramSocket udpSocket;
	private static final int MAX_DATA_PACKET_LENGTH = 40;
	private byte buffer[] = new byte[MAX_DATA_PACKET_LENGTH];
	private final int DEFAULT_PORT = 988;
	
	private Context con;
	
	
	
	/**
	 * 使用udp广播获取设备信息
	 */
	public void startFindCommand(final Context context,final Handler handler){
		// Stored before the thread starts because getBroadcastIpFromDhcp reads the field instead
		// of taking a parameter.
		this.con = context;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String udpIP = getBroadcastIpFromDhcp();
				
				// The all-ones result comes from getBroadcastIpFromDhcp when DHCP gives netmask 0, so
				// the phone IP is used instead.
				if(udpIP.equals("255.255.255.255")){
					Log.e("FindDeviceIP", "获取的IP是255.255.255.255，开始通过另一种方式计算IP！");
					udpIP = getBroadcastIpFromPhoneIp(context);
				}
				
				Log.e("FindDeviceIP", "UDP的IP："+udpIP);
				// udpIP is null only when the fallback finds no phone IP; then nothing is sent.
				if(udpIP != null){
					try {
						// Created on the first search and reused by later ones.
						if (udpSocket == null) {
							udpSocket = new DatagramSocket();
						}
						InetAddress broadcastAddr = InetAddress.getByName(udpIP);
						String order = "hlk2";
						byte[] data = order.getBytes("utf8");
						DatagramPacket dataPacket = new DatagramPacket(data,
								data.length, broadcastAddr, DEFAULT_PORT);
						udpSocket.send(dataPacket);
						Log.e("FindDeviceIP", "发送UDP："+order);
						
						
						// Ends when receive times out after five seconds of silence, through the
						// IOException catch.
						while (true) {
							byte[] dataReceive = new byte[1024];
							DatagramPacket packetReceive = new DatagramPacket(
									dataReceive, dataReceive.length);
							udpSocket.setSoTimeout(5000);
							udpSocket.receive(packetReceive);
							
							String udpresult = new String(packetReceive.getData(),
									packetReceive.getOffset(),packetReceive.getLength());
							String ip = packetReceive.getAddress().getHostAddress();
							
							Log.e("FindDeviceIP", "返回数据："+udpresult+"+"+ip);							
							//获得mac地址
							String deviceMac = getMac(udpresult);
							
							
							
							// Replies that do not start with the expected prefix give an empty MAC
							// and are skipped.
							if(!deviceMac.equals("")){
								Bundle bundle = new Bundle();
								// Receivers must read these keys with exactly this spelling.
								bundle.putString("DEVIEC_MAC", deviceMac);
								bundle.putString("DEVIEC_IP", ip);
								Message msg = new Message();
								msg.what = -123654;
								msg.obj = bundle;
								handler.sendMessage(msg);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * 获取设备mac地址：取最后一对括号内第一个逗号前的内容并去掉冒号
	 * @param data
	 * @return
	 */
	private String getMac(String data) {
		// Example: "HLK-RM08K_GC(AA:BB:CC:DD:EE:FF,x)" gives "AA:BB:CC:DD:EE:FF,x" between the
		// last brackets, "AA:BB:CC:DD:EE:FF" before the comma, then "AABBCCDDEEFF"; other prefixes
		// return "".
		String mac = "";
		if(data.startsWith("HLK-RM08K_GC")){
			mac = data.substring(data.lastIndexOf("(") + 1, data.lastIndexOf(")"));
			mac = mac.substring(0, mac.indexOf(","));
			mac = mac.replace(":", "");
		}
		return mac;		
	}
	
	/**
	 * 通过广播发送指令并读取一次回应
	 * param
	 * String addr //广播地址
	 */	
	public void M30Brocast(String addr,String command){	  
        byte DataReceive[] = new byte[512];  
        DatagramPacket pack = new DatagramPacket(DataReceive,DataReceive.length);
		try 
		{  		
			MulticastSocket ms = new MulticastSocket(); 
			//初始化InetAddress IP地址
			InetAddress address = InetAddress.getByName(addr);  				      
             byte []out= command.getBytes();  
            //send()方法发送数据  
            DatagramPacket dataPacket = new DatagramPacket(out, out.length, address, DEFAULT_PORT);  
            ms.send(dataPacket);
            // Waits at most 500 ms for a single reply; a timeout ends the method through the
            // catch.
            ms.setSoTimeout(500);
            ms.receive(pack);
            String udpresult = new String(pack.getData(),
					pack.getOffset(),pack.getLength()); 
            Log.e("M30Brocast", "M30Brocast ,udpresult："+udpresult);
            
            ms.close(); 
		}
		catch (IOException e) 
		{  
			e.printStackTrace();  
		} 
	}
	
	/**
	 * 获取在wifi路由局域网内的搜索IP
	 * @return
	 */
	private String getBroadcastIpFromDhcp()
    {
		WifiManager wifiManager = (WifiManager) con
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo(); 
        int netmask = dhcpInfo.netmask;
        int ipAddress = dhcpInfo.ipAddress;
        int broadcast = (ipAddress & netmask) | (~netmask);  

		return intToIp(broadcast);
    }
	

	
    private String intToIp(int value) {  
        StringBuilder sBuilder = new StringBuilder();  
          
        // Same low-byte-first order as the DHCP and WifiInfo integers.
        sBuilder.append(value&0xff).append(".");  
        sBuilder.append((value>>8) & 0xff).append(".");  
        sBuilder.append((value>>16) & 0xff).append(".");  
        sBuilder.append((value>>24) & 0xff);  
  
        return sBuilder.toString();  
    }

	/**
	 * 把手机IP的最后一段换成255，作为广播地址
	 */
	private String getBroadcastIpFromPhoneIp(Context context) {
		String ip = getPhoneIp(context);
		if (ip != null) {
			String udpServiceIP = "";
			if (ip != null) {
				String[] strarray = ip.split("\\.");
				for (int i = 0; i < strarray.length - 1; i++) {
					udpServiceIP += strarray[i] + ".";
				}
				udpServiceIP += "255";
			}
			ip = udpServiceIP;
		}
		return ip;
	}
	
    /**
     * 获取手机的IP地址
     * @param context
     * @return
     */
    private String getPhoneIp(Context context) {
        WifiManager wifiService = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiService.getConnectionInfo();
        int wifiAd = wifiinfo.getIpAddress();
        // 0 means no Wi-Fi address; null then reaches startFindCommand, which sends nothing.
        if (wifiAd == 0) {
            return null;
        } else {
            return intToIp(wifiAd);
        }
    }
}
