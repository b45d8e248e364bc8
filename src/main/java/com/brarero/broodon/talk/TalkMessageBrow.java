/*
 * Shows the conversation between the logged-in user and the user passed in the intent, loading it
 * page by page through pull-to-refresh. onCreate sets the title and the compose button, then
 * pushToRefresh installs the refresh handler, and a delayed autoRefresh starts the first load.
 * Each refresh increments page and calls inteDate. Its static TalkBrowse handler merges the
 * returned messages into listMessage and rebuilds the list adapter.
 */
package com.brarero.broodon.talk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.talk.VO.MessageVO;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.Tools;
import com.brarero.util.CommonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkMessageBrow extends BaseActivity {
	ListView brows_list;
	/**
	 * Static, so it is shared by all instances; the compose click overwrites it from Tools.getName
	 * and then reads the receive and send entries.
	 */
	static HashMap<String,String> name =new HashMap<String,String>();
	UserVO userVO;
	int page = 0 ;
	/**
	 * Holds every message fetched so far, in display order; responses add to it and never replace
	 * it.
	 */
	List<MessageVO> listMessage = new ArrayList<MessageVO>();
	PtrClassicFrameLayout ptrFrame = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talkmessagebrow);
		brows_list = (ListView) findViewById(R.id.brows_list);
		userVO =  (UserVO) getIntent().getExtras().getSerializable("otherUser");
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		// The title falls back from friend name to nickname, then user name, then phone; if all of
		// them are empty, the layout's own title is kept.
		if(!CommonUtil.isEmpty(userVO.getFriendName())){
			tv_top_title.setText(userVO.getFriendName());
		}else if (!CommonUtil.isEmpty(userVO.getUserNicename())){
			tv_top_title.setText(userVO.getUserNicename());
		}else if (!CommonUtil.isEmpty(userVO.getUserName())){
			tv_top_title.setText(userVO.getUserName());
		}else if (!CommonUtil.isEmpty(userVO.getUserTel())){
			tv_top_title.setText(userVO.getUserTel());
		}
		
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.layout_title_right).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				name = Tools.getName(TalkMessageBrow.this, listMessage, userVO);
				Intent it = new Intent(TalkMessageBrow.this, NianNianActivity.class);
				// The state is 3 normally and 5 when the other user's phone equals the logged-in
				// user's own phone; it goes to NianNianActivity together with the two names.
				int state = 3;
				if(UserUtil.getUser(TalkMessageBrow.this).getUsers().getUserTel().equals(userVO.getUserTel()))
					state = 5;
				FriendVO send = new FriendVO();
				send.setUserTel(userVO.getUserTel());
				send.setFriendId(userVO.getUserId());
				Bundle bund = new Bundle();
				bund.putSerializable("send", send);
				bund.putInt("state", state);
				bund.putString("receive", name.get("receive"));
				bund.putString("senduser", name.get("send"));
				it.putExtras(bund);
				startActivity(it);

			}
			
		});
		// Must run first, because it assigns ptrFrame, which the delayed autoRefresh below uses.
		pushToRefresh();
		// Runs 100 ms later on the frame; autoRefresh leads to onRefreshBegin, which makes the
		// first load with page 1.
		ptrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrFrame.autoRefresh();
			}
		}, 100);
	}
	
	
	@Override
	public void pushToRefresh() {
		ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.fragment_rotate_header_with_view_group_frame);
		ptrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				page++;
				inteDate();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,content, header);
			}
		});
		
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setResistance(1.7f);
		ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrame.setDurationToClose(200);
		ptrFrame.setDurationToCloseHeader(1000);
		ptrFrame.setPullToRefresh(false);
		ptrFrame.setKeepHeaderWhenRefresh(true);
	}
	static class TalkBrowse extends Handler {
		WeakReference<TalkMessageBrow> mActivity;

		TalkBrowse(TalkMessageBrow activity) {
			mActivity = new WeakReference<TalkMessageBrow>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final TalkMessageBrow theActivity = mActivity.get();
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
						Gson gson = new Gson();
						List<MessageVO> list = gson.fromJson(
								value,
								new TypeToken<List<MessageVO>>() {
								}.getType());
						// An empty page leaves the list and adapter untouched, although page has
						// already advanced.
						if(list.size() > 0){
							if (theActivity.page == 1)
								theActivity.listMessage.addAll(list);
							else {
								for (int i = list.size(); i > 0; i--) {
									theActivity.listMessage.add(0, list.get(i - 1));
								}
							}
							// A new adapter is set over the shared list on every response, so only
							// the first page jumps to the last row below.
							TalkMessageAdapter talkMessageAdapter = new TalkMessageAdapter(theActivity,theActivity.listMessage,theActivity.userVO);
							theActivity.brows_list.setAdapter(talkMessageAdapter);
							if (theActivity.page == 1) {
								theActivity.brows_list.setSelection(theActivity.listMessage.size() - 1);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			// Runs for every message code and after a caught JSONException, so the refresh header
			// is closed in those cases too.
			if(theActivity.ptrFrame != null)
				theActivity.ptrFrame.refreshComplete();
			super.handleMessage(msg);
		}
	}
	
	/**
	 * 聊天读取数据
	 */
	public void inteDate() {
		showLoadingDialog("正在加载，请稍后...");
		RequestUtil requestUtil = new RequestUtil();
		// Both sides are sent by id and phone: the logged-in user comes from UserUtil and the
		// other user from the intent, along with the current page.
		UserVO user = UserUtil.getUser(TalkMessageBrow.this).getUsers();
		String url = "https://api.example/mm/messageNew";
		Map<String, String> prams = new HashMap<String, String>();
		Handler mHandler = new TalkBrowse(this);
		prams.put("selfUserId",""+ user.getUserId());
		prams.put("selfTel", user.getUserTel());
		prams.put("otherUserId",""+ userVO.getUserId());
		prams.put("otherTel", userVO.getUserTel());
		prams.put("page", "" + page);
		requestUtil.request(url, Request.Method.POST, prams, null, mHandler,
				TalkMessageBrow.this);
	}

}
