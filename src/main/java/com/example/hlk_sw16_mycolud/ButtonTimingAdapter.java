package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.hlk_sw16.dao.ButtonTimerInfoCache;

import java.util.List;

/**
 * 按钮定时列表的适配器：开或关、时间、重复的星期
 */
public class ButtonTimingAdapter extends BaseAdapter {
	/** 星期位串(最高位在前)中周一到周日各位：周一为最低位 */
	private static final int[] WEEK_DAYS = { R.string.Mon, R.string.Tues, R.string.Wen, R.string.Thurs,
			R.string.Fri, R.string.Sat, R.string.Sun };

	private List<ButtonTimerInfoCache> timers;
	private Context mContext;

	public ButtonTimingAdapter(List<ButtonTimerInfoCache> timers, Context context) {
		this.timers = timers;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return timers.size();
	}

	@Override
	public Object getItem(int position) {
		return timers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_device_timing, parent, false);
		}
		ButtonTimerInfoCache timer = timers.get(position);
		((TextView) view.findViewById(R.id.tvAction))
				.setText(timer.isBlAction() ? R.string.sKai : R.string.sGuan);
		((TextView) view.findViewById(R.id.tvA)).setText(String.format("%02d:%02d",
				Integer.parseInt(timer.getStrHour()), Integer.parseInt(timer.getStrMinute())));
		String bits = timer.getStrWeek();
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < WEEK_DAYS.length; i++) {
			if (bits.charAt(bits.length() - 1 - i) == '1') {
				days.append(mContext.getString(WEEK_DAYS[i])).append(' ');
			}
		}
		((TextView) view.findViewById(R.id.tvRepet)).setText(days.toString().trim());
		return view;
	}
}
