/*
 * Shows the logged-in user's friends in their groups. It fetches them from the server when the
 * view is created, when a local broadcast arrives, or when the friend detail screen returns
 * RESULT_OK. Each load runs through RequestUtil, whose reply reaches GroupHandler as a Message.
 * The handler parses the JSON envelope (result, value, msg) and hands the decoded groups to
 * showGroups, which replaces the adapter and expands every group. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so broadcast reloads only happen while the view
 * exists.
 */
package com.brarero.broodon.addressBook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendGroupVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseFragment;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.mymessage.FriendMessageActivity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 通讯簿 tab: the user's friend groups, with entries to the new-friend requests and to the friend
 * search. Reloads when ACTION_INTENT_TEST is broadcast (a friend was added or a request answered).
 */
public class AddressBookFragment extends BaseFragment {

	/** Local broadcast that makes this tab reload its groups. */
	public static String ACTION_INTENT_TEST = "com.brarero.broadcast.addressbook";

	View view;
	ExpandableListView expandableListView;
	/**
	 * list and adapter are replaced together by showGroups. The child-click listener reads through
	 * adapter, so it always sees the latest load.
	 */
	AddressBookAdapter adapter;
	List<FriendGroupVO> list;
	/**
	 * Kept so onDestroyView can unregister the same instance it registered.
	 */
	BroadcastReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_address_book, container, false);
		((TextView) view.findViewById(R.id.tv_top_title)).setText("通讯簿");
		// INVISIBLE hides the button but keeps its space in the title bar.
		view.findViewById(R.id.btn_title_left).setVisibility(View.INVISIBLE);

		// "+": search users to add as friends
		ImageView btn_title_right = (ImageView) view.findViewById(R.id.btn_title_right);
		btn_title_right.setImageResource(R.drawable.tongxunlu_tianjia_icon);
		view.findViewById(R.id.layout_title_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchFriendActivity.class));
			}
		});
		view.findViewById(R.id.newFriendLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NewFriendActivity.class));
			}
		});

		expandableListView = (ExpandableListView) view.findViewById(R.id.list);
		// Null removes the default expand indicator; the adapter draws its own arrow in each group
		// row.
		expandableListView.setGroupIndicator(null);
		expandableListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Reads through the current adapter, so the friend is the one the tapped row
				// shows.
				FriendVO friendVO = adapter.getChild(groupPosition, childPosition);
				Intent intent = new Intent(getActivity(), FriendMessageActivity.class);
				Bundle bundle = new Bundle();
				// FriendVO is Serializable, so the whole object travels in the bundle under the
				// key friendVO.
				bundle.putSerializable("friendVO", friendVO);
				intent.putExtras(bundle);
				// Request code 20 must match the check in onActivityResult for the list to reload
				// afterwards.
				startActivityForResult(intent, 20);
				// Returning true marks the click as handled.
				return true;
			}
		});

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				initData();
			}
		};
		// LocalBroadcastManager delivers only broadcasts sent inside this app process, and
		// delivers them on the main thread, so initData runs there.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(ACTION_INTENT_TEST));

		initData();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Unregistering here stops later broadcasts from starting loads whose result would be
		// bound to a list that is gone.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the friend's remark or group changed, or the friend was deleted
		if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
			initData();
		}
	}

	/** Loads the groups with their friends. */
	public void initData() {
		RequestUtil requestUtil = new RequestUtil();
		// The user id comes from the stored login. The reply arrives later through GroupHandler,
		// not as a return value.
		String url = "https://app.example/friend/getFriendGroupByUserId?userId="
				+ UserUtil.getUser(getActivity()).getUsers().getUserId();
		// Each call gets a new GroupHandler, and each handler holds the fragment only weakly.
		requestUtil.request(url, Request.Method.GET, null, null, new GroupHandler(this), getActivity());
	}

	void showGroups(List<FriendGroupVO> groups) {
		// Each load replaces both the data and the adapter instead of updating the old adapter, so
		// expansion state resets every time.
		list = groups;
		adapter = new AddressBookAdapter(getActivity(), list);
		expandableListView.setAdapter(adapter);
		// Expanding every group after setAdapter makes the whole address book show open.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}
	}

	static class GroupHandler extends Handler {
		/**
		 * Weak, so a pending reply does not keep a closed fragment in memory.
		 */
		WeakReference<AddressBookFragment> mFragment;

		GroupHandler(AddressBookFragment fragment) {
			mFragment = new WeakReference<AddressBookFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			AddressBookFragment theFragment = mFragment.get();
			// A reply that arrives after the fragment is collected or detached is dropped, since
			// there is no activity for toasts or views.
			if (theFragment == null || theFragment.getActivity() == null) {
				return;
			}
			switch (msg.what) {
			// -1 is handled as a connection failure and 1 as a reply whose body is under the key
			// response; any other what is ignored.
			case -1:
				ToastUtil.show(theFragment.getActivity(), "连接服务器异常");
				break;
			case 1:
				try {
					JSONObject jsonObject = new JSONObject(msg.getData().get("response").toString());
					// Here result true carries the list in value, read as text; false carries a
					// message in msg.
					if (jsonObject.getBoolean("result")) {
						// TypeToken keeps the generic List<FriendGroupVO> type for Gson, which
						// plain List.class would lose.
						List<FriendGroupVO> groups = new Gson().fromJson(jsonObject.getString("value"),
								new TypeToken<List<FriendGroupVO>>() {}.getType());
						theFragment.showGroups(groups);
					} else {
						ToastUtil.show(theFragment.getActivity(), jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
}
