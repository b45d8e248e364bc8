package com.brarero.broodon.talk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.changniannian.broodon.R;

/**
 * Main shell after sign-in: hosts the tab fragment in R.id.tab_content.
 */
public class BaseMainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_main);
	}
}
