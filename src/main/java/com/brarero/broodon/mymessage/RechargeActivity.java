/*
 * Shows the recharge page from R.layout.activity_recharge, sets its title text and closes itself
 * when the title bar's left button is tapped; nothing else runs here.
 */
package com.brarero.broodon.mymessage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

/**
 * 充值: a plain page with a title and a back button; it takes no payment.
 */
public class RechargeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("充值");

		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to the screen below in the back stack, and no result is set.
				RechargeActivity.this.finish();
			}
		});
	}
}
