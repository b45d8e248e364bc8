/*
 * Shows the day_time_protect layout as a standalone screen with an empty title, and closes through
 * defaultFinish when the title bar's left button is tapped.
 */
package com.brarero.broodon.day;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;

public class DayTimeProtectActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_time_protect);
		
		TextView textView = (TextView) findViewById(R.id.tv_top_title);
		textView.setText("");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				defaultFinish();
			}
		});
	}
}
