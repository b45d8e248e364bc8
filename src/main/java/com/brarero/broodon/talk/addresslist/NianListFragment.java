/*
 * Loads the signed-in user's friend groups from the server and shows them in an expandable list
 * that starts fully expanded. onCreateView inflates the layout and starts the request.
 * FriendGroupHandler then receives the reply, parses the group list with Gson into friendList and
 * calls initView to bind the adapter and listeners. friendList is shared by the handler, the
 * adapter and the child-click listener, so initView must not run before it is filled. The list,
 * and any tapped friend, is passed to AddressListActvity whenever an instance of it exists.
 */
package com.brarero.broodon.talk.addresslist;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.AddressBookAdapter;
import com.brarero.broodon.addressBook.friend.FriendGroupVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseFragment;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.talk.AddressListActvity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NianListFragment extends BaseFragment {
	private ExpandableListView expandableListView;
	AddressBookAdapter adapter;

	private View view;

	/**
	 * Stays null until a successful response is parsed; initView and the click listener index into
	 * it directly.
	 */
	private List<FriendGroupVO> friendList;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_niannian, container, false);

		expandableListView = (ExpandableListView) view.findViewById(R.id.list);

		initData();

		return view;
	}

	/**
	 * Must run only after friendList is set. setListViewHeightBasedOnChildren is called after
	 * every expand or collapse, and once after all groups are expanded, so the list height follows
	 * the rows that are visible.
	 */
	private void initView() {

		adapter = new AddressBookAdapter(getActivity(), friendList);
		expandableListView.setAdapter(adapter);

		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				setListViewHeightBasedOnChildren(expandableListView);
			}
		});

		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				setListViewHeightBasedOnChildren(expandableListView);
			}
		});
		expandableListView.setGroupIndicator(null);

		ColorDrawable drawable_tranparent_ = new ColorDrawable(Color.TRANSPARENT);
		expandableListView.setSelector(drawable_tranparent_);

		// Every group is expanded before the height is measured, so the first height covers all
		// child rows.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}
		setListViewHeightBasedOnChildren(expandableListView);

		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Group and child positions index friendList directly, so the adapter must show
				// groups and children in the same order as the list.
				FriendVO friendVO = friendList.get(groupPosition).getFriendList().get(childPosition);
				if (AddressListActvity.getInstance() != null) {
					AddressListActvity.getInstance().setContentValue(friendVO, friendList, null);
				}
				// Returning false leaves the click unconsumed, so the list's default child-click
				// handling still runs.
				return false;
			}
		});
		// Once the list is shown, the whole group list is sent with no friend selected.
		if (AddressListActvity.getInstance() != null) {
			AddressListActvity.getInstance().setContentValue(null, friendList, null);
		}
	}

	private void initData() {
		// The dialog shown here is dismissed at the end of FriendGroupHandler.handleMessage.
		this.showLoadingDialog("正在加载，请稍后...");
		RequestUtil requestUtil = new RequestUtil();
		UserAndExtendsVO userVO = UserUtil.getUser(getActivity());
		FriendGroupHandler friendGroupHandler = new FriendGroupHandler();

		String url = "https://app.host.example/friend/getFriendGroupByUserId?userId=" + userVO.getUsers().getUserId();
		requestUtil.request(url, Request.Method.GET, null, null, friendGroupHandler, getActivity());

	}

	class FriendGroupHandler extends Handler {

		public void handleMessage(Message msg) {
			// Drops replies that arrive after the fragment is detached, because getActivity and
			// the views would no longer be usable.
			if (!isAdded()) return;
			switch (msg.what) {

			// what 1 carries the body under "response": a boolean "result", then either "value" (a
			// JSON array string of groups) or "msg" (an error text to show).
			case 1:
				try {
					String json = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(json);
					boolean result = jsonObject.getBoolean("result");
					if (result) {

						String value = jsonObject.getString("value");

						Gson gson = new Gson();

						friendList = gson.fromJson(value, new TypeToken<List<FriendGroupVO>>() {
						}.getType());

						initView();

					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.showShort(getActivity(), message);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// what -1 means the request itself failed.
			case -1:
				Toast toast = Toast.makeText(getActivity(), "连接服务器异常", Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			// Runs for every what value, including a JSON parse failure, so the loading dialog
			// never stays open after a reply.
			dismissLoadingDialog();
			super.handleMessage(msg);
		}

	}

}
