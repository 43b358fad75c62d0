/*
 * Shows a list of strings in a themed dialog; tapping an entry closes the dialog and then hands
 * the entry's zero-based position to the listener given through setListener.
 */
package com.example.hlk_sw16_view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.hlk_sw16_mycolud.R;

import java.util.List;

/**
 * 菜单对话框：列出各项，点击一项把它的序号交给监听者并关闭
 */
public class AddMenuWindowDialog extends Dialog {

	public interface PeriodListener {
		void refreshListener(int number);
	}

	/**
	 * Null until setListener is called; the item click calls it with no check, so it must be set
	 * before any item is tapped.
	 */
	private PeriodListener listener;

	public AddMenuWindowDialog(Context context, int theme, List<String> items) {
		super(context, theme);
		setContentView(R.layout.window_add_menu);
		ListView lvMenu = (ListView) findViewById(R.id.lvMenu);
		lvMenu.setAdapter(new ArrayAdapter<String>(context, R.layout.item_menu_select, R.id.textview, items));
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				listener.refreshListener(position);
			}
		});
	}

	public void setListener(PeriodListener listener) {
		this.listener = listener;
	}
}
