/*
 * Loads the logged-in user's friends, grouped, into an expandable list, lets the user filter them,
 * and returns the tapped friend to the caller. onCreate calls initData, which requests the groups.
 * MyHandler2 stores them in friendList and calls initView to build the adapter. Each text change
 * runs search(), which builds filtered copies in tempFriendList and swaps them into the adapter,
 * or restores friendList when the text is empty. search() uses the adapter, which exists only once
 * the first reply has been handled.
 */
package com.brarero.broodon.addressBook;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendGroupVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择好友列表页面
 */
public class SelectFriendActivity extends BaseActivity {

	EditText editText;
	AddressBookAdapter adapter;
	private List<FriendGroupVO> friendList;// 查询后的结果集
	/**
	 * One list is reused for every search and cleared at the start of each; while a filter is
	 * active the adapter holds this same instance.
	 */
	private List<FriendGroupVO> tempFriendList = new ArrayList<FriendGroupVO>();
	ExpandableListView expandableListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_friend);

		View titleRightLayout = findViewById(R.id.layout_title_right);
		titleRightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectFriendActivity.this.finish();
			}
		});
		
		editText = (EditText) findViewById(R.id.search_editText);
		// The keyboard starts hidden so the friend list is visible on entry.
		editText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(
		INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

		final ImageView clearImageView = (ImageView)findViewById(R.id.clearImageView);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Both branches filter; only the clear icon's visibility differs, so emptying the
				// box restores the full list.
				if(!CommonUtil.isEmpty(s.toString())){
					search();
					clearImageView.setVisibility(View.VISIBLE);
				}else{
					search();
					clearImageView.setVisibility(View.GONE);
				}
			}
		});
		
		// 马上清空搜索关键字
		clearImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		
		initData();
		
	}
	
	/**
	 * 初始化用户以及相关数据
	 */
	private void initData() {
		// MyHandler2 dismisses this dialog for every message, including failures.
		showLoadingDialog("正在加载，请稍后...");
		RequestUtil requestUtil = new RequestUtil();
		UserAndExtendsVO userVO = UserUtil.getUser(SelectFriendActivity.this);
		
		// The current user's id from UserUtil goes into the query string; a stored login is
		// required.
		String url = "https://app.demo-server.example/friend/getFriendGroupByUserId" + "?userId=" + userVO.getUsers().getUserId();
		
		MyHandler2 myHandler2 = new MyHandler2(this);
		requestUtil.request(url, Request.Method.GET, null, null, myHandler2, SelectFriendActivity.this);
	}

	private void initView(){
		// The adapter starts on the full friendList; search() later replaces its list without
		// creating a new adapter.
		adapter = new AddressBookAdapter(SelectFriendActivity.this, friendList);
		
		expandableListView = (ExpandableListView) findViewById(R.id.list);
		expandableListView.setAdapter(adapter);
		
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// The list height is recomputed after every expand and collapse, and once more
				// after the initial expansion below.
				setListViewHeightBasedOnChildren(expandableListView);
			}
		});
		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				setListViewHeightBasedOnChildren(expandableListView);
			}
		});
		
		// 隐藏每组左侧箭头图标
		expandableListView.setGroupIndicator(null);
		
		// 隐藏列表项点击时底部背景色
		ColorDrawable drawable_tranparent_ = new ColorDrawable(Color.TRANSPARENT);
		expandableListView.setSelector(drawable_tranparent_);
		
		//  展开列表项
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}
		
		setListViewHeightBasedOnChildren(expandableListView);
		
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override  
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// 选中的好友
				FriendVO friendVO = adapter.getList().get(groupPosition).getFriendList().get(childPosition);
				
				Intent intent = new Intent();
				intent.putExtra("friendVO", friendVO);
				setResult(RESULT_OK, intent);
	    		SelectFriendActivity.this.finish();
	    		
				return false;
			}
		});
	}

	/**
	 * 根据输入关键字搜索结果集
	 */
	public void search() {

		// The previous filter result is cleared first, so results never accumulate across
		// keystrokes.
		String searchText = editText.getText().toString();
		tempFriendList.clear();
		
		// Empty text puts the unfiltered groups back.
		if(CommonUtil.isEmpty(searchText)){

			adapter.setList(friendList);
			adapter.notifyDataSetChanged();

		}else{
			// Before the groups have loaded, friendList is null and filtering does nothing.
			if(friendList != null){
				//  循环用户好友列表
				for (int i = 0; i < friendList.size(); i++) {
					
					FriendGroupVO friendGroupVO = friendList.get(i);
					List<FriendVO> list = friendGroupVO.getFriendList();
					// Each group is copied with its id, owner and name; a null name becomes "未分组".
					// A group is added even when none of its friends match, so it appears empty.
					FriendGroupVO tempGroup = new FriendGroupVO();
					tempGroup.setGroupId(friendGroupVO.getGroupId());
					tempGroup.setGroupName(friendGroupVO.getGroupName()==null ? "未分组" : friendGroupVO.getGroupName());
					tempGroup.setGroupUserid(friendGroupVO.getGroupUserid());
					
					// Matching is a case-sensitive substring test in the order user name,
					// nickname, friend content, phone. The continue statements add each friend at
					// most once; for example, "138" matching both name and phone adds the friend
					// once.
					for (FriendVO friendVO : list) {
						
						//  根据用户名搜索关键字
						if(!CommonUtil.isEmpty(friendVO.getUserName()) && friendVO.getUserName().contains(searchText)){
							tempGroup.getFriendList().add(friendVO);
							continue;
						}
						
						//  根据昵称搜索关键字
						if(!CommonUtil.isEmpty(friendVO.getUserNicename()) && friendVO.getUserNicename().contains(searchText)){
							tempGroup.getFriendList().add(friendVO);
							continue;
						}
						
						//  根据好友的签名信息搜索关键字
						if(!CommonUtil.isEmpty(friendVO.getFriendContent()) && friendVO.getFriendContent().contains(searchText)){
							tempGroup.getFriendList().add(friendVO);
							continue;
						}
						
						//  根据手机号搜索关键字
						if(!CommonUtil.isEmpty(friendVO.getUserTel()) && friendVO.getUserTel().contains(searchText)){
							tempGroup.getFriendList().add(friendVO);
							continue;
						}
						
					}
					
					tempFriendList.add(tempGroup);
				}
				
				adapter.setList(tempFriendList);
				adapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * Handles the group-list reply. A "what" of -1 shows a connection-error toast and 1 parses the
	 * body; every message dismisses the loading dialog first.
	 */
	static class MyHandler2 extends Handler {

		WeakReference<SelectFriendActivity> mActivity;

		MyHandler2(SelectFriendActivity activity) {
			mActivity = new WeakReference<SelectFriendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			SelectFriendActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			
			theActivity.dismissLoadingDialog();

			switch (msg.what) {
			case -1:
				Toast toast = Toast.makeText(theActivity, "连接服务器异常",Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						String value = jsonObject.getString("value");
						Gson gson = new Gson();
						// The parsed groups replace friendList, and initView builds a fresh
						// adapter over them.
						theActivity.friendList = gson.fromJson(value, new TypeToken<List<FriendGroupVO>>() {}.getType());
						
						theActivity.initView();
						
					}else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			// The rotating loading layout is hidden after every message, whatever the outcome.
			theActivity.hiddenRotateLoadingDataLayout();
			super.handleMessage(msg);
		}
	}
		
}
