/*
 * Shows the stored list of switch devices and drives connecting to each one. Rows come from
 * DeviceInfoDao and live in the shared list field, which clicks, LAN search results, QR scans,
 * broadcasts and GlinkAgent callbacks all change before calling adapter.updateList. A tap marks a
 * row as connecting and calls connectDevice; the answer comes through onQueryDeviceStateListener
 * or a DEVICE_STATUS_LAN broadcast, which reset the row and may open ControlDeviceActivity. A LAN
 * search repeats findRunnable for three seconds, queues the MACs it finds in willSubMac and then
 * subscribes them one at a time through runSubDevice. An INIT_SERVER_RESULT broadcast starts the
 * register or login chain that ends in startTcpConnect.
 */
package com.example.hlk_sw16_mycolud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.example.hlk_sw16_mycolud.adapter.DeviceListAdapter;
import com.example.hlk_sw16_mycolud.helper.FindDeviceMacIp08K;
import com.example.hlk_sw16_mycolud.interFace.GDevice;
import com.example.hlk_sw16_mycolud.interFace.LoginListener;
import com.example.hlk_sw16_mycolud.interFace.MessageEntity;
import com.example.hlk_sw16_mycolud.interFace.QueryDeviceStateListener;
import com.example.hlk_sw16_mycolud.interFace.RegisterListener;
import com.example.hlk_sw16_mycolud.interFace.SubDeviceListener;
import com.example.hlk_sw16_mycolud.service.BaseServiceData;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;
import com.example.hlk_sw16_mycolud.service.GlinkTcpService;
import com.example.hlk_sw16_view.AddMenuWindowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表
 */
public class DeviceListActivity extends BaseActivity
{
	/**
	 * The single list behind the adapter. onCreate and the UPDATE_DEVICE broadcast replace it with
	 * a fresh database query, while the other paths add, remove or change entries in place.
	 */
	private ArrayList<DeviceInfoCache> list = new ArrayList<DeviceInfoCache>();
	private ListView m_lvDevice = null;
	private DeviceListAdapter adapter = null;
	/**
	 * Set on every tap, including the "-999" row, and read later by the DEVICE_STATUS_LAN branch
	 * and by createNewGDevice.
	 */
	private DeviceInfoCache selectDevice = null;	//选择的设备
	/**
	 * Set by a long press and read by the share, rename and delete actions of the popup.
	 */
	private DeviceInfoCache longClickDevice = null;	//设备长按事件操作的设备
	/**
	 * True from a tap's connectDevice call until onQueryDeviceState or a DEVICE_STATUS_LAN
	 * broadcast clears it; while it is true, further taps are ignored.
	 */
	private boolean blIsConnecting = false;
	private TelephonyManager tm;		//用于获取手机硬件唯一码
	/**
	 * Account name built or loaded in getUserID and handed to register and login.
	 */
	private String strUser;				//当前使用用户
	private LoadingDialog loading = null;
	/**
	 * Sends the LAN search command; each device it finds comes back to handler as a -123654
	 * message.
	 */
	private FindDeviceMacIp08K findDevice = new FindDeviceMacIp08K();		//发送局域网搜索设备

	/**
	 * Reposts itself every 1000 ms, so the search command is sent at 0, 1000, 2000 ms and so on
	 * until FIND_STOP removes it. With the 3000 ms stop this comes to about three or four sends.
	 */
	Runnable findRunnable = new Runnable() {
		@Override
		public void run() {
			findDevice.startFindCommand(DeviceListActivity.this, handler);
			handler.postDelayed(this,1000);
		}
	};

	//设备长按弹出窗口
	private PopupWindow m_popupWindowLong;
	private View popupWindowViewLong;
	private LinearLayout m_llParent;

