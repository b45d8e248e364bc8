/*
 * Loads a paged list of users from the server and opens a message browse screen for the tapped
 * user. onCreate binds the views and makes the first load through initNote, which posts the userId
 * and the next page number. The static TalkTop3 handler creates the adapter on the first
 * successful response, passes each page to it, and calls showButton to decide whether the
 * load-more button stays visible.
 */
package com.brarero.broodon.talk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.util.RequestUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkListActivity extends BaseActivity {
	ListView talkListView;
	TalkAdapter talkAdapter;
	/**
	 * Page counter sent with every request; initNote increments it before sending, so the first
	 * request carries 1 and the second carries 2.
	 */
	int pages = 0;
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_list);
		talkListView = (ListView) findViewById(R.id.noteListView);
		button = (Button)findViewById(R.id.loadingn);
		initNote();

		((TextView) findViewById(R.id.tv_top_title)).setText("念｜念");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
	}

	/**
	 * True makes the button visible and attaches a listener that loads the next page; false uses
	 * GONE, so the button also takes no space in the layout.
	 */
	public void showButton(boolean flag) {
		if (flag) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initNote();
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
	}

	private void initNote() {
		RequestUtil requestUtil = new RequestUtil();
		// Requires the launching intent to carry extras holding a userId string, which is read
		// again on every load.
		String userId = getIntent().getExtras().getString("userId");
		pages++;
		String url = "https://api.example/m/top2all";
		Map<String, String> prams = new HashMap<String, String>();
		// A new handler is made for each request and holds the activity only weakly, so a response
		// that arrives after the activity is collected is dropped.
		Handler mHandler = new TalkTop3(this);
		prams.put("userId", "" + userId);
		prams.put("pages", "" + pages);
		requestUtil.request(url, Request.Method.POST, prams, null, mHandler, this);
	}
	/**
	 * Only a message whose what is 1 is parsed; any other code goes straight to the teardown after
	 * the switch.
	 */
	static class TalkTop3 extends Handler {
		WeakReference<TalkListActivity> mActivity;

		TalkTop3(TalkListActivity activity) {
			mActivity = new WeakReference<TalkListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final TalkListActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						String value = jsonObject.getString("value");
						int count = jsonObject.getInt("count");
						Gson gson = new Gson();
						final List<UserVO> list = gson.fromJson(value,new TypeToken<List<UserVO>>() {}.getType());
						// The adapter is built only once, on the first successful response, using
						// the server's total count; later pages reuse it and only call refresh.
						if (theActivity.talkAdapter == null) {
							theActivity.talkAdapter = new TalkAdapter(
									theActivity, count);
							theActivity.talkListView
									.setAdapter(theActivity.talkAdapter);

							theActivity.talkListView
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view,int position,long id) {
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putString("sendUserId", "" + theActivity.talkAdapter.getItem(position).getUserId());//获取发送信息人的Id
											intent.putExtras(bundle);
											intent.setClass(theActivity,TalkMessageBrowseActivity.class);
											theActivity.startActivity(intent);
										}
									});
						}
						theActivity.talkAdapter.refresh(list);
						// Example: with a total count of 25 and 20 rows after refresh, the button
						// stays; once the adapter holds 25 rows it is hidden.
						if (theActivity.talkAdapter.getCount() < count) {
							theActivity.showButton(true);
						} else {
							theActivity.showButton(false);
						}
					} else {
						jsonObject.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			// Runs after the switch for every message code and after a caught JSONException, so
			// the loading UI is torn down in those cases too.
			theActivity.hiddenRotateLoadingDataLayout();
			super.handleMessage(msg);
		}
	};
}
