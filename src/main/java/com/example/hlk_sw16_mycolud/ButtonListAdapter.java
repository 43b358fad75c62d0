package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.hlk_sw16.dao.ButtonInfoCache;

import java.util.List;

/**
 * 选择按钮列表的适配器：每行显示按钮名称
 */
public class ButtonListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ButtonInfoCache> buttons;

	public ButtonListAdapter(Context context, List<ButtonInfoCache> buttons) {
		this.mContext = context;
		this.buttons = buttons;
	}

	@Override
	public int getCount() {
		return buttons.size();
	}

	@Override
	public Object getItem(int position) {
		return buttons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_button_bg, parent, false);
		}
		((TextView) view.findViewById(R.id.tvBtnName)).setText(buttons.get(position).getName());
		return view;
	}
}
