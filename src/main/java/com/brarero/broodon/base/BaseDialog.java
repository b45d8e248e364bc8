/*
 * Builds a simple prompt from one layout. getDialog fills in the title and message and wires up to
 * two buttons, which report as BUTTON_POSITIVE and BUTTON_NEGATIVE. A button whose text is null is
 * hidden, which is how the one-button form works.
 */
package com.brarero.broodon.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.changniannian.broodon.R;

/**
 * Prompt with a title, a message and one or two buttons (the update prompt: "升级" / "忽略").
 * The button listeners get the dialog and close it themselves.
 */
public class BaseDialog extends Dialog {

	private TextView titleView;
	private TextView messageView;
	private Button button1;
	private Button button2;

	public BaseDialog(Context context) {
		super(context, R.style.Dialog);
		// Inflated without a parent, because setContentView attaches it to the dialog's window.
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_base, null);
		titleView = (TextView) layout.findViewById(R.id.dialog_title);
		messageView = (TextView) layout.findViewById(R.id.dialog_message);
		button1 = (Button) layout.findViewById(R.id.button1);
		button2 = (Button) layout.findViewById(R.id.button2);
		setContentView(layout);
	}

	public static BaseDialog getDialog(Context context, String title, String msg, String btn1,
			DialogInterface.OnClickListener listener1) {
		// Passing null as the second button's text hides that button.
		return getDialog(context, title, msg, btn1, listener1, null, null);
	}

	public static BaseDialog getDialog(Context context, String title, String msg, String btn1,
			DialogInterface.OnClickListener listener1, String btn2,
			DialogInterface.OnClickListener listener2) {
		BaseDialog dialog = new BaseDialog(context);
		dialog.titleView.setText(title);
		dialog.messageView.setText(msg);
		// button1 always reports as positive and button2 as negative, whatever their text.
		dialog.bindButton(dialog.button1, btn1, listener1, DialogInterface.BUTTON_POSITIVE);
		dialog.bindButton(dialog.button2, btn2, listener2, DialogInterface.BUTTON_NEGATIVE);
		return dialog;
	}

	/** Sets the background drawable of the first button. */
	public void setButton1Background(int drawableRes) {
		button1.setBackgroundResource(drawableRes);
	}

	private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener,
			final int which) {
		// Null text hides the button, while an empty string still shows it, blank.
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener leaves the button visible but inert. The dialog is never closed
				// here, only by the listener.
				if (listener != null) {
					listener.onClick(BaseDialog.this, which);
				}
			}
		});
	}
}