	/**
	 * Message code that ends a search. It is sent with a delay from AddMenuSelect.
	 */
	private final int FIND_STOP = 111;
	/**
	 * Created without a Looper while the activity is being built, so its messages and posted
	 * runnables run on the UI thread. That is why the list and the adapter can be touched here.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case -123654:
					// The bundle carries both MAC and IP, but only the MAC is used.
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("DEVIEC_MAC");
					bundle.getString("DEVIEC_IP");
					Log.e("DeviceListActivity", "找到设备："+mac);
					//将发现的局域网设备保存至即将订阅列表中
					boolean isHave = false;
					// A case-insensitive check, so a device that answers every repeat of the
					// search is queued once. The same MAC seen in three rounds stays a single
					// entry in willSubMac.
					for(String bufferMac:willSubMac){
						if(bufferMac.equalsIgnoreCase(mac)){
							isHave = true;
							break;
						}
					}
					if(!isHave){
						willSubMac.add(mac);
					}
					// If no row already uses this MAC, a default record is inserted when the
					// database lacks one. The row is then read back from the database, so it
					// carries the stored id and name, and it is shown as not connecting.
					DeviceInfoDao mDeviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
					boolean isListHave = false;
					for (DeviceInfoCache device : list)
					{
						if (device.getUid().equalsIgnoreCase(mac))
						{
							isListHave = true;
							break;
						}
					}
					if(!isListHave)
					{
						if(!mDeviceInfoDao.isDeviceExist(mac)){
							// A new record gets an empty first field, the MAC, and the model and
							// password literals shown here. The QR path uses the same defaults.
							DeviceInfoCache deviceInfoCache = new DeviceInfoCache("", mac, "HLK-SW16K", "888888");
							mDeviceInfoDao.insertSingleData(deviceInfoCache);
						}
						DeviceInfoCache deviceInfoCache = mDeviceInfoDao.fetchDeviceByID(mac);
						deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
						list.add(deviceInfoCache);
					}
					// Closed only after both the existence check and the fetch, which use the same
					// connection.
					mDeviceInfoDao.closeDb();

					if (list == null)
					{
						adapter = new DeviceListAdapter(mContext, list);
						m_lvDevice.setAdapter(adapter);
					}
					else
					{
						// Redraws with any row just added; the adapter built in onCreate is
						// reused.
						adapter.updateList(list);
					}
				break;
				// Ends a search: hides the loading dialog, stops the repeating search command,
				// resets the subscription index and subscribes to the devices found.
				case FIND_STOP:
					loading.dismiss();
					removeCallbacks(findRunnable);
					// Set to -1 because runSubDevice increments before reading, so its first run
					// uses index 0.
					nowSubNumber = -1;
					post(runSubDevice);
					break;
			}
		}
	};


	/**
	 * Index in willSubMac of the last subscription sent; -1 means none has been sent yet.
	 */
	private int nowSubNumber = -1;
	/**
	 * MACs found by the current LAN search, waiting to be subscribed. It is cleared when a search
	 * starts and when runSubDevice finishes.
	 */
	private List<String> willSubMac = new ArrayList<>();		//即将订阅的设备列表
	/**
	 * Each run subscribes the next queued MAC and reposts itself 300 ms later. With three MACs,
	 * indices 0, 1 and 2 go out at 0, 300 and 600 ms. The fourth run, at 900 ms, finds index 3
	 * equal to the size and resets the queue.
	 */
	Runnable runSubDevice = new Runnable()
	{
		@Override public void run()
		{
			nowSubNumber++;
			if(willSubMac.size()>0 && nowSubNumber<willSubMac.size())
			{
				GlinkAgent.getInstance().gotoSubDevice(willSubMac.get(nowSubNumber), subDeviceListener);
				handler.postDelayed(this, 300);
			}
			else{
				willSubMac.clear();
				nowSubNumber = -1;
				// Drops any pending repost so that a finished run cannot fire again.
				handler.removeCallbacks(runSubDevice);
			}
		}
	};


    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		// Built before anything else because searches, the server-connected broadcast and
		// getUserID all show or dismiss it.
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		
        //1.初始化
        GlinkAgent.init(this);
		
		// Comes after GlinkAgent.init, so getInstance is first used once the agent has been given
		// this context.
		GlinkAgent.getInstance().addXlinkListener(MyApplication.getInstance());

		m_llParent = (LinearLayout)findViewById(R.id.llParent);

		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(this);
		// The displayed rows start from whatever the database holds.
		list = deviceInfoDao.queryAllDevice();
		deviceInfoDao.closeDb();

		m_lvDevice = (ListView)findViewById(R.id.device_list);
		
