/*
 * Shows a static screen titled 爱好 that closes when the title bar's left button is tapped.
 */
package com.brarero.broodon.mymessage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

public class HobbyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hobby);
		TextView tv_top_title = (TextView) this
				.findViewById(R.id.tv_top_title);
		tv_top_title.setText("爱好");
		
		// 返回
		LinearLayout btn_title_left = (LinearLayout) this
				.findViewById(R.id.btn_title_left);
		// Finishing returns to whichever screen started this one, with no result set.
		btn_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HobbyActivity.this.finish();
			}
		});
	}

}
