/*
 * Wraps the cloud server's JSON endpoints. Each public method builds a request body with put, then
 * hands the path, the body and a Reply to post, which sends the request on a new thread through
 * request and posts the outcome back to the main looper. Each Reply turns the parsed answer, or
 * null plus an error text, into the listener's or handler's codes, so every callback runs on the
 * main thread. Calls share no state beyond mainHandler, and nothing orders or cancels requests, so
 * two calls may answer in either order.
 */
package com.example.hlk_sw16_mycolud.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.example.hlk_sw16_mycolud.interFace.DeviceRelationBindListener;
import com.example.hlk_sw16_mycolud.interFace.GDevice;
import com.example.hlk_sw16_mycolud.interFace.GetBindDeviceListListener;
import com.example.hlk_sw16_mycolud.interFace.LoginListener;
import com.example.hlk_sw16_mycolud.interFace.MessageEntity;
import com.example.hlk_sw16_mycolud.interFace.QueryDeviceStateListener;
import com.example.hlk_sw16_mycolud.interFace.RegisterListener;
import com.example.hlk_sw16_mycolud.interFace.SubDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UnBindDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UpdatePwdDeviceListener;
import com.example.hlk_sw16_mycolud.service.BaseServiceData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 云端HTTP接口：每个请求在子线程中以JSON POST到 http://DEVICE_IP:HTTP_PORT，结果回到主线程
 */
public class HttpUtl {
	/**
	 * 云端HTTP端口（帧服务器在BaseServiceData.DEVICE_PORT）
	 */
	public static final int HTTP_PORT = 8088;

	/**
	 * This is the prefix of the error text passed to Reply when a request throws, and the
	 * exception message is appended after it.
	 */
	private static final String NETWORK_ERROR = "网络异常";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** 主线程上的回调：json为服务器应答，请求失败时为null */
	private interface Reply {
		/**
		 * json is non-null only after a 200 answer with a valid body, and error is non-null only
		 * after an exception, so exactly one of the two is set.
		 */
		void onReply(JSONObject json, String error) throws RemoteException;
	}

