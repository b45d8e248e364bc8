/*
 * Shows download progress in a themed dialog. Callers update each part separately through its
 * setters, which write straight to the views and so must run on the UI thread.
 */
package com.brarero.broodon.base;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;

/**
 * Download progress dialog: title, message, a 0-100 bar, the percentage and the downloaded size.
 */
public class SimpleProgressDialog extends Dialog {

	private TextView titleView;
	private TextView messageView;
	private ProgressBar progressBar;
	private TextView scheduleView;
	private TextView sizeView;

	public SimpleProgressDialog(Context context) {
		super(context, R.style.Dialog);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_simple_progress, null);
		titleView = (TextView) layout.findViewById(R.id.dialog_title);
		messageView = (TextView) layout.findViewById(R.id.dialog_message);
		progressBar = (ProgressBar) layout.findViewById(R.id.progress);
		scheduleView = (TextView) layout.findViewById(R.id.schedule);
		sizeView = (TextView) layout.findViewById(R.id.size);
		// A max of 100 makes setProgress a percentage; ProgressBar clamps values outside 0–100.
		progressBar.setMax(100);
		setContentView(layout);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Overridden so the layout's own title view shows the text, not only the window title.
		super.setTitle(title);
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	/** Progress in percent, 0-100. */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}

	/** Percentage text, e.g. "42%". */
	public void setScheduleText(String text) {
		scheduleView.setText(text);
	}

	/** Size text, e.g. "1.2 MB/3.4 MB". */
	public void setDownSizeText(String text) {
		sizeView.setText(text);
	}
}
