/*
 * Activity that shows two swipeable pages in a ViewPager with a cursor image sliding under them,
 * and opens a TCP socket to the address and port passed in its Intent. JFrameClass is built from
 * both page views to wire up their controls. The socket and thread fields are static, so a socket
 * still open from an earlier instance to the same address and port is reused by SocketConnect,
 * which runs on a thread of its own, since Android allows no network access on the UI thread. Any
 * message sent to the handler tears the connection down and reconnects, and onDestroy does the
 * same teardown without reconnecting. Both teardowns only run when rdc is non-null.
 */
package com.example.hlk_sw16_mycolud;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vveye.T2u;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SW16 extends BaseActivity implements View.OnClickListener {
	private MyPagerAdapter mypageradapter;
	private List<View> viewList;
	private View view1, view2, view3;
	private Button btn;

	// 动画图片
	private ImageView cursor;
	// 动画图片偏移量
	private int offset = 0;
	// 当前页卡编号
	private int currIndex = 0;
	// 动画图片宽度
	private int bmpw = 0;
	private int displayWidth, displayHeight;
	private TextView Ltishi; // 状态文字显示
	private static Socket socket = null;
	private static Thread rdc = null;
	/**
	 * Frame template whose byte 1 is overwritten with a command before use; SocketConnect sets it
	 * to 0x1E.
	 */
	private byte[] frame = { (byte) 0xAA, 0x0F, 0x01, 0x01, 0x01, 0x01, 0x01,
			0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
			0x01, (byte) 0xBB };
	// 关闭当前连接后重新建立网络连接
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Teardown order: stop the receive loop, call T2u.Exit, then close and drop the static
			// socket so SocketConnect builds a new one.
			if (rdc != null) {
				rdcRunnable.Stop();
				T2u.Exit();
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
			new Thread(connectRunnable).start();
		}
	};
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			SocketConnect();
		}
	};
	String strIP, port, flag; // 网络相关参数
	private ViewPager viewPager;
	private ReceiveDataClass rdcRunnable;
	private Button Bgaoji;
	private Image temp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sw16);
		// 获取网络连接状态参数
		strIP = getIntent().getStringExtra("strIP");
		port = getIntent().getStringExtra("port");
		flag = getIntent().getStringExtra("flag");
		// 获取显示屏的参数
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		Log.i("TEST", "displayWidth=" + displayWidth);
		Log.i("TEST", "displayHeight=" + displayHeight);

		// 初始化控件
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		LayoutInflater mLi = this.getLayoutInflater();
		view1 = mLi.inflate(R.layout.layout1, null);
		view2 = mLi.inflate(R.layout.layout2, null);
		
		Ltishi = (TextView) view1.findViewById(R.id.Ttishi);
		if (flag.equals("lan")) {
			Ltishi.setText(getResources().getString(R.string.lanconnected));
		} else if (flag.equals("remote")) {
			Ltishi.setText(getResources().getString(R.string.remoteconnected));
		}
		// 初始化控件
		new JFrameClass(this, view1, view2);

		// 初始化需要滑动的页面
		viewList = new ArrayList<View>();

		// viewList must be filled before initCursorPos, which divides the screen width by its
		// size.
		viewList.add(view1);
		viewList.add(view2);

		// 初始化图片滑动标识光标
		initCursorPos();
		// 初始化Adapter
		mypageradapter = new MyPagerAdapter(viewList);
		viewPager.setAdapter(mypageradapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		// 建立网络连接
		new Thread(connectRunnable).start();
		
		Bgaoji = (Button) view1.findViewById(R.id.GaoJi); // 高级按键
		Bgaoji.setOnClickListener(SW16.this);
	}

	public void initCursorPos() {
		cursor = (ImageView) findViewById(R.id.cursor);
		bmpw = BitmapFactory.decodeResource(getResources(), R.drawable.a)
				.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the cursor under the first page slot, e.g. a 1080 px screen, 2 pages and a 100
		// px bitmap give (540-100)/2 = 220.
		offset = (screenW / viewList.size() - bmpw) / 2; // 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置初始动画标识位置

		Log.i("TEST", "screenW=" + screenW);
		Log.i("TEST", "viewList.size()=" + viewList.size());
	}

	private void SocketConnect() {
		Log.e("SW16", "Socket开始连接...");
		try {
			InetAddress serverAddr = InetAddress.getByName(strIP);
			Log.i("TurnOnThread", "strIP=" + strIP);
			Log.i("TurnOnThread", "serverAddr=" + serverAddr.toString());
			// The Socket constructor connects immediately and blocks the calling thread; an
			// existing static socket is reused without reconnecting only when it leads to the same
			// address and port.
			if (socket == null || !socket.getInetAddress().equals(serverAddr) || socket.getPort() != Integer.parseInt(port))
				socket = new Socket(serverAddr, Integer.parseInt(port));
			if (socket.isConnected()) {
				Log.e("TurnOnThread", "socket is Connected()");
				// Puts command 0x1E (query the 16 states) into the template and sends it.
				frame[1] = 0x1E;
				socket.getOutputStream().write(frame);
				runOnUiThread(startReader);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Runs on the UI thread: the toast, and the reader, whose handler updates the widgets on the
	 * thread that creates it.
	 */
	private Runnable startReader = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(SW16.this, "连接成功！", Toast.LENGTH_SHORT).show();
			// 开启接收数据线程
			rdcRunnable = new ReceiveDataClass(SW16.this, socket, null);
			rdc = new Thread(rdcRunnable);
			rdc.start();
		}
	};

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.GaoJi:
			System.out.println("你点击了高级按钮");
			// Index 1 is view2, the second page; true makes the switch animate.
			viewPager.setCurrentItem(1, true); // 滑动，切换到第二页
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("SW16结束================================");
		// 关闭接收数据线程，否则退出了程序java线程还在运行
		if (rdc != null) {
			rdcRunnable.Stop();
			T2u.Exit();
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			socket = null;
			rdc = null;
		}
	}

	// 页卡切换监听
	public class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed when the listener is constructed, so offset and bmpw must already be set by
		 * initCursorPos; e.g. offset 220 and bmpw 100 give one = 540 and two = 1080.
		 */
		int one = offset * 2 + bmpw;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		/**
		 * 当新的页面被选中时调用 页面被选中
		 * 
		 * @param position
		 *            新的页面的position 滑动结束，即切换完毕或者加载完毕
		 */
		@Override
		public void onPageSelected(int position) {
			// The animation moves the cursor from the slot of currIndex to the slot of position,
			// and setFillAfter keeps it at the new slot.
			Animation animation = null;
			switch (position) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			}
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		/**
		 * 当当前页面被滑动时调用 position :当前页面，及你点击滑动的页面 positionOffset:当前页面偏移的百分比
		 * positionOffsetPixels:当前页面偏移的像素位置
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/** 当滑动状态改变时调用 state滑动状态*/
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * 定义适配器
	 */
	public class MyPagerAdapter extends PagerAdapter {
		// 界面列表
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是要展示的页面
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			System.out.println("isViewFromObject=" + (view == object));
			// Pages are identified by the View objects themselves, because instantiateItem returns
			// the view it added.
			return view == object;
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页面数量
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			System.out.println("destroyItem" + position);
			// Removes the view at that position from the container; the list itself is not
			// changed, so the page can be added again later.
			container.removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			container.addView(mListViews.get(position));// 添加页卡
			System.out.println("instantiateItem" + position);
			return mListViews.get(position);
		}

	}

}
