/*
 * Sets the main layout and adds MainFragment into R.id.main_content.
 */
package com.brarero.broodon.talk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.changniannian.broodon.R;

import com.brarero.broodon.MainFragment;

/**
 * Main shell after sign-in: hosts MainFragment, which shows its tabs in R.id.tab_content.
 */
public class BaseMainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_main);
		// On recreation the FragmentManager restores the earlier MainFragment itself, so adding it
		// only on a fresh start avoids a second copy stacked in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_content, new MainFragment()).commit();
		}
	}
}
