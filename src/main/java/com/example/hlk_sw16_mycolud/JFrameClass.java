/*
 * Looks up the widgets of the direct panel SW16 on its two pages and keeps them in public static
 * fields, which ReceiveDataClass updates from the board's answers. Page 1 (layout1) holds the 16
 * relay buttons, built as ButtonClass with the names from RecordData; page 2 (layout2) the settings
 * of the last pressed button: jog (rb1, seconds), timer (rb2, hour, minute, on/off, week days, add
 * and delete) and the list of its time periods. The field names come from the desktop version of
 * this panel (L label, T text field, C combo box, B button); the ids follow Android naming
 * (T TextView, E EditText, S Spinner), so a field and its id differ in the first letter.
 */
package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class JFrameClass {
	private static Context context = null;
	public static ButtonClass[] bc = new ButtonClass[16];
	public static RadioButton rb1, rb2; // 点动，定时
	public static TextView Ldiandong, Lmiao, Lshi, Lfen;
	public static EditText Tmiao; // 点动秒数
	public static Spinner Cshi, Cfen, CkaiOrguan;
	public static CheckBox Yi, Er, San, Si, Wu, Liu, Ri;
	public static Button Bzengjia, Bshanchu;
	private static ListView Ldingshiliebiao; // 时间段列表

	public JFrameClass(Context context, View page1, View page2) {
		JFrameClass.context = context;
		new RecordData(context); // 按钮名称的默认值
		int[] buttonIds = { R.id.bt0, R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6, R.id.bt7,
				R.id.bt8, R.id.bt9, R.id.bt10, R.id.bt11, R.id.bt12, R.id.bt13, R.id.bt14, R.id.bt15 };
		for (int i = 0; i < 16; i++) {
			bc[i] = new ButtonClass((Button) page1.findViewById(buttonIds[i]), i);
		}

		rb1 = (RadioButton) page2.findViewById(R.id.rb1);
		Ldiandong = (TextView) page2.findViewById(R.id.Tdiandong);
		Tmiao = (EditText) page2.findViewById(R.id.Emiao);
		Lmiao = (TextView) page2.findViewById(R.id.Tmiao);
		rb2 = (RadioButton) page2.findViewById(R.id.rb2);
		Lshi = (TextView) page2.findViewById(R.id.Tshi);
		Lfen = (TextView) page2.findViewById(R.id.Tfen);
		Cshi = (Spinner) page2.findViewById(R.id.Sshi);
		Cfen = (Spinner) page2.findViewById(R.id.Sfen);
		CkaiOrguan = (Spinner) page2.findViewById(R.id.SkaiOrguan);
		Yi = (CheckBox) page2.findViewById(R.id.Yi);
		Er = (CheckBox) page2.findViewById(R.id.Er);
		San = (CheckBox) page2.findViewById(R.id.San);
		Si = (CheckBox) page2.findViewById(R.id.Si);
		Wu = (CheckBox) page2.findViewById(R.id.Wu);
		Liu = (CheckBox) page2.findViewById(R.id.Liu);
		Ri = (CheckBox) page2.findViewById(R.id.Ri);
		Bzengjia = (Button) page2.findViewById(R.id.Bzengjia);
		Bshanchu = (Button) page2.findViewById(R.id.Bshanchu);
		Ldingshiliebiao = (ListView) page2.findViewById(R.id.Ldingshiliebiao);
	}

	/**
	 * 显示时间段列表
	 */
	public static void updateList(List<String> list) {
		Ldingshiliebiao.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list));
	}
}
