/*
 * Drives a resend button through a countdown. CountDownTimer calls onTick every countDownInterval,
 * which keeps the TextView disabled and gray and shows the seconds left. It calls onFinish once at
 * the end, which re-enables the button with the title bar colour. Counting begins only when
 * start() is called.
 */
package com.brarero.broodon.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.changniannian.broodon.R;

/** 时间自动消耗 */
public class TimeCountUtil extends CountDownTimer {
	// 按钮
	private TextView btn;
	private Activity mActivity;
	public TimeCountUtil(Activity mActivity, long millisInFuture,
			long countDownInterval, TextView btn) {
		super(millisInFuture, countDownInterval);
		this.mActivity=mActivity;
		this.btn = btn;
	}

	@Override
	@SuppressLint("NewApi")
	public void onTick(long millisUntilFinished) {
		btn.setEnabled(false);
		// Integer division drops the remainder, so 59999 ms shows 59.
		btn.setText(millisUntilFinished / 1000 + "秒后可重发");
		btn.setBackgroundColor(mActivity.getResources().getColor(R.color.gray_btn));
		
		Spannable spannable = new SpannableString(btn.getText().toString());
		// The span covers characters 0 and 1: with 59 seconds left only "59" turns white, and with
		// 9 seconds left "9" and 秒 do.
		spannable.setSpan(new ForegroundColorSpan(Color.WHITE),0,2,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		btn.setText(spannable);
		
	}

	@Override
	@SuppressLint("NewApi")
	public void onFinish() {
		btn.setText("重新发送");
		btn.setEnabled(true);
		btn.setBackgroundColor(mActivity.getResources().getColor(R.color.titlebar_color));
	}
}
