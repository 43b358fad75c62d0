/*
 * Builds a prompt with two buttons. Builder only stores the title, message, button texts and
 * listeners, and create() makes a new themed dialog, fills the layout from those values and wires
 * each button. The order of the setter calls does not matter, only the values held when create()
 * runs.
 */
package com.example.hlk_sw16_mycolud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * 标题、内容、确定与取消按钮的提示框，用Builder构建
 */
public class ExitAlertDialog extends Dialog {

	public ExitAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Each setter returns the same builder so calls can be chained, and a later call overwrites
	 * the earlier value.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public ExitAlertDialog create() {
			final ExitAlertDialog dialog = new ExitAlertDialog(context, R.style.dialog_style);
			dialog.setContentView(R.layout.dialog_normal_layout);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			// Each button reports the matching DialogInterface constant as which, so one listener
			// can serve both buttons.
			bind(dialog, (TextView) dialog.findViewById(R.id.positiveButton), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, (TextView) dialog.findViewById(R.id.negativeButton), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bind(final ExitAlertDialog dialog, TextView button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			button.setText(text);
			// The click only calls the listener and nothing here dismisses the dialog, so a
			// listener that should close it has to call dismiss itself.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
