/*
 * Picker screen that lists five fixed anniversary event names and hands the tapped one back to the
 * activity that started it for a result, under the extra "name" with RESULT_OK.
 */
package com.brarero.broodon.day;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ChoiceEventActivity extends BaseActivity {

	ListView lv;
	List eventNames = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choice_event);
		((TextView) findViewById(R.id.tv_top_title)).setText("选择事件");
		LinearLayout button = (LinearLayout) findViewById(R.id.btn_title_left);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult call is made on this path, so the caller gets no "name" extra.
				defaultFinish();
			}
		});

		eventNames.add("生日");
		eventNames.add("表白日");
		eventNames.add("相恋日");
		eventNames.add("第一次接吻日");
		eventNames.add("结婚纪念日");

		lv = (ListView) findViewById(R.id.choiceEv);
		lv.setAdapter(new ChoiceAdapte(this, eventNames));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// The name is read from the tapped row's choice_text view rather than from
				// eventNames by position, so it is whatever text ChoiceAdapte put into that view.
				String name = ((TextView) view.findViewById(R.id.choice_text))
						.getText().toString();
				intent.putExtra("name", name);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
