/*
 * Shows the signed-in user's pending friend requests in a pull-to-refresh list and links to two
 * search screens. onCreate wires the title bar and starts an automatic refresh 100 ms later. Each
 * refresh posts the user id to the friend-request endpoint, and MyHandler parses the reply into
 * list, builds a new FriendNewAdapter and ends the refresh animation. addFriendAccess is set by
 * the adapter when a request is accepted and goes back to the caller when the back button is
 * pressed.
 */
package com.brarero.broodon.addressBook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.FriendNewVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendActivity extends BaseActivity {
	
	ListView listView;
	/**
	 * Replaced on every successful refresh; the adapter receives this same list and edits it
	 * directly.
	 */
	List<FriendNewVO> list ;
	/**
	 * Set to true by FriendNewAdapter after an acceptance and returned by the back button.
	 */
	boolean addFriendAccess=false;
    PtrClassicFrameLayout ptrFrame = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_friend);
		TextView btn_title_mytilte = (TextView) findViewById(R.id.tv_top_title);
		btn_title_mytilte.setText("新的好友");
		LinearLayout address_Layout= (LinearLayout) findViewById(R.id.address_Layout);
		address_Layout.setVisibility(View.VISIBLE);
		address_Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchTOP(v);
				
			}
		});
		LinearLayout addphone= (LinearLayout) findViewById(R.id.addphone);
		addphone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phoneSearch(v);
				
			}
		});
		findViewById(R.id.layout_title_right).setVisibility(View.GONE);
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button always returns RESULT_OK; the extra tells the caller whether
				// anything was accepted.
				Intent intent=new Intent();  
				intent.putExtra("addFriendAccess", addFriendAccess);  
				setResult(RESULT_OK, intent);  
			NewFriendActivity.this.finish();
				
			}
		});
		listView=(ListView)findViewById(R.id.listView);
		// pushToRefresh assigns ptrFrame, so it has to run before ptrFrame is used on the next
		// line.
		pushToRefresh();
		// The refresh starts 100 ms after creation rather than inside onCreate; autoRefresh
		// reaches loadData through onRefreshBegin.
		ptrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrFrame.autoRefresh();
			}
		}, 100);
	}

	@Override
	public void pushToRefresh() {
		ptrFrame = (PtrClassicFrameLayout)this.findViewById(R.id.fragment_rotate_header_with_view_group_frame);
		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadData();
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull is allowed only when the list content is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		ptrFrame.setLastUpdateTimeRelateObject(this);
		// Pull resistance of 1.7; a refresh triggers once the pull reaches 1.2 times the header
		// height.
		ptrFrame.setResistance(1.7f);
		ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrame.setDurationToClose(200);
		ptrFrame.setDurationToCloseHeader(1000);

		// With pull-to-refresh off, the refresh starts when the finger is released rather than as
		// soon as the threshold is passed; the header stays visible while it runs.
		ptrFrame.setPullToRefresh(false);
		ptrFrame.setKeepHeaderWhenRefresh(true);
}
    // 进入手机通讯录搜索界面
    public void phoneSearch(View view)
    {
    	
    	Intent intent =new Intent(NewFriendActivity.this,AddressSearchPhone.class);
    	startActivity(intent);
    	
    }
	private void loadData() {
		// Installed again on every refresh, replacing the previous one. It turns off the pull
		// frame while the list is being dragged and turns it back on at up or cancel; returning
		// false lets the list still scroll.
		listView.setOnTouchListener(new View.OnTouchListener() {

	          @Override
	          public boolean onTouch(View v, MotionEvent event) {
	             switch (event.getAction()) {    
	             case MotionEvent.ACTION_DOWN:    
	                    break;    
	                case MotionEvent.ACTION_UP:    
	                case MotionEvent.ACTION_CANCEL:    
	                    ptrFrame.setEnabled(true);    
	                    break; 
	                case MotionEvent.ACTION_MOVE: 
	                    ptrFrame.setEnabled(false);    
	                    break; 
	             }
	        	return false;
	          }
	      });
		Map<String, String> map = new HashMap<String, String>();
		// The signed-in user's id is the only parameter sent.
		map.put("userId", "" + UserUtil.getUser(NewFriendActivity.this).getUsers().getUserId());

		MyHandler getUserHandler = new MyHandler(this);
		RequestUtil requestUtil = new RequestUtil();
		requestUtil.request("https://server.example/friendNew/getFriendRequest", Request.Method.POST, map, null, getUserHandler,
				NewFriendActivity.this);

	}

    
    
    
	/**
	 * Handles the request-list reply. On what 1 with a "true" result, it parses value into list
	 * and rebuilds the adapter; otherwise it shows the server message.
	 */
	static class MyHandler extends Handler {
		WeakReference<NewFriendActivity> mActivity;

		MyHandler(NewFriendActivity activity) {
			mActivity = new WeakReference<NewFriendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewFriendActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			switch (msg.what) {
			case 1:
				String response = msg.getData().get("response").toString();
				Log.v("response", response);
				try {
					JSONObject json = new JSONObject(response);
					String result = json.get("result").toString();

					// Comparing the text form accepts both a boolean true and the string "true".
					if ("true".equals(result)) {

						String value = json.get("value").toString();
						Gson gson = new Gson();
						// Gson turns the value string into a List of FriendNewVO through the
						// TypeToken.
						theActivity.list=gson.fromJson(value, new TypeToken<List<FriendNewVO>>(){}.getType());
						theActivity.initView();
					} else {
						ToastUtil.show(theActivity, json.get("msg").toString());

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case -1:
				System.out.println(msg.getData());
				break;
			}
			// refreshComplete runs after every message type, so the header also closes after an
			// error or a parse failure.
			if (theActivity.ptrFrame != null) {
				theActivity.ptrFrame.refreshComplete();
			}
			super.handleMessage(msg);
		}
	}
	
	
	 
	// 进入搜索好友界面
	public void searchTOP(View view)
	{
		
			Intent intent =new Intent(NewFriendActivity.this,SearchFriendActivity.class);
			startActivityForResult(intent, 11);
		
		
	}
	public void initView() {
		// A new adapter is created on each refresh that returns entries; with a null or empty list
		// the ListView keeps its current adapter.
		if (list != null && list.size() > 0) {
			FriendNewAdapter adapter = new FriendNewAdapter(this, list);
			listView.setAdapter(adapter);
		}
	}
}
