/*
 * Lets the user configure one button of the device passed in: rename it, choose its working mode
 * (default, jog or timed), set the jog seconds, and view or delete its timers. Each command is a
 * 20-byte frame with 0xaa first and 0xbb last. The frame is turned into a string by
 * BaseVolume.bytesToHexString and sent to NowDevice through GlinkAgent. Replies arrive as
 * broadcasts, and broadcastReceiver uses them to update the views for NowButton. Picking a mode or
 * editing a value changes only the screen and the type field until the commit button sends it. The
 * blIsQuery flag and timerList are shared by the click handlers and the receiver: the flag decides
 * which replies are accepted, and the list holds what the timer view shows.
 */
package com.example.hlk_sw16_mycolud;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hlk_sw16.dao.ButtonInfoCache;
import com.example.hlk_sw16.dao.ButtonInfoDao;
import com.example.hlk_sw16.dao.ButtonTimerInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16_mycolud.interFace.MessageEntity;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 其他设置参数的Activity
 * 该界面可设置按钮的名称，工作模式，点动时间，添加定时
 *
 */
public class SetValueActivity extends BaseActivity{
	/**广播：查询工作模式返回的数据*/
	public static final String REQUEST_DATA_BY_MODE="REQUEST_DATA_BY_MODE";
	/**广播：查询点动时间返回的数据*/
	public static final String REQUEST_DATA_BY_DIAN_VALUE="REQUEST_DATA_BY_DIAN_VALUE";
	/**广播：设置按钮模式返回的数据*/
	public static final String REQUEST_DATA_BY_SET_MODE="REQUEST_DATA_BY_SET_MODE";
	/**广播：设置点动时间返回的数据*/
	public static final String REQUEST_DATA_BY_SET_MODE_DIAN="REQUEST_DATA_BY_SET_MODE_DIAN";
	/**广播：开定时返回的数据*/
	public static final String REQUEST_DATA_BY_TIMER_OPEN="REQUEST_DATA_BY_TIMER_OPEN";
	/**广播：关定时返回的数据*/
	public static final String REQUEST_DATA_BY_TIMER_CLOSE="REQUEST_DATA_BY_TIMER_CLOSE";
	/**广播：定时数据已修改，需要重新查询*/
	public static final String REQUEST_DATA_BY_TIMER_UPDATE="REQUEST_DATA_BY_TIMER_UPDATE";
	/**
	 * 选中当前按钮
	 */
	private ButtonInfoCache NowButton;
	/**
	 * 模式显示控件
	 */
	private TextView m_tvMode;
	/**
	 * 模式选择控件
	 */
	private RelativeLayout m_rlMode;
	/**
	 * 点动中的时间控件
	 */
	private TextView m_tvDianValue;
	/**
	 * 点动模式
	 */
	private RelativeLayout m_rlDianDong;
	/**
	 * 定时控件
	 */
	private LinearLayout m_llDingShi;
	/**
	 * 按钮重命名控件
	 */
	private RelativeLayout m_rlBtnName;
	/**
	 * 标题控件
	 */
	private TextView m_tvTitleName;
	/**
	 * 按钮名称
	 */
	private TextView m_tvBtnName;
	/**
	 * 选择模式布局
	 */
	private PopupWindow m_popupWindowLong;
	/**
	 * The inflated mode-picker view. showEditDevice creates it once and reuses it, so its click
	 * listeners are attached only on that first call.
	 */
	private View popupWindowViewLong;
	/**
	 * 选择按钮的布局
	 */
	private PopupWindow m_pwButtonSelect;
	/**
	 * 选择按钮的布局
	 */
	private View popupWindowButtons;
	/**
	 * Root layout of the screen, used as the anchor when either popup is shown centred.
	 */
	private LinearLayout m_llParent;
	/**
	 * 选择按钮的列表
	 */
	private ListView m_lvButtons;
	/**
	 * 时间列表
	 */
	private ListView m_lvTimer;
	/**
	 * 当前设备
	 */
	private DeviceInfoCache NowDevice;
	/**
	 * 按钮列表
	 */
	private ArrayList<ButtonInfoCache> buttonList=new ArrayList<ButtonInfoCache>();
	/**
	 * 当前定时按钮
	 */
	private ButtonTimerInfoCache NowButtonTimer=null;
	/*
     工作模式
      0：默认，
      1：点动，
      2：定时
            */
	private int type=-1;
	