		// The adapter shares the same list object; later in-place edits take effect through
		// updateList.
		adapter = new DeviceListAdapter(this, list);
		m_lvDevice.setAdapter(adapter);
		
		
		//设备监听事件
		m_lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// The position indexes the list field directly, so the adapter must show the list
				// in the same order.
				DeviceInfoCache device = list.get(position);
				selectDevice = device;
				// A row with id "-999" opens the Login screen instead of connecting.
				if(device.getId().equals("-999")){
					Intent mainIntent = new Intent(DeviceListActivity.this, Login.class);
					DeviceListActivity.this.startActivity(mainIntent);
				}else{
					//如果其他设备正在连接中则不点击
					if(!blIsConnecting && device.getState() != DeviceInfoCache.IS_CONNECTING)
					{
						// The row is marked and the flag is set before the request goes out, so a
						// second tap during the request is ignored.
						device.setState(DeviceInfoCache.IS_CONNECTING);
						adapter.updateList(list);
						blIsConnecting = true;

						// This local list shadows the field. It holds one GDevice with the tapped
						// row's MAC and password.
						List<GDevice> list = new ArrayList<GDevice>();
						GDevice gdevice = new GDevice();
						gdevice.setMacAdress(device.getUid());
						gdevice.setDevicePswd(device.getPwd());
						list.add(gdevice);

						GlinkAgent.getInstance().connectDevice(list, onQueryDeviceStateListener);
					}
				}
			}
		});
		
		//设备长按事件
		m_lvDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// The "-999" row gets no popup. Returning true consumes the long press, so no
				// click fires after it.
				if(!list.get(position).getId().equals("-999")){
					longClickDevice = list.get(position);
					showEditDevice();
				}
				return true;
			}
		});

		//右上角+图标
		findViewById(R.id.img_top_right_Add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddMenuSelect();
			}
		});

		//注册广播
		registerReceivers();
	}
	
	private void registerReceivers(){
		// Every action below is handled in mBroadcastReceiver. The receiver is unregistered in
		// onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();
		//广播过滤器-连接服务器成功
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		//广播过滤器-连接服务器失败
		myIntentFilter.addAction("SOCKET_ON_COLSED"); 
		//广播过滤器-接收到透传数据
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		//广播过滤器-接收到传输的字节
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");				
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		//广播过滤器-修改密码反馈
		myIntentFilter.addAction("UPDATE_PWD");
		//广播过滤器-局域网状态反馈
		myIntentFilter.addAction("DEVICE_STATUS_LAN");						
		//广播过滤器-服务器状态反馈
		myIntentFilter.addAction("DEVICE_STATUS_WAN");						
		//广播过滤器-设备列表更新
		myIntentFilter.addAction(BaseVolume.UPDATE_DEVICE);
		//广播过滤器-服务初始化结果
		myIntentFilter.addAction("INIT_SERVER_RESULT");
		//注册监听器
		if (Build.VERSION.SDK_INT >= 33)
		{
			// On API 33 and later the receiver must declare whether it is exported.
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}
	
	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// UPDATE_DEVICE replaces the whole list with a new database query and redraws it.
			if (intent.getAction().equals(BaseVolume.UPDATE_DEVICE))
			{
				DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				list = deviceInfoDao.queryAllDevice();
				deviceInfoDao.closeDb();
				adapter.updateList(list);
			} 
			//服务是否连接成功时进度圈显示
			else if (action.equals("SOCKET_ON_CONNECTED")) 
			{	
				// Closes the loading dialog that getUserID opened once the server socket is up.
				loading.dismiss();
				Toast.makeText(DeviceListActivity.this, mContext.getString(R.string.yunduan_keyong), Toast.LENGTH_SHORT).show();
			}
			else if (action.equals("SOCKET_ON_COLSED"))
			{
			}
			//透传数据
			else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")
					|| action.equals("BROADCAST_RECVPIPE_STRING_LAN")) 
			{
			} 
			//透传字节数据
			else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")
					|| action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) 
			{
			}
			//修改密码反馈
			else if (action.equals("UPDATE_PWD"))
			{								
				String device_mac = intent.getStringExtra("DEVICE_MAC");
				String device_pwd = intent.getStringExtra("DEVICE_PWD");
			} 
			else if (action.equals("DEVICE_STATUS_WAN"))
			{					
				String device_mac = intent.getStringExtra("DEVICE_MAC");
				int device_status_wan = intent.getIntExtra("DEVICE_STATUS_WAN", -1);
			//局域网连接反馈	
			} 
			else if (action.equals("DEVICE_STATUS_LAN"))
			{
				String device_mac = intent.getStringExtra("DEVICE_MAC");
				int device_status_lan = intent.getIntExtra("DEVICE_STATUS_LAN", -1);

				// Cleared for any LAN status broadcast, whichever device it names.
				blIsConnecting = false;
				// Only replies about the most recently tapped device update the list.
				if(device_mac.equalsIgnoreCase(selectDevice.getUid()))
				{
					for(DeviceInfoCache deviceInfoCache:list)
					{
						// Only a row that is still connecting and has a matching MAC is updated;
						// the break stops at the first such row.
						if(deviceInfoCache.getState() == DeviceInfoCache.IS_CONNECTING && deviceInfoCache.getUid().equalsIgnoreCase(device_mac))
						{
							// A status of 1 sets the row to LAN_ONLINE, attaches a fresh GDevice
							// and opens the control screen with the row as the "device" extra. Any
							// other value returns the row to NOT_CONNECTING.
							if(device_status_lan == 1)
							{
								Toast.makeText(DeviceListActivity.this, mContext.getString(R.string.juyuwang_zaixian), Toast.LENGTH_SHORT).show();
								deviceInfoCache.setState(DeviceInfoCache.LAN_ONLINE);
								deviceInfoCache.setGDevice(createNewGDevice());
								startActivity(new Intent(DeviceListActivity.this, ControlDeviceActivity.class).putExtra("device", deviceInfoCache));
							}
							else
							{
								Toast.makeText(DeviceListActivity.this, mContext.getString(R.string.juyuwang_lixian), Toast.LENGTH_SHORT).show();

								deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								deviceInfoCache.setGDevice(createNewGDevice());
							}
							break;
						}
					}
					adapter.updateList(list);
				}
			//连接设备反馈
			} 
			else if (action.equals("CONNECT_DEVICE_OK"))
			{
				
			} 
			else if (action.equals("CONNECT_DEVICE_ERROR"))
			{
				
			} 
			else if(action.equals("INIT_SERVER_RESULT"))
			{
				// Starts the user register and login chain in getUserID.
				getUserID();
			}
		}
	};


	/**
	 * 创建新对象
	 */
	private GDevice createNewGDevice(){
		// Builds the GDevice attached to the tapped row after a LAN status reply, from
		// selectDevice's MAC and password, with status 2 and the LAN net type.
		GDevice gdevice = new GDevice();
		gdevice.setMacAdress(selectDevice.getUid());
		gdevice.setDevicePswd(selectDevice.getPwd());
		gdevice.setDeviceStatus(2);
		gdevice.setNetType(BaseServiceData.NET_IS_LAN);
		return gdevice;
	}
	
	
	
	//dialog—Item选择事件
	private void AddMenuSelect()
	{
		// refreshListener receives the index of the chosen entry in this list. Entries 0 to 3 map
		// to search, add, scan and about, so reordering here must be matched in the checks below.
		List<String> list = new ArrayList<String>();
		list.add(mContext.getString(R.string.liebiao_sousuo));
		list.add(mContext.getString(R.string.liebiao_tianjia));
		list.add(mContext.getString(R.string.erweima_saomiao));
		list.add(mContext.getString(R.string.guan_yu));
		AddMenuWindowDialog addMenuDialog = new AddMenuWindowDialog(DeviceListActivity.this,R.style.dialog_style,list);
		addMenuDialog.setListener(new AddMenuWindowDialog.PeriodListener() 
		{
			@Override
			public void refreshListener(int number) 
			{
				if(number==0) 
				{			
					// Starts a search: the spinner is shown, the queue cleared, the first command
					// sent at once, and FIND_STOP scheduled for 3000 ms later.
					loading.show();
					willSubMac.clear();
					handler.post(findRunnable);
					handler.sendEmptyMessageDelayed(FIND_STOP,3000);
				}
				else if(number==1) 
				{	
					Intent mIntent = new Intent(DeviceListActivity.this, SmartLinkActivity.class);
					startActivity(mIntent);
				}
				else if(number ==2) 
				{
					Intent intent = new Intent(DeviceListActivity.this, CaptureActivity.class); 
					// onActivityResult handles any result that carries data and does not check
					// this request code.
					startActivityForResult(intent, 100); 
				}
				else if(number ==3) 
				{
					Intent mIntent = new Intent(DeviceListActivity.this, AboutUsActivity.class);
					startActivity(mIntent);
				}
			}
		});
		addMenuDialog.show();
	}

	private void showEditDevice()
	{
		// The popup view and window are built on the first long press and reused on later ones.
		if(popupWindowViewLong == null)
		{
			popupWindowViewLong = LayoutInflater.from(this).inflate(R.layout.popupwindo_device_long,
					null);
			// The four edge views close the popup, which covers the whole screen.
			popupWindowViewLong.findViewById(R.id.vLeft).setOnClickListener(
					hidePop);
			popupWindowViewLong.findViewById(R.id.vRight).setOnClickListener(
					hidePop);
			popupWindowViewLong.findViewById(R.id.vTop)
					.setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vBottom).setOnClickListener(
					hidePop);
			popupWindowViewLong.findViewById(R.id.tvShare).setOnClickListener(
					shareDevice);
			popupWindowViewLong.findViewById(R.id.tvReName).setOnClickListener(
					reName);
			popupWindowViewLong.findViewById(R.id.tvDelete).setOnClickListener(
					deleteDevice);
		}

		if (m_popupWindowLong == null)
		{
			m_popupWindowLong = new PopupWindow(popupWindowViewLong,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
		}
		// Focusable, so the popup takes touches and key events while it is shown.
		m_popupWindowLong.setFocusable(true);
		m_popupWindowLong
				.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}

	private View.OnClickListener shareDevice = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismissed before the share screen opens, which receives the long-pressed row as the
			// "DEVICE" extra.
			m_popupWindowLong.dismiss();

			startActivity(new Intent(DeviceListActivity.this, ShareDeviceActivity.class)
					.putExtra("DEVICE", longClickDevice));
		}
	};

	private View.OnClickListener reName = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			m_popupWindowLong.dismiss();
			// The rename dialog is filled in with the device's current name, passed as the last
			// argument.
			AreaAddWindow areaAddDialog = new AreaAddWindow(DeviceListActivity.this, R.style.dialog_style, getResources().getString(R.string.chong_ming),
					new AreaAddWindow.PeriodListener()
			{
				@Override
				public void refreshListener(String newValue)
				{
					// An empty name only shows a toast; nothing is saved.
					if (!newValue.equals(""))
					{
						longClickDevice.setName(newValue);
						DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
						// The database is updated first. The list may have been replaced by a
						// reload since the long press, so rows are then matched by uid to rename
						// the one on screen.
						deviceInfoDao.updateData(longClickDevice);
						deviceInfoDao.closeDb();
						for(DeviceInfoCache device:list){
							if(device.getUid().equals(longClickDevice.getUid())){
								device.setName(newValue);
							}
						}
						adapter.updateList(list);
					}
					else
					{
						Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.she_bei_ming), Toast.LENGTH_SHORT).show();
					}
				}
			}, 	longClickDevice.getName());
			areaAddDialog.show();
		}
	};

	// 删除设备操作事件
	private View.OnClickListener deleteDevice = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			m_popupWindowLong.dismiss();
			// 使用Builder类来构建dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DeviceListActivity.this);
			// 设置内容
			builder.setMessage(getResources().getString(
					R.string.que_ding_shan));
			// 设置标题
			builder.setTitle(getResources().getString(R.string.xi_tong));
			// 设置确定按钮以及相应的动作
			builder.setPositiveButton(
					getResources().getString(R.string.que_ding),
					new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog,
								int which)
						{
							DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
							// Removes the database record, then the list rows with the same uid,
							// then redraws.
							deviceInfoDao.deleteData(longClickDevice);
							deviceInfoDao.closeDb();
							for (int i = 0; i < list.size(); i++)
							{
								if (list.get(i).getUid()
										.equals(longClickDevice.getUid()))
								{
									list.remove(i);
								}
							}
							adapter.updateList(list);
						}
					});
			// 设置取消按钮以及相应的动作
			builder.setNegativeButton(
					getResources().getString(R.string.qu_xiao), null);
			// 显示对话框
			builder.show();
		}
	};

	// 点击边缘关闭长按弹窗
	private View.OnClickListener hidePop = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			// The edge views can be tapped while the popup is already gone, so only a window that
			// is showing is dismissed.
			if (m_popupWindowLong != null
					&& m_popupWindowLong.isShowing())
			{
				m_popupWindowLong.dismiss();
			}
		}
	};
	
	//连接设备回调
	QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener()
	{
		@Override public IBinder asBinder(){return null;}
		@Override
		public void onQueryDeviceState(List<GDevice> gDevices,int code) throws RemoteException 
		{
			// Cleared first so that every outcome below allows new taps again.
			blIsConnecting = false;
			// Code -2 means the whole query failed. Every connecting row is reset, with no
			// per-device handling.
			if(code==-2)
			{
				Toast.makeText(DeviceListActivity.this, mContext.getString(R.string.wangluo_yichang), Toast.LENGTH_SHORT).show();
				for(DeviceInfoCache deviceInfoCache:list)
				{
					if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
					{
						deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
					}
				}
				adapter.updateList(list);
				return;
			}

			// Statuses -2, -1, 0, 2, 3 and 5 each show their own toast and reset the matching row
			// if it is still connecting. Status 1 opens the control screen, and 4 subscribes the
			// device.
			for(GDevice gDevice:gDevices)
			{
				Log.e("DeviceListActivity", "QueryDeviceStateListener："+gDevice.getMacAdress()+"，status："+gDevice.getDeviceStatus());
				switch (gDevice.getDeviceStatus())
				{
					case -2:
						Toast.makeText(DeviceListActivity.this, mContext.getString(R.string.wangluo_yichang), Toast.LENGTH_SHORT).show();
						
						for(DeviceInfoCache deviceInfoCache:list)
						{
							if(deviceInfoCache.getUid().equalsIgnoreCase(gDevice.getMacAdress()))
							{
								if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
								{
									deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								}
							}
						}
						break;
					//网络异常
					case -1:
						Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress()+","+mContext.getString(R.string.wangluo_yichang)+"！", Toast.LENGTH_SHORT).show();
						
						for(DeviceInfoCache deviceInfoCache:list)
						{
							if(deviceInfoCache.getUid().equalsIgnoreCase(gDevice.getMacAdress()))
							{
								if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
								{
									deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								}
							}
						}
						break;
					case 0:
						Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress()+","+mContext.getString(R.string.feifa_shebei), Toast.LENGTH_SHORT).show();
						
						for(DeviceInfoCache deviceInfoCache:list)
						{
							if(deviceInfoCache.getUid().equalsIgnoreCase(gDevice.getMacAdress()))
							{
								if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
								{
									deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								}
							}
						}
						break;
					case 1:
						Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress()+","+mContext.getString(R.string.yuancheng_zaixian)+"！", Toast.LENGTH_SHORT).show();
						
						for(DeviceInfoCache deviceInfoCache:list)
						{
							// This case picks rows by connecting state alone, not by MAC. Each
							// such row gets the returned GDevice and a control screen.
							if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
							{
								deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								deviceInfoCache.setGDevice(gDevice);
								//设置一下远程在线标志
								deviceInfoCache.setState(DeviceInfoCache.WAN_ONLINE);
								startActivity(new Intent(DeviceListActivity.this, ControlDeviceActivity.class).putExtra("device", deviceInfoCache));
							}
						}
						break;
					case 2:
						Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress()+","+mContext.getString(R.string.li_xian)+"！", Toast.LENGTH_SHORT).show();
						
						for(DeviceInfoCache deviceInfoCache:list)
						{
							if(deviceInfoCache.getUid().equalsIgnoreCase(gDevice.getMacAdress()))
							{
								if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
								{
									deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								}
							}
						}
						break;
					case 3:	
						Toast.makeText(DeviceListActivity.this,gDevice.getMacAdress()+","+mContext.getString(R.string.wei_jihuo)+"！", Toast.LENGTH_SHORT).show();
						
						for(DeviceInfoCache deviceInfoCache:list)
						{
							if(deviceInfoCache.getUid().equalsIgnoreCase(gDevice.getMacAdress()))
							{
								if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
								{
									deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								}
							}
						}
						break;
					case 4:
						Log.e("DeviceListActivity", gDevice.getMacAdress()+"，设备未订阅，则自动订阅");
						List<GDevice> gDeviceList = new ArrayList<GDevice>();
						GDevice copyDevice = new GDevice();
						copyDevice.setMacAdress(gDevice.getMacAdress());
						copyDevice.setDevicePswd(gDevice.getDevicePswd());
						gDeviceList.add(copyDevice);
						// If the subscription succeeds, subDeviceListener queries the state again,
						// and the result comes back into this listener.
						GlinkAgent.getInstance().gotoSubDevice(gDevice.getMacAdress(), subDeviceListener);
						break;
					case 5:
						Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress()+","+mContext.getString(R.string.mi_ma_cuo)+"！", Toast.LENGTH_SHORT).show();
						
						for(DeviceInfoCache deviceInfoCache:list)
						{
							if(deviceInfoCache.getUid().equalsIgnoreCase(gDevice.getMacAdress()))
							{
								if(deviceInfoCache.getState()==DeviceInfoCache.IS_CONNECTING)
								{
									deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
								}
							}
						}
						break;
				}
			}
			// One redraw after all devices in the reply have been handled.
			adapter.updateList(list);
		}
	};

	SubDeviceListener subDeviceListener = new SubDeviceListener(){
		@Override public IBinder asBinder(){return null;}
		@Override
		public void onSubDevice(String deviceMac, int code, int errorCode) throws RemoteException {
			// Code 1 is success: the device's state is then queried with the fixed password.
			if (code == 1) {
				Log.e("DeviceListActivity", deviceMac+"设备订阅成功，开始查询当前状态！");
				// Upper-cased for the query; rows are matched against it without regard to case.
				deviceMac = deviceMac.toUpperCase();
				List<GDevice> list = new ArrayList<GDevice>();
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(deviceMac);
				gDevice.setDevicePswd("888888");
				list.add(gDevice);
				GlinkAgent.getInstance().queryDeviceState(list, onQueryDeviceStateListener);
			} else {
				// Only error codes -1 and 119 reset the matching connecting row. Any other failure
				// changes nothing and shows nothing.
				if (errorCode == -1) {				//-1网络异常
					Toast.makeText(DeviceListActivity.this,
							mContext.getString(R.string.wangluo_yichang),Toast.LENGTH_SHORT).show();
					// Here list is the activity's field; the local list above exists only in the
					// success branch.
					for (DeviceInfoCache deviceInfoCache : list) {
						if (deviceInfoCache.getUid().equalsIgnoreCase(deviceMac)) {
							if (deviceInfoCache.getState() == DeviceInfoCache.IS_CONNECTING) {
								deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
							}
						}
					}
				} else if (errorCode == 119) {			//无效的MAC或未绑定设备
					Toast.makeText(DeviceListActivity.this,
							mContext.getString(R.string.feifa_shebei),Toast.LENGTH_SHORT).show();
					for (DeviceInfoCache deviceInfoCache : list) {
						if (deviceInfoCache.getUid().equalsIgnoreCase(deviceMac)) {
							if (deviceInfoCache.getState() == DeviceInfoCache.IS_CONNECTING) {
								deviceInfoCache.setState(DeviceInfoCache.NOT_CONNECTING);
							}
						}
					}
				}
			}
		}
	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Every back event is consumed. Only the first key-down, with repeat count 0, opens the
		// exit dialog, so holding the key opens it once. Other keys go to the default handling.
		boolean ret = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
		{
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (event.getRepeatCount() == 0)) 
			{
				exitAlert();
			}

		} 
		else 
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	//app后退事件
	private void exitAlert()
	{
		// 使用Builder类来构建dialog
		ExitAlertDialog.Builder builder = new ExitAlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.que_ding_tui));
		builder.setTitle(getResources().getString(R.string.xi_tong));
		builder.setPositiveButton(getResources().getString(R.string.que_ding), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				//注销当前登陆并退出程序
				GlinkAgent.getInstance().stopTcpConnect();
				// Finishes only after the TCP connection has been told to stop.
				DeviceListActivity.this.finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.qu_xiao), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@SuppressLint("NewApi")
	private void getUserID(){
		// Dismissed by SOCKET_ON_CONNECTED or by a register or login error.
		loading.show();
		SharedPreferences sharedPreferences = getSharedPreferences("SW16BySmartHome", Context.MODE_PRIVATE);
		// An empty stored value means no account has logged in yet, so one is built and
		// registered.
		strUser = sharedPreferences.getString("SharedPreferencesUser", "");
		if(strUser.equals("")){
			tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			try {
				// Android versions that refuse the hardware ID throw here. The catch leaves the
				// ANDROID_ID fallback to fill in the value.
				strUser = tm.getDeviceId();
			} catch (SecurityException e) {
				// Current Android versions refuse the hardware ID to ordinary apps; the ANDROID_ID
				// below is used instead.
				strUser = null;
			}
			if(strUser==null)
				strUser = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			strUser = strUser.substring(strUser.length()-8)+"@user.example";

			// New names are registered first; a stored name goes straight to login.
			startRegisterUser(strUser, "888888");
		}else{
			startLogin(strUser, "888888");
		}
	}
	
	private void startRegisterUser(final String strUser, final String pwd){		//注册用户信息返回
		GlinkAgent.getInstance().registerUser(strUser, "888888", new RegisterListener() {
			@Override public IBinder asBinder(){ return null; }
			@Override
			public void onRegisterUser(MessageEntity msg, int code, String error) throws RemoteException {
				//请求服务器反馈
				if(code==1)
				{
					// A successful registration goes straight on to login with the same name.
					startLogin(strUser, "888888");
				}else{
					//用户名已存在时直接登录，否则错误反馈
					if (error.equals("用户已存在")) {
						 // That server message means the name is already registered, so login is
						 // tried instead of reporting an error.
						 startLogin(strUser, "888888");
					} else {
						// Any other failure closes the spinner and shows the server's error text.
						loading.dismiss();
						Log.e("", "HTTP，注册接口，访问异常："+error);
						Toast.makeText(DeviceListActivity.this, error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	private void startLogin(final String strUser, final String pwd){		//登录用户信息返回
		GlinkAgent.getInstance().loginUser(strUser, pwd, new LoginListener() {
			@Override public IBinder asBinder(){ return null; }
			@Override
			public void onLoginUser(MessageEntity msg, int code, String error) throws RemoteException {
				// Code 2 is a failure. The user-missing message sends the flow to registration,
				// which logs in again afterwards. Every other code counts as success.
				if (code == 2) {
					if(error.equals("用户不存在")){
						startRegisterUser(strUser, pwd);
					}else{
						Log.e("", "HTTP，登录接口，访问异常："+error);
						loading.dismiss();
						Toast.makeText(DeviceListActivity.this, "HTTP，Error："+error, Toast.LENGTH_SHORT).show();
					}
				} else {
					// The name is saved so later launches log in directly. It is also given to
					// GlinkTcpService before the TCP connection starts.
					SharedPreferences sharedPreferences = getSharedPreferences("SW16BySmartHome", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("SharedPreferencesUser", strUser);
					// commit writes synchronously, so the name is stored before startTcpConnect
					// runs.
					editor.commit();
					GlinkTcpService.strLoginUser = strUser;
					Toast.makeText(DeviceListActivity.this, mContext.getString(R.string.denglu_chenggong), Toast.LENGTH_SHORT).show();
					GlinkAgent.getInstance().startTcpConnect();
				}
			}
		});
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan returns no data and is ignored.
		if (data!=null)
		{
			String sData =  data.getStringExtra("result");
			// The scan is accepted only if it contains "HLK_SW16". The MAC is the text before the
			// first '&', so "AABBCCDDEEFF&HLK_SW16" gives "aabbccddeeff".
			if (sData.indexOf("HLK_SW16")>=0) 
			{
				String[] strData = sData.split("&");
				String mac = strData[0];
				// Stored in lower case; the duplicate check below ignores case anyway.
				mac = mac.toLowerCase();
				boolean isHave = false;
				for (DeviceInfoCache device : list)
				{
					if (device.getUid().equalsIgnoreCase(mac))
					{
						isHave = true;
						break;
					}
				}
				//设备已存在
				if(isHave)
				{
					Toast.makeText(this, mac+"，" + mContext.getString(R.string.shebei_yicunzai), Toast.LENGTH_SHORT).show();
				}
				//设备不存在
				else
				{
					// Same insert-if-missing and read-back as the LAN search, but no state is set
					// on the row here.
					DeviceInfoDao mDeviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
					if(!mDeviceInfoDao.isDeviceExist(mac)){
						DeviceInfoCache deviceInfoCache = new DeviceInfoCache("", mac, "HLK-SW16K", "888888");
						mDeviceInfoDao.insertSingleData(deviceInfoCache);
					}
					DeviceInfoCache deviceInfoCache = mDeviceInfoDao.fetchDeviceByID(mac);
					mDeviceInfoDao.closeDb();

					list.add(deviceInfoCache);
					adapter.updateList(list);
				}
			}
			else
			{
				Toast.makeText(this, mContext.getString(R.string.saomiao_youxiao_erweima), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in registerReceivers, called from onCreate.
		super.onDestroy();
		// Pairs with the registration in registerReceivers(), called from onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
}
