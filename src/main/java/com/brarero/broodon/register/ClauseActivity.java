/*
 * Shows the terms page from R.layout.activity_clause, sets the title text and leaves through
 * BaseActivity's defaultFinish when the title bar's left button is tapped.
 */
package com.brarero.broodon.register;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;

/**
 * 使用条款: the terms page opened from the registration screen; the text is in the layout.
 */
public class ClauseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clause);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("使用条款");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
	}
}