	/**
	 * Needs the "device" extra and at least one stored button for that device's uid, because
	 * getUid and buttonList.get(0) are called unguarded. The views and listeners are wired and the
	 * receiver is registered before the first query frame is sent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setvalue);
		NowDevice=(DeviceInfoCache)getIntent().getSerializableExtra("device");
		ButtonInfoDao dao=new ButtonInfoDao(this);
		// Buttons are loaded once here. The picker reuses this list, and NowButton is always one
		// of its objects.
		buttonList=dao.queryAllDevice(NowDevice.getUid());
		dao.closeDb();
		 findViewById(R.id.tvBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		 findViewById(R.id.tvAddTimer).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the button currently selected, so the timer is added for whichever
					// button the title shows.
					startActivity(new Intent(SetValueActivity.this,AddTimerActivity.class)
							.putExtra("device", NowDevice)
							.putExtra("button", NowButton));
				}
			});
		findViewById(R.id.header_title).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectButton();
			}
		});
	
		findViewById(R.id.tvCha).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {//查询
				byte[] frame = new byte[20];
				frame[0]=(byte)0xaa;
				frame[1]=0x1a;
				frame[19]=(byte)0xbb;		
				String sendData=BaseVolume.bytesToHexString(frame);
				MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
				GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
			}
		});
		findViewById(R.id.tvCommit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//提交
				byte[] frame = new byte[20];
				frame[0]=(byte)0xaa;
				frame[1]=0x1a;
				frame[19]=(byte)0xbb;	
				// Builds the frame from type. For jog (1), a label of 12 followed by the seconds
				// suffix gives str "12", so the frame becomes 0x13, id, 12, 0x01. Timed (2) sends
				// 0x26, id, 0x02.
				if(type==1){
					String str=m_tvDianValue.getText().toString();
					// Values 128 to 255 turn into negative bytes when cast, but they keep the same
					// bit pattern, which the receiver reads back with & 0xff.
					str=str.substring(0,str.indexOf(getResources().getString(R.string.sMiao)));
					frame[1]=0x13;
					frame[2]=(byte)NowButton.getId();
					frame[3]=(byte)Integer.parseInt(str);
					frame[4]=0x01;
					
				}else if(type==2){
					frame[1]=0x26;
					frame[2]=(byte)NowButton.getId();
					frame[3]=0x02;
				}else{
					frame[1]=0x26;
					frame[2]=(byte)NowButton.getId();
					frame[3]=0x03;
				}
				String sendData=BaseVolume.bytesToHexString(frame);
				MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
				GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
			}
		});
		initUI();
		IntentFilter intentFilter =new IntentFilter();
		intentFilter.addAction(REQUEST_DATA_BY_MODE);//（询问）工作模式
		intentFilter.addAction(REQUEST_DATA_BY_DIAN_VALUE);//（询问）点动时间
		intentFilter.addAction(REQUEST_DATA_BY_SET_MODE);//设置工作
		intentFilter.addAction(REQUEST_DATA_BY_SET_MODE_DIAN);//设置点动
		intentFilter.addAction(REQUEST_DATA_BY_TIMER_OPEN);//开定时
		intentFilter.addAction(REQUEST_DATA_BY_TIMER_CLOSE);//关定时
		intentFilter.addAction(REQUEST_DATA_BY_TIMER_UPDATE);
		// Registered here and unregistered in onDestroy. Registering before the query below means
		// its reply has a receiver.
		registerReceiver(broadcastReceiver, intentFilter);
		// Throws if no buttons are stored. The first stored button is the one shown and queried
		// first.
		NowButton=buttonList.get(0);
  		m_tvTitleName.setText(getResources().getString(R.string.an_niu)+NowButton.getName());
  		m_tvBtnName.setText(NowButton.getName());
  		//查询当前按钮参数
		byte[] frame = new byte[20];
		// The same 0x1a frame as the query button: only bytes 0, 1 and 19 are set, and the rest
		// stay zero.
		frame[0]=(byte)0xaa;
		frame[1]=0x1a;
		frame[19]=(byte)0xbb;		
		String sendData=BaseVolume.bytesToHexString(frame);
		MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
		GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
	}
	/**
	 * Gate for the query replies. It is cleared after a mode, jog-time or closing-timer reply is
	 * taken, and set again on a button switch, a mode pick, a jog or timed mode reply, or a
	 * timer-update broadcast.
	 */
	private boolean blIsQuery=true;
	/**
	 * 查询按钮参数，数据获取
	 */
	private BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			// The mode reply holds one byte per button at offset 2 plus the id, so button id 3
			// reads b[5]. hasIndex drops a reply too short for that id.
			if(action.equals(REQUEST_DATA_BY_MODE)){
				if(blIsQuery){
					byte[] b=intent.getByteArrayExtra("data");
					if(!hasIndex(b, 2+NowButton.getId())){
						return;
					}
					// Cleared so that repeated mode replies are ignored. The jog and timed
					// branches set it again so their follow-up reply is accepted, while the
					// default branch leaves it false.
					blIsQuery=false;
					if(b[2+NowButton.getId()]==1){
						m_rlDianDong.setVisibility(View.VISIBLE);
						m_llDingShi.setVisibility(View.GONE);
						m_tvMode.setText(getResources().getString(R.string.dian_dong));
						type=1;
						blIsQuery=true;
						byte[] frame = new byte[20];
						frame[0]=(byte)0xaa;
						// Asks with 0x15; blIsQuery was set back to true just above so the
						// jog-time reply is not gated out.
						frame[1]=0x15;
						frame[19]=(byte)0xbb;		
						String sendData=BaseVolume.bytesToHexString(frame);
						MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
						GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
					}else if(b[2+NowButton.getId()]==2){
						m_rlDianDong.setVisibility(View.GONE);
						m_llDingShi.setVisibility(View.VISIBLE);
						m_tvMode.setText(getResources().getString(R.string.ding_shi));
						type=2;
						blIsQuery=true;
						// Old entries are dropped before the new query, because the timer replies
						// only append to this list; the list view is handed the emptied list.
						Log.e("SetValueActivity", "开始查询定时");
						queryTimers();
					}else{
						m_rlDianDong.setVisibility(View.GONE);
						m_llDingShi.setVisibility(View.GONE);
						m_tvMode.setText(getResources().getString(R.string.mo_ren));
						type=0;
					}
				}
			}else if(action.equals(REQUEST_DATA_BY_DIAN_VALUE)){
				if(blIsQuery){
					byte[] b=intent.getByteArrayExtra("data");
					if(!hasIndex(b, 2+NowButton.getId())){
						return;
					}
					blIsQuery=false;
					//点动时间为无符号字节（0-255）
					int value=b[2+NowButton.getId()] & 0xff;
					 m_tvDianValue.setText(value +getResources().getString(R.string.sMiao));
				}
				
			}else if(action.equals(REQUEST_DATA_BY_SET_MODE)){//设置按钮状态返回值
				String str =getResources().getString(R.string.an_niu);
				byte[] b=intent.getByteArrayExtra("data");
				// The button id is at b[2] and the mode at b[3]. Only a reply for the selected
				// button shows a toast, and modes other than 2 and 3 show nothing.
				if(!hasIndex(b, 3)){
					return;
				}
				if(NowButton.getId()==b[2]){
					str+=NowButton.getName();
					if(b[3]==2){
						Toast.makeText(SetValueActivity.this,str+getResources().getString(R.string.she_zhi_ding), Toast.LENGTH_SHORT).show();
					}else if(b[3]==3){
						Toast.makeText(SetValueActivity.this,str+getResources().getString(R.string.she_zhi_mo), Toast.LENGTH_SHORT).show();
					}
				}
			}else if(action.equals(REQUEST_DATA_BY_SET_MODE_DIAN)){
				String str =getResources().getString(R.string.an_niu);
				byte[] b=intent.getByteArrayExtra("data");
				if(!hasIndex(b, 2)){
					return;
				}
				// Only the button id at b[2] is checked; the seconds in the reply are not read.
				str+=NowButton.getName();
				if(NowButton.getId()==b[2]){
					Toast.makeText(SetValueActivity.this,str+getResources().getString(R.string.she_zhi_dian), Toast.LENGTH_SHORT).show();
				}
			}else if(action.equals(REQUEST_DATA_BY_TIMER_OPEN)){
				if(blIsQuery){
			
					byte[] b=intent.getByteArrayExtra("data");
					// Timer slots sit three bytes apart starting at index 3. For i=1 the hour,
					// minute and week are read from b[3], b[4] and b[5]; for i=5 they come from
					// b[15], b[16] and b[17], which is why index 17 must exist.
					if(hasIndex(b, 17) && NowButton.getId()==b[2]){
						// The "action" extra marks the entry as an opening or a closing timer, and
						// the delete frame picks its opcode from this.
						boolean blAction =intent.getBooleanExtra("action", false);
						for (int i = 1; i < 6; i++) {
							// A zero week byte marks an empty slot, which is skipped. The stored
							// number i-1 runs from 0 to 4 and is sent back when the timer is
							// deleted.
							if(b[i*3+2]!=0){
								ButtonTimerInfoCache btnTimer=new ButtonTimerInfoCache();
								btnTimer.setBlAction(blAction);
								int hour = b[i*3];
								int minute = b[i*3+1];
								String week=Utils.byte2bits(b[i*3+2]);
								btnTimer.setStrHour(hour+"");
								btnTimer.setStrMinute(minute+"");
								btnTimer.setStrWeek(week);
								btnTimer.setNumber(i-1);
								// Entries are only appended here, with no adapter refresh. They
								// appear once an adapter is set again over timerList, as the
								// closing-timer branch does.
								timerList.add(btnTimer);
							}
						}
					}
				}
				
			}else if(action.equals(REQUEST_DATA_BY_TIMER_CLOSE)){
				if(blIsQuery){
					byte[] b=intent.getByteArrayExtra("data");
					if(!hasIndex(b, 17)){
						return;
					}
					// Cleared before the id check, so a closing-timer reply for another button
					// still blocks further timer replies until blIsQuery is set again.
					blIsQuery=false;
					if(NowButton.getId()==b[2]){
						boolean blAction =intent.getBooleanExtra("action", false);
						for (int i = 1; i < 6; i++) {
							if(b[i*3+2]!=0){
								ButtonTimerInfoCache btnTimer=new ButtonTimerInfoCache();
								btnTimer.setBlAction(blAction);
								int hour = b[i*3];
								int minute = b[i*3+1];
								String hex=Utils.bytesToHex(b);
								// The hex dump is only logged; the week byte actually used comes
								// from b[i*3+2].
								Log.e("REQUEST_DATA_BY_TIMER_CLOSE", "当前数据："+hex+"星期："+hex.substring(16, 18));
								String week=Utils.byte2bits(b[i*3+2]);
								btnTimer.setStrHour(hour+"");
								btnTimer.setStrMinute(minute+"");
								btnTimer.setStrWeek(week);
								btnTimer.setNumber(i-1);
								timerList.add(btnTimer);
							}
						}
						
						// A new adapter over the shared timerList shows both these closing entries
						// and any opening entries appended earlier.
						m_lvTimer.setAdapter(new ButtonTimingAdapter(timerList, SetValueActivity.this));
					}
				}
			}else if(action.equals(REQUEST_DATA_BY_TIMER_UPDATE)){
				byte[] b=intent.getByteArrayExtra("data");
				// Reopens blIsQuery and reloads the timers only when the change concerns the
				// button on screen.
				if(hasIndex(b, 2) && NowButton.getId()==b[2]){
					blIsQuery=true;
					Log.e("SetValueActivity", "开始查询定时");
					queryTimers();
				}
			}
		}
	};
	/**
	 * Returns false for null data or an index outside 0 to length-1; for example, a 4-byte array
	 * fails index 5. Every handler checks it before reading, so a short reply is skipped instead
	 * of throwing.
	 */
	private static boolean hasIndex(byte[] data, int index) {
		return data != null && index >= 0 && index < data.length;
	}
	/**
	 * Empties the timer list, hands the list view the emptied list, and asks the board for the
	 * timers of the button on screen (0x2d); the replies only append to the list.
	 */
	private void queryTimers() {
		// The list is cleared in place rather than replaced, because the receiver appends to this
		// same object and the adapters are built over it.
		timerList.clear();
		m_lvTimer.setAdapter(new ButtonTimingAdapter(timerList, SetValueActivity.this));
		byte[] frame = new byte[20];
		frame[0]=(byte)0xaa;
		frame[1]=0x2d;
		frame[19]=(byte)0xbb;	
		// Apart from the frame markers, only the button id is set. The reply fills timerList
		// through the timer branches of the receiver.
		frame[2]=(byte)NowButton.getId();
		String sendData=BaseVolume.bytesToHexString(frame);
		MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
		GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
	}
	/**
	 * Shared by the four edge views of the mode picker, so tapping outside the choices closes it.
	 */
	private View.OnClickListener hidePop=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(m_popupWindowLong!=null&&m_popupWindowLong.isShowing()){
				m_popupWindowLong.dismiss();
			}
		}
	};
	/**
	 * Shared by the receiver, queryTimers and the long-click handler. The long click uses a list
	 * position directly as an index into this list.
	 */
	private List<ButtonTimerInfoCache> timerList=new ArrayList<ButtonTimerInfoCache>();
	/**
	 * 初始化控件
	 */
	private void initUI() {
		m_llParent=(LinearLayout)findViewById(R.id.llParent);
		m_tvTitleName=(TextView)findViewById(R.id.header_title);
		m_tvBtnName=(TextView)findViewById(R.id.tvName);
		m_tvMode=(TextView)findViewById(R.id.tvMode);
		m_tvDianValue=(TextView)findViewById(R.id.tvDianValue);
		m_rlBtnName=(RelativeLayout)findViewById(R.id.rlName);
		m_rlMode=(RelativeLayout)findViewById(R.id.rlMode);
		m_rlDianDong=(RelativeLayout)findViewById(R.id.rlDianDong);
		m_llDingShi=(LinearLayout)findViewById(R.id.llDingShi);
		m_lvTimer=(ListView)findViewById(R.id.lvTimer);
		m_rlBtnName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {//重命名
				   // No rename dialog is opened while the name shows the placeholder "--".
				   if(!m_tvBtnName.getText().toString().equals("--")){
					   setValue(1, getResources().getString(R.string.chong_ming), m_tvBtnName.getText().toString());
				   }
			}
		});
		//选择模式
		m_rlMode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditDevice();
			}
		});
		
		m_rlDianDong.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {//点动时间值
				String  value =m_tvDianValue.getText().toString();
				// The current seconds, without their suffix, are put in the dialog as its starting
				// value.
				value=value.substring(0, value.indexOf(getResources().getString(R.string.sMiao)));
				setValue(3, getResources().getString(R.string.dian_dong_shi), value);
			}
		});
		m_lvTimer.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Remembers the pressed timer so the dialog's confirm handler can build the delete
				// frame from it.
				NowButtonTimer=timerList.get(position);
				DeleteTimerDialog();
				return true;
			}
		});
	}
	private void DeleteTimerDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setMessage(getResources().getString(R.string.que_ding_shan_ding));
    	builder.setTitle(getResources().getString(R.string.xi_tong));
    	builder.setPositiveButton(getResources().getString(R.string.que_ding), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			//发送删除
    	   		byte[] frame = new byte[]{(byte)0xaa,0x0f,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,(byte)0xbb};
    	   		// Bytes 7 to 18 keep their filler value 1. The 0x0f in byte 1 is always replaced:
    	   		// 0x28 for an opening timer and 0x2a for a closing one.
    	   		if(NowButtonTimer.isBlAction()){//开
    	   			frame[1]=0x28;
    	   		}else{//关
    	   			frame[1]=0x2a;
    	   		}
    	   		frame[2]=(byte)NowButton.getId();
    	   		// Hour and minute are sent back as parsed from the reply, and the week string is
    	   		// turned back into a byte with Utils.bit2byte. The slot number, 0 to 4, goes in
    	   		// byte 6.
    	   		frame[3]=(byte)Integer.parseInt(NowButtonTimer.getStrHour());
    	   		frame[4]=(byte)Integer.parseInt(NowButtonTimer.getStrMinute());
    	   		frame[5]=Utils.bit2byte(NowButtonTimer.getStrWeek());
    	   		frame[6]=(byte)NowButtonTimer.getNumber();
    	   		//删除定时
    	   		String sendData=BaseVolume.bytesToHexString(frame);
    			MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
    			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
    		}
    	});
    	builder.setNegativeButton(getResources().getString(R.string.qu_xiao), null);
    	builder.show();
	}
	/**
	 * 重命名模式,点动模式值
	 * @param str 
	 */
	private void setValue(final int type, String title, String str) {
		// Opens an input dialog that starts with str. Code 1 renames the button and code 3 edits
		// the jog seconds. The type parameter shadows the field, so the working mode is not
		// changed here.
		AreaAddWindow areaAddDialog = new AreaAddWindow(this, R.style.Dialogstyle, title,
				new AreaAddWindow.PeriodListener() {
					@Override
					public void refreshListener(String newValue) {
							// An empty entry only shows a toast and nothing is applied.
							if (newValue.equals("")) {// 如果输入值为空
								Toast.makeText(SetValueActivity.this, getResources().getString(R.string.zhi_bu_neng), Toast.LENGTH_SHORT)
										.show();
								return;
							} else {
								if(type==1){//按钮重命名
									m_tvBtnName.setText(newValue);//直接更改当前按钮的名称
						    		m_tvTitleName.setText(getResources().getString(R.string.an_niu)+newValue);
									ButtonInfoDao dao=new ButtonInfoDao(SetValueActivity.this);
									// NowButton is the same object as the one in buttonList, so
									// the picker shows the new name as well. The database update
									// and the UPDATE_BUTTON_NAME broadcast carry the name beyond
									// this screen.
									NowButton.setName(newValue);
									dao.updateData(NowButton);
									dao.closeDb();
									//发送广播，通知按钮名称已更改
									sendBroadcast(new Intent("UPDATE_BUTTON_NAME").putExtra("button", NowButton));
								}else if(type==3){//点动值
									// Anything above 255 is refused because the value is sent as
									// one byte on commit. An accepted value only changes the label
									// until then.
									if(Integer.parseInt(newValue)>255){
										Toast.makeText(SetValueActivity.this, getResources().getString(R.string.qing_shu_zhi), Toast.LENGTH_SHORT)
										.show();
									}else{
										m_tvDianValue.setText(newValue +getResources().getString(R.string.sMiao));
									}
								}
								return;
							}
					}
				}, str);
		areaAddDialog.show();
	}
	/**
	 * 弹出选择要配置的对话框，确定选择
	 */
	private void selectButton(){
		// The view and window are created once and reused. The close listeners and the adapter
		// below are set again on every call.
		if (popupWindowButtons == null) {
			popupWindowButtons = LayoutInflater.from(this).inflate(R.layout.popup_window_wifi, null);
			m_lvButtons=(ListView)popupWindowButtons.findViewById(R.id.lvModer);
		}
		if (m_pwButtonSelect == null) {
			// A full-screen window in which the four edge views act as the outside area that
			// closes it.
			m_pwButtonSelect = new PopupWindow(popupWindowButtons, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		((TextView)popupWindowButtons.findViewById(R.id.titles)).setText(getResources().getString(R.string.xuan_ze_an));
		popupWindowButtons.findViewById(R.id.imgDis).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_pwButtonSelect.dismiss();
			}
		});
		popupWindowButtons.findViewById(R.id.vTop).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_pwButtonSelect.dismiss();
			}
		});
		popupWindowButtons.findViewById(R.id.vBottom).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_pwButtonSelect.dismiss();
			}
		});
		popupWindowButtons.findViewById(R.id.vLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_pwButtonSelect.dismiss();
			}
		});
		popupWindowButtons.findViewById(R.id.vRight).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_pwButtonSelect.dismiss();
			}
		});
		ButtonListAdapter adapter=new ButtonListAdapter(SetValueActivity.this, buttonList);
		m_lvButtons.setAdapter(adapter);
		m_lvButtons.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// Switching button reopens blIsQuery and sends the 0x1a frame, so the mode, jog
				// time and timers are refilled for the new button.
				NowButton=buttonList.get(position);
	    		m_tvTitleName.setText(getResources().getString(R.string.an_niu)+NowButton.getName());
	    		m_tvBtnName.setText(NowButton.getName());
	    		m_pwButtonSelect.dismiss();
	    		blIsQuery=true;
	    		byte[] frame = new byte[20];
	    		frame[0]=(byte)0xaa;
	    		frame[1]=0x1a;
	    		frame[19]=(byte)0xbb;		
	    		String sendData=BaseVolume.bytesToHexString(frame);
	    		MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
	    		GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
	  		}
	  	});
		
		// Focusable so that the window takes the touches and key events while it is shown.
		m_pwButtonSelect.setFocusable(true);
		m_pwButtonSelect.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}
	/**
	 * 显示弹框
	 */
	private void showEditDevice() {
		// Listeners are attached only when the view is first inflated.
		if (popupWindowViewLong == null) {
			popupWindowViewLong = LayoutInflater.from(this).inflate(R.layout.popupwindo_button_mode, null);
			//周围事件
			popupWindowViewLong.findViewById(R.id.vLeft).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vRight).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vTop).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vBottom).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.tvMoRen).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Default mode changes only the screen and type; nothing is sent until commit.
					m_tvMode.setText(getResources().getString(R.string.mo_ren));
					type=0;
					m_rlDianDong.setVisibility(View.GONE);
					m_llDingShi.setVisibility(View.GONE);
					m_popupWindowLong.dismiss();
				}
			});
			popupWindowViewLong.findViewById(R.id.tvDianDong).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_tvMode.setText(getResources().getString(R.string.dian_dong));
					type=1;
					m_rlDianDong.setVisibility(View.VISIBLE);
					m_llDingShi.setVisibility(View.GONE);
					m_popupWindowLong.dismiss();
					// Reopens blIsQuery so the reply to the 0x15 frame below is accepted.
					blIsQuery=true;
					byte[] frame = new byte[20];
					frame[0]=(byte)0xaa;
					frame[1]=0x15;
					frame[19]=(byte)0xbb;		
					String sendData=BaseVolume.bytesToHexString(frame);
					MessageEntity msg = new MessageEntity(sendData, "000000", NowDevice.getUid());
					GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msg, null);
				}
			});
			popupWindowViewLong.findViewById(R.id.tvDingShi).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_tvMode.setText(getResources().getString(R.string.ding_shi));
					type=2;
					m_rlDianDong.setVisibility(View.GONE);
					m_llDingShi.setVisibility(View.VISIBLE);
					m_popupWindowLong.dismiss();
					// Reopens blIsQuery so the timer replies for the query in queryTimers are
					// accepted.
					blIsQuery=true;
					// The list is cleared before the timer query, because its replies only append;
					// the list view is handed the emptied list.
					queryTimers();
				}
			});
		}
		if (m_popupWindowLong == null) {
			m_popupWindowLong = new PopupWindow(popupWindowViewLong, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		m_popupWindowLong.setFocusable(true);
		m_popupWindowLong.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver stops updating views once the
		// screen is destroyed.
		unregisterReceiver(broadcastReceiver);
	}
	

}
