/*
 * Loads the signed-in user's friend groups from the server and shows them as an always-expanded
 * list, then keeps that list in sync with local edits. onCreate calls initData, whose GET reply
 * reaches MyHandler, which stores the parsed groups in list and only then calls initView to build
 * the adapter and listeners. Adding a group, deleting a long-pressed group, finding a friend and
 * returning from a conversation each change adapter.getList() in place and then call
 * notifyDataSetChanged. The network handlers hold the activity weakly and read msg.what: -1 means
 * a connection failure, and 1 means a JSON reply under the "response" key.
 */
package com.brarero.broodon.addressBook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendGroupVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.mymessage.FriendMessageActivity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookActivity extends BaseActivity {
	/**
	 * Stays null until MyHandler parses a successful reply, so initView and anything that reads
	 * the adapter must wait for that reply.
	 */
	private List<FriendGroupVO> list;
	ExpandableListView expandableListView;
	AddressBookAdapter adapter;
	/**
	 * Set by the child-click listener and read back in onActivityResult for request 20 to find the
	 * friend that the conversation screen changed.
	 */
	int groupPosition;
	int childPosition;
	/**
	 * Called only from MyHandler after list has been assigned; each call builds a new adapter over
	 * the current list.
	 */
	private void initView() {
		adapter = new AddressBookAdapter(this, list);

		expandableListView = (ExpandableListView) findViewById(R.id.list);
		expandableListView.setAdapter(adapter);
		expandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		expandableListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
		expandableListView.setGroupIndicator(null);
		ColorDrawable drawable_tranparent_ = new ColorDrawable(android.graphics.Color.TRANSPARENT);
		expandableListView.setSelector(drawable_tranparent_);
		// 默认展开组
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}

		// 长按删除group
		expandableListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// Only group header rows contain expand_image, so long presses on friend rows are
				// ignored; the header's tag on that id holds its group index.
				if (view.findViewById(R.id.expand_image) != null) {
					int groupPosistion = (Integer) (view.getTag(R.id.expand_image));

					// The group with this name is treated as the default group and is never
					// offered for deletion.
					if ("我的好友".equals(adapter.getList().get(groupPosistion).getGroupName())) {
						ToastUtil.show(AddressBookActivity.this, "默认分组不能删除");
					} else {
						int groupId = adapter.getList().get(groupPosistion).getGroupId();
						// Kept for DeletegroupHandler, which removes the list entry at this index
						// once the server confirms.
						currentPosition = groupPosistion;
						showPopupWindow(view, groupId);
					}

				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// 好友开始会话
		expandableListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int _groupPosition, int _childPosition,
					long id) {
				// Reads through list rather than adapter.getList(), and copies the indices into
				// fields for use after the result comes back.
				FriendVO friendVO = list.get(_groupPosition).getFriendList().get(_childPosition);
				Intent intent = new Intent(AddressBookActivity.this, FriendMessageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("friendVO", friendVO);
				groupPosition = _groupPosition;
				childPosition = _childPosition;
				intent.putExtras(bundle);
				startActivityForResult(intent, 20);
				return false;
			}
		});
	}
	PopupWindow popupWindow;
	/**
	 * Stays -1 until a group is long-pressed; DeletegroupHandler removes at this index.
	 */
	private int currentPosition=-1;
	
	private void showPopupWindow(View view,final int GroupId) {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
		Button button = (Button) contentView.findViewById(R.id.popbutton1);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RequestUtil requestUtil = new RequestUtil();
				Map<String, String> params = new HashMap<String, String>();
				DeletegroupHandler deletegroupHandler = new DeletegroupHandler(AddressBookActivity.this);	
				params.put("groupId", "" + GroupId);
				showLoadingDialog("请稍候...");
				String url = "https://app.example/friend/deleteGroup";
				requestUtil.request(url, Request.Method.POST, params, null, deletegroupHandler,
						AddressBookActivity.this);
			}
		});

		// The popup's x is half the row width minus 100, and its y is the row's screen top minus
		// the row height, so it sits just above the row. For example, a row 720 wide and 96 high
		// at top 400 gives x=260 and y=304.
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		/** 获取到的text视图的宽度 */
		int popupWidth = view.getMeasuredWidth();
		int popupHeight = view.getMeasuredHeight();

		popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Outside touch and a background drawable are set together so that a tap outside the popup
		// dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
				popupWidth / 2 -100, location[1] - popupHeight);
		
	}

	
	/**
	 * 搜索好友
	 * 
	 * @param view
	 */
	public void search(View view) {
		Intent intent = new Intent(this, SearchFriendActivity.class);
		// Request code 11 is matched in onActivityResult to add the friend that was found.
		startActivityForResult(intent, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A found friend is appended to group 0. If no groups have loaded yet, the result is
		// dropped.
		if (resultCode == RESULT_OK && requestCode == 11 && data != null) {
			FriendVO friendVO = (FriendVO) data.getExtras().getSerializable("friendVO");
			// 添加好友
			if (list != null && list.size() > 0) {
				adapter.getList().get(0).getFriendList().add(friendVO);
				// 刷新数据（相当于重新加载一遍数据了）
				adapter.notifyDataSetChanged();

			}
		}
		//开始会话界面
		else if(resultCode == RESULT_OK && requestCode == 20 &&data!=null){
			 // Request 20 returns either a deletion flag or the friend's new remark and group;
			 // both paths use groupPosition and childPosition from the last child click.
			 Boolean deleteFriend	 = data.getBooleanExtra("deleteFriend", false);
			if(!deleteFriend){
				
				String remark = data.getStringExtra("remark");
				String groupId = data.getStringExtra("groupId");
				String groupName = data.getStringExtra("groupName");
			
				FriendVO friendVO = adapter.getList().get(groupPosition).getFriendList().get(childPosition);
			
				friendVO.setFriendContent(remark);
				
				// The groupId extra must be a numeric string; Integer.parseInt throws
				// NumberFormatException on null or non-numeric text.
				friendVO.setGroupId(Integer.parseInt(groupId));
				friendVO.setGroupName(groupName);
				
				// The friend moves by removing it from its old group and appending it to the first
				// group with a matching id. For example, a friend at group 1, child 2 with a new
				// groupId of 7 ends up last in the group whose id is 7. If no group matches, the
				// friend disappears from the list.
				adapter.getList().get(groupPosition).getFriendList().remove(friendVO);
			
				for(FriendGroupVO groupVO:adapter.getList()){
					if(groupVO.getGroupId() == Integer.parseInt(groupId)){
						groupVO.getFriendList().add(friendVO);
						break;						
					}
				}
			}else{
				// The friend was deleted in the conversation screen, so only a local removal is
				// needed.
				FriendVO friendVO = adapter.getList().get(groupPosition).getFriendList().get(childPosition);
				adapter.getList().get(groupPosition).getFriendList().remove(friendVO);		
			
			}
			//刷新页面
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 添加分组
	 * 
	 * @param view
	 */
	public void addGroup(View view) {
		// Asks for a group name in a dialog; the new group appears only after AddGroupHandler
		// receives the server reply.
		final EditText editText = new EditText(this);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editText.setHint("分组名");
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setContentView(editText);
		builder.setTitle("添加分组");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name shows a toast and leaves the dialog open, so the user can retry.
				if (CommonUtil.isEmpty(editText.getText().toString())) {
					showShortToast("请输入分组名!");
				} else {
					// 显示加载框
					showLoadingDialog("正在加载，请稍后...");
					RequestUtil requestUtil = new RequestUtil();
					UserAndExtendsVO userVO =  UserUtil.getUser(AddressBookActivity.this);
					Map<String, String> params = new HashMap<String, String>();
					params.put("userId", userVO.getUsers().getUserId()+"");
					params.put("groupName", editText.getText().toString());
					AddGroupHandler addGroupHandler = new AddGroupHandler(AddressBookActivity.this);		
					String url = "https://app.example/friend/addGroup";
					requestUtil.request(url, Request.Method.POST, params, null, addGroupHandler,
							AddressBookActivity.this);
					// The dialog is closed right after the request is queued; the loading dialog
					// stays up until the handler runs.
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Holds the activity through a WeakReference, so a reply that arrives after the activity is
	 * gone returns early without touching the UI.
	 */
	static class AddGroupHandler extends Handler {
		WeakReference<AddressBookActivity> mActivity;

		AddGroupHandler(AddressBookActivity activity) {
			mActivity = new WeakReference<AddressBookActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddressBookActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			// 关闭加载框
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
			case -1:
				Toast toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 1:
				String response;
				try {
					response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						String value = jsonObject.getString("value");
						Gson gson = new Gson();
						// The "value" field holds one group object, which is appended at the end
						// of the adapter's list.
						FriendGroupVO friendGroupVO = gson.fromJson(value, new TypeToken<FriendGroupVO>() {}.getType());
						//重新刷新数据
						theActivity.adapter.getList().add(friendGroupVO);
						theActivity.adapter.notifyDataSetChanged();
					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Handles the delete-group reply; on success it removes the group at currentPosition and
	 * closes the popup opened by the long press.
	 */
	static class DeletegroupHandler extends Handler {
		WeakReference<AddressBookActivity> mActivity;

		DeletegroupHandler(AddressBookActivity activity) {
			mActivity = new WeakReference<AddressBookActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddressBookActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			// 关闭加载框
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
			case -1:
				Toast toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 1:
				String response;
				try {
					response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						String value = jsonObject.getString("msg");
						Toast.makeText(theActivity, ""+value, Toast.LENGTH_SHORT).show();		
						// Removal is by index, so it relies on currentPosition still pointing at
						// the group that was long-pressed when the request was sent.
						theActivity.adapter.getList().remove(theActivity.currentPosition);
						// 重新刷新数据
						theActivity.adapter.notifyDataSetChanged();
						//隐藏popwindow
						theActivity.popupWindow.dismiss();
						
					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			theActivity.dismissLoadingDialog();
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Handles the initial load reply: on success it replaces list with the parsed groups and
	 * builds the view. The rotating loading layout is hidden whatever the outcome.
	 */
	static class MyHandler extends Handler {
		WeakReference<AddressBookActivity> mActivity;

		MyHandler(AddressBookActivity activity) {
			mActivity = new WeakReference<AddressBookActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddressBookActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			// 关闭加载框
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
			case -1:
				Toast toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 1:
				String response;
				try {
					response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						//解析数据放在theActivity.list集合里面
						String value = jsonObject.getString("value");
						Gson gson = new Gson();
						// The "value" field is parsed as a JSON array of groups.
						theActivity.list = gson.fromJson(value, new TypeToken<List<FriendGroupVO>>() {}.getType());
						theActivity.initView();
					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			theActivity.hiddenRotateLoadingDataLayout();
			super.handleMessage(msg);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar's left button closes the screen, and the right "+" area opens friend
		// search.
		setContentView(R.layout.activity_address_book);
		// 中间导航栏
		((TextView) findViewById(R.id.tv_top_title)).setText("联系人");
		// 左边按钮
		LinearLayout button = (LinearLayout) findViewById(R.id.btn_title_left);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 搜索好友"+"号按钮
		LinearLayout layout_title_right = (LinearLayout) findViewById(R.id.layout_title_right);
		ImageView btn_title_right = (ImageView) findViewById(R.id.btn_title_right);
		layout_title_right.setVisibility(View.VISIBLE);
		btn_title_right.setVisibility(View.VISIBLE);
		btn_title_right.setImageResource(R.drawable.tongxunlu_tianjia_icon);
		layout_title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(v);
			}
		});
		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard left open on this window before the data loads.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		// 获取数据
		initData();
	}

	/**
	 * 获取联系人
	 */
	private void initData() {
		showLoadingDialog("正在加载，请稍后...");
		RequestUtil requestUtil = new RequestUtil();
		UserAndExtendsVO userVO = UserUtil.getUser(this);
		MyHandler myHandler = new MyHandler(this);
		// The user id is sent in the query string, and no body params are passed for this GET.
		String url = "https://app.example/friend/getFriendGroupByUserId?userId="+userVO.getUsers().getUserId();
		requestUtil.request(url, Request.Method.GET, null, null, myHandler, AddressBookActivity.this);
	}
}