	/**
	 * 注册：code 1 成功，否则reason为服务器说明（"用户已存在"）；请求失败时code -2
	 */
	public void registerUserInfo(final String user, String pwd, final RegisterListener listener) {
		JSONObject body = new JSONObject();
		put(body, "user", user);
		put(body, "pwd", pwd);
		post("/user/register", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				if (json == null) {
					listener.onRegisterUser(null, BaseServiceData.CALL_BACK_NETWORK_ERROR, error);
				} else {
					// The raw answer text becomes the message content, with the user name in the
					// target slot. optInt and optString give 0 and an empty string when the fields
					// are missing.
					listener.onRegisterUser(new MessageEntity(json.toString(), "", user), json.optInt("code"), json.optString("msg"));
				}
			}
		});
	}

	/**
	 * 登录：成功时先以消息3把用户名与token交给handler，再回调code 1；失败（含请求失败）回调code 2
	 */
	public void loginUserInfo(final String user, String pwd, final LoginListener listener, final Handler handler) {
		JSONObject body = new JSONObject();
		put(body, "user", user);
		put(body, "pwd", pwd);
		post("/user/login", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				if (json == null) {
					listener.onLoginUser(null, 2, error);
				} else if (json.optInt("code") == 1) {
					// The handler message is only queued here. If the handler runs on the main
					// thread, it sees the user name and token only after onLoginUser has returned.
					Bundle bundle = new Bundle();
					bundle.putString("userName", user);
					bundle.putString("strToken", json.optString("token"));
					handler.obtainMessage(3, bundle).sendToTarget();
					listener.onLoginUser(new MessageEntity(json.toString(), "", user), 1, "");
				} else {
					// A server refusal and a failed request both report 2, and only the reason
					// text tells them apart.
					listener.onLoginUser(new MessageEntity(json.toString(), "", user), 2, json.optString("msg"));
				}
			}
		});
	}

	/**
	 * 当前用户订阅的设备列表：code 1 时result为设备数组（JSON）
	 */
	public void getBindDeviceList(String token, final GetBindDeviceListListener listener) {
		JSONObject body = new JSONObject();
		put(body, "token", token);
		post("/device/list", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				if (json == null) {
					listener.onGetBindDeviceList(BaseServiceData.CALL_BACK_NETWORK_ERROR, error);
				} else if (json.optInt("code") == 1) {
					// On success the list array is passed on as its JSON text for the listener to
					// parse.
					listener.onGetBindDeviceList(1, String.valueOf(json.optJSONArray("list")));
				} else {
					listener.onGetBindDeviceList(json.optInt("code"), json.optString("msg"));
				}
			}
		});
	}

	/**
	 * 取消订阅：ret 1 成功，否则服务器错误码，请求失败 -2
	 */
	public void unBindDevice(final String mac, String token, final UnBindDeviceListener listener) {
		JSONObject body = new JSONObject();
		put(body, "token", token);
		put(body, "mac", mac);
		post("/device/unbind", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				// The listener may be null, in which case the request is still sent and its answer
				// dropped.
				if (listener != null) {
					listener.onUnBindDevice(mac, json == null ? BaseServiceData.CALL_BACK_NETWORK_ERROR : json.optInt("code"));
				}
			}
		});
	}

	/**
	 * 订阅设备：status 1 成功；否则error为 -1 网络异常、119 无效的MAC或未绑定设备
	 */
	public void setSubDevice(final String mac, String token, final SubDeviceListener listener) {
		JSONObject body = new JSONObject();
		put(body, "token", token);
		put(body, "mac", mac);
		post("/device/subscribe", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				if (listener == null) {
					return;
				}
				if (json == null) {
					// A failed request becomes status 0 with the literal error -1 rather than
					// CALL_BACK_NETWORK_ERROR.
					listener.onSubDevice(mac, 0, -1);
				} else if (json.optInt("code") == 1) {
					listener.onSubDevice(mac, 1, 0);
				} else {
					listener.onSubDevice(mac, 0, json.optInt("code"));
				}
			}
		});
	}

	/**
	 * 查询设备状态（密码由云端校验）：code 1 时每个设备带状态 0..5；请求失败时code与各设备状态均为 -2
	 */
	public void doQueryDeviceState(Context context, final List<GDevice> list, String token, final QueryDeviceStateListener listener) {
		JSONObject body = new JSONObject();
		put(body, "token", token);
		JSONArray devices = new JSONArray();
		// Devices go into the array in list order, and the answer is matched back by index, so
		// that order is the only link between request and reply.
		for (GDevice gDevice : list) {
			JSONObject device = new JSONObject();
			put(device, "mac", gDevice.getMacAdress());
			put(device, "pwd", gDevice.getDevicePswd());
			devices.put(device);
		}
		put(body, "devices", devices);
		post("/device/state", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				int code = 1;
				JSONArray states = json == null ? null : json.optJSONArray("devices");
				// A failed request, a code other than 1, a missing devices array or a count
				// mismatch each marks the whole batch as failed. For example, three devices with
				// two states returned gives every device, and the listener, the error code.
				if (json == null || json.optInt("code") != 1 || states == null || states.length() != list.size()) {
					code = BaseServiceData.CALL_BACK_NETWORK_ERROR;
				}
				for (int i = 0; i < list.size(); i++) {
					// The GDevice objects passed in are changed in place, and the same list goes
					// to the listener.
					list.get(i).setDeviceStatus(code == 1 ? states.optJSONObject(i).optInt("status") : BaseServiceData.CALL_BACK_NETWORK_ERROR);
				}
				if (listener != null) {
					listener.onQueryDeviceState(list, code);
				}
			}
		});
	}

	/**
	 * 修改设备密码：code 1 成功，5 旧密码错，119 无效设备，请求失败 -2
	 */
	public void updateDevicePwd(final String mac, String oldpwd, String newpwd, String token, final UpdatePwdDeviceListener listener) {
		JSONObject body = new JSONObject();
		put(body, "token", token);
		put(body, "mac", mac);
		put(body, "oldpwd", oldpwd);
		put(body, "newpwd", newpwd);
		post("/device/password", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				if (json == null) {
					listener.onUpdatePwdDevice(mac, BaseServiceData.CALL_BACK_NETWORK_ERROR, error);
				} else {
					listener.onUpdatePwdDevice(mac, json.optInt("code"), json.optString("msg"));
				}
			}
		});
	}

	/**
	 * 设备之间的关联（isBind为false时解除）：code 1 成功，请求失败 -2
	 */
	public void deviceRelationBind(String macA, String macB, boolean isBind, final DeviceRelationBindListener listener) {
		JSONObject body = new JSONObject();
		put(body, "macA", macA);
		put(body, "macB", macB);
		// bind is sent as a JSON boolean: true to link and false to unlink.
		put(body, "bind", isBind);
		post("/device/relation", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) throws RemoteException {
				if (json == null) {
					listener.onDeviceRelationBind(BaseServiceData.CALL_BACK_NETWORK_ERROR, error);
				} else {
					listener.onDeviceRelationBind(json.optInt("code"), json.optString("msg"));
				}
			}
		});
	}

	/**
	 * 推送消息的内容：handler收到消息2（obj为应答JSON，result含msgid、title、desc），失败时消息-1
	 */
	public void getMessageInfo(String id, String token, final Handler handler) {
		JSONObject body = new JSONObject();
		put(body, "token", token);
		put(body, "id", id);
		post("/message/get", body, new Reply() {
			@Override
			public void onReply(JSONObject json, String error) {
				// Success needs code 1 and a result object. The whole answer, not just result,
				// goes to the handler as the message object.
				if (json != null && json.optInt("code") == 1 && json.optJSONObject("result") != null) {
					handler.obtainMessage(2, json).sendToTarget();
				} else {
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	private void post(final String path, final JSONObject body, final Reply reply) {
		// Each request gets a new thread; there is no pool or queue.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				String error = null;
				try {
					json = request(path, body);
				} catch (Exception e) {
					Log.e("HttpUtl", path + "，访问异常：" + e);
					// Any failure, including a non-200 status or a body that is not JSON, ends
					// here and is delivered with json as null.
					error = NETWORK_ERROR + "：" + e.getMessage();
				}
				final JSONObject result = json;
				final String reason = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							reply.onReply(result, reason);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	private static JSONObject request(String path, JSONObject body) throws Exception {
		// The host is read from BaseServiceData.DEVICE_IP on each call, so changing it affects
		// only later requests.
		URL url = new URL("http://" + BaseServiceData.DEVICE_IP + ":" + HTTP_PORT + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// Connecting may take up to 5 s, and each read may wait up to 10 s before a timeout
			// exception ends the request.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Only 200 counts. Any other status, even 201, is thrown as an IOException with the
			// code in its message.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			// Chunks are collected as bytes and decoded once at the end, so a UTF-8 character
			// split across two reads still decodes correctly.
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			return new JSONObject(buf.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * If JSONObject rejects a value, such as a non-finite double, the error is printed and the key
	 * is left out instead of failing the request.
	 */
	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
