/*
 * Binds a list of FriendNewVO friend requests to ListView rows and sends the network calls each
 * row can trigger. getView checks whether the signed-in user sent the request (its userId equals
 * the user's id) and from that picks the name, avatar and button state. The button sends an
 * acceptance, a row tap looks up the other person, and a long press opens a popup that offers
 * deletion. Each request goes through RequestUtil with a static Handler that holds the adapter
 * weakly and acts on message what 1. Accept and delete both read clickedPosition, recorded just
 * before sending, to find the row to change when the reply comes.
 */
package com.brarero.broodon.addressBook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.FriendNewVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.mymessage.FriendMessageActivity;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendNewAdapter extends BaseAdapter {

	/**
	 * This is the same list instance the activity passed in, so the accept and delete replies edit
	 * it in place before calling notifyDataSetChanged.
	 */
	List<FriendNewVO> friendNewList = new ArrayList<FriendNewVO>();
	 /**
	  * A new window is created by every long press, and the delete reply dismisses whichever
	  * window was shown last.
	  */
	 PopupWindow popupWindow;
	 int count = 0;
	 /**
	  * Index of the row whose accept button or long press started the pending request; the reply
	  * handlers use it to pick the entry to mark or remove.
	  */
	 int clickedPosition =0;
	/**
	 * Must be a NewFriendActivity, because the request methods and handlers cast it to show and
	 * dismiss the loading dialog and to set the activity result.
	 */
	Context context;

	public List getFriendNewList() {
		return friendNewList;
	}

	/**
	 * Swaps the backing list without calling notifyDataSetChanged, so the caller has to refresh
	 * the view itself.
	 */
	public void setFriendNewList(List friendNewList) {
		this.friendNewList = friendNewList;
	}

	public FriendNewAdapter(Context context, List<FriendNewVO> friendNewList) {
		this.context = context;
		this.friendNewList = friendNewList;

	}

	@Override
	public int getCount() {
		return friendNewList.size();
	}

	@Override
	public FriendNewVO getItem(int position) {
		return friendNewList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id shifts when an earlier row is removed.
		return position;
	}

	/**
	 * Holds the row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {

		CircleNetworkImageView item_image;
		TextView item_text;
		Button button;
		TextView item_detail_text;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A row is inflated only when no recycled view is offered; otherwise the holder stored in
		// its tag is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.address_book_friend_new_item, null);
			holder = new ViewHolder();
			holder.item_image = (CircleNetworkImageView) convertView.findViewById(R.id.item_image);
			holder.item_text = (TextView) convertView.findViewById(R.id.item_text);
			holder.button = (Button) convertView.findViewById(R.id.button);
			holder.item_detail_text = (TextView) convertView.findViewById(R.id.item_detail_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FriendNewVO friendNewVO = friendNewList.get(position);
		// The default and error images are reset on every bind, so a recycled row shows the
		// placeholder rather than the previous row's avatar while the new one loads.
		holder.item_image.setDefaultImageResId(R.drawable.list_thumbnail_loading_ss_male2);
		holder.item_image.setErrorImageResId(R.drawable.list_thumbnail_loading_ss_male2);
		// The signed-in user is read for each row; it decides the request's direction and is
		// captured by the listeners below.
		final UserVO userVO = UserUtil.getUser(context).getUsers();

		// Both ids are cast to long so they are compared by value; == on two Long objects would
		// compare references.
		if((long)friendNewVO.getUserId()==(long)userVO.getUserId())
		{
			// Outgoing request: the row shows the target user, and the button is disabled with no
			// background, showing a waiting label for enable 0 and an added label for enable 1.
			if(friendNewVO.getEnable() == 0)
			{
				holder.button.setText("等待验证");
				holder.button.setBackground(null);
				holder.button.setEnabled(false);
				holder.item_text.setText("" + friendNewVO.getTargetUserName());
				holder.item_detail_text.setText(friendNewVO.getContent());
				holder.item_image.setImageUrl("https://server.example/" + friendNewVO.getTargetUserImage(),
						ImageLoaderSingleton.getInstance(context).getImageLoader());
			}else if(friendNewVO.getEnable() == 1)
			{
				holder.button.setText("已添加");
				holder.button.setBackground(null);
				holder.button.setEnabled(false);
				holder.item_text.setText("" + friendNewVO.getTargetUserName());
				holder.item_detail_text.setText(friendNewVO.getContent());
				holder.item_image.setImageUrl("https://server.example/" + friendNewVO.getTargetUserImage(),
						ImageLoaderSingleton.getInstance(context).getImageLoader());
			}
		}else
		{
			// Incoming request: the row shows the sender. Only an unhandled one (enable 0) gets an
			// active accept button with a white background.
			holder.item_text.setText("" + friendNewVO.getUserName());
			holder.item_detail_text.setText(friendNewVO.getContent());
			holder.item_image.setImageUrl("https://server.example/" + friendNewVO.getUserImage(),
					ImageLoaderSingleton.getInstance(context).getImageLoader());
			if(friendNewVO.getEnable() == 0)
			{
				holder.button.setText("接受");
				holder.button.setEnabled(true);
				holder.button.setBackgroundColor(context.getResources().getColor(R.color.white_level_2));
			}else if(friendNewVO.getEnable() == 1)
			{
				holder.button.setText("已添加");
				holder.button.setBackground(null);
				holder.button.setEnabled(false);
			}
		}
		
		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name sent with the acceptance falls back from nickname to user name to phone
				// number; for example, an empty nickname and user name "amy" sends "amy".
				String userName = "";
				if (!CommonUtil.isEmpty(userVO.getUserNicename())) {
					userName = userVO.getUserNicename();
				} else if (!CommonUtil.isEmpty(userVO.getUserName())) {
					userName = userVO.getUserName();
				} else {
					userName = userVO.getUserTel();
				}
				clickedPosition = position;
				// The request's sender goes in as userId and the signed-in user as targetUserId,
				// so the acceptor is always sent as the target side.
				addFriendAccess(friendNewVO.getUserId(),(long)userVO.getUserId(),userName);
			}
		});
		

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap opens the other party of the request: the target when the current user
				// sent it, otherwise the sender.
				if((long)friendNewVO.getUserId()==(long)userVO.getUserId())
				{
					findFriend(friendNewVO.getTargetUserId());
				}else
				{
				findFriend(friendNewVO.getUserId());
				}
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				clickedPosition = position;
				// In both branches the current user's id is passed first and the other party's id
				// second.
				if((long)friendNewVO.getUserId()==(long)userVO.getUserId())
				{
				 showPopupWindow(v,friendNewVO.getUserId(),friendNewVO.getTargetUserId());
				}else
				{
					 showPopupWindow(v,friendNewVO.getTargetUserId(),friendNewVO.getUserId());
				}
				// Returning true consumes the long press, so the row's click listener does not
				// also fire.
				return true;
			}
		});
		return convertView;
	}

	
	/**
	 * Shows the loading dialog before posting; AddFriendAccessHandler dismisses it after handling
	 * the reply.
	 */
	private void addFriendAccess(Long userId,Long targetUserId,String userName) {
		((NewFriendActivity) context).showLoadingDialog("正在加载，请稍侯...");
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", ""+userId);
		map.put("userName", userName);
		map.put("targetUserId", ""+targetUserId);
		AddFriendAccessHandler addFriendAccessHandler = new AddFriendAccessHandler(this);
		RequestUtil requestUtil = new RequestUtil();
		requestUtil.request("https://server.example/friendNew/addFriendAccess", Request.Method.POST, map, null, addFriendAccessHandler, context);
	}
	/**
	 * Handles the acceptance reply. On what 1 with a "true" result, it marks the clicked entry as
	 * added, sets the activity result and broadcasts an address book update. On what -1 it only
	 * prints the data.
	 */
	static class AddFriendAccessHandler extends Handler {
		WeakReference<FriendNewAdapter> mAdapter;

		AddFriendAccessHandler(FriendNewAdapter adapter) {
			mAdapter = new WeakReference<FriendNewAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			FriendNewAdapter theAdapter = mAdapter.get();
			if (theAdapter == null) return;
			switch (msg.what) {
			case 1:
				String response = msg.getData().get("response").toString();
				Log.v("response", response);
				try {
					JSONObject json = new JSONObject(response);
					// The result is compared as text, so both a JSON boolean true and the string
					// "true" count as success.
					String result = json.get("result").toString();
					// The server message is shown before the outcome is checked, so failures are
					// reported too.
					ToastUtil.show(theAdapter.context, json.get("msg").toString());
					
					if (result.equals("true")) {
						NewFriendActivity activity =(NewFriendActivity)theAdapter.context;
						Intent intent = new Intent();
						intent.putExtra("addFriendAccess", true);
						// RESULT_OK with addFriendAccess true tells the caller that a request was
						// accepted, and the activity flag makes the back button report the same.
						activity.setResult(Activity.RESULT_OK, intent);
						theAdapter.friendNewList.get( theAdapter.clickedPosition).setEnable(1);
						activity.addFriendAccess = true;
						// With one entry or fewer the screen closes right away; the result set
						// above goes back to the caller when it finishes.
						if(theAdapter.getCount()<=1)
						{
							activity.finish();
						}
						theAdapter.notifyDataSetChanged();
						CommonUtil.UpdateAddressBook(AddressBookFragment.ACTION_INTENT_TEST, theAdapter.context);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
				break;
			case -1:
				System.out.println(msg.getData());
				break;
			}
			((NewFriendActivity) theAdapter.context).dismissLoadingDialog();
			super.handleMessage(msg);
		}
	}

	/**
	 * Asks the server to delete the request between the two ids; on success the reply handler
	 * drops entry clickedPosition from the list.
	 */
	private void deletemessage(Long userId, Long targetUserId) {
		((NewFriendActivity) context).showLoadingDialog("正在加载，请稍侯...");
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", ""+userId);
		map.put("targetUserId", ""+targetUserId);
		AddFriendDeleteHandler addFriendDeleteHandler = new AddFriendDeleteHandler(this);
		RequestUtil requestUtil = new RequestUtil();
		
		requestUtil.request("https://server.example/friendNew/deleteFriendRequest", Request.Method.POST, map, null, addFriendDeleteHandler, context);
	}

	/**
	 * Handles the delete reply. On success it shows the message, broadcasts an address book
	 * update, removes the entry and refreshes the rows; on failure it only shows the message. Once
	 * the JSON parses, the popup is closed either way.
	 */
	static class AddFriendDeleteHandler extends Handler {
		WeakReference<FriendNewAdapter> mAdapter;

		AddFriendDeleteHandler(FriendNewAdapter adapter) {
			mAdapter = new WeakReference<FriendNewAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			FriendNewAdapter theAdapter = mAdapter.get();
			if (theAdapter == null) return;
			switch (msg.what) {
			case 1:
				String response = msg.getData().get("response").toString();
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getBoolean accepts a boolean or the text "true" or "false"; anything else
					// throws JSONException, which skips the popup dismissal.
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theAdapter.context, message);
						CommonUtil.UpdateAddressBook(AddressBookFragment.ACTION_INTENT_TEST, theAdapter.context);
						// Removal is by index, using the row recorded at the long press.
						theAdapter.friendNewList.remove(theAdapter.clickedPosition);
						theAdapter.notifyDataSetChanged();
					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theAdapter.context, message);
					}
					theAdapter.popupWindow.dismiss();
				} catch (JSONException e) {

					e.printStackTrace();
				}
				break;
			case -1:
				System.out.println(msg.getData());
				break;
			}
			((NewFriendActivity) theAdapter.context).dismissLoadingDialog();
			super.handleMessage(msg);
		}
	}

	/**
	 * Asks the server about fId relative to the signed-in user; the reply decides which screen
	 * opens. No loading dialog is shown for this call.
	 */
	private void findFriend(Long UserId) {
		RequestUtil requestUtil = new RequestUtil();
		UserAndExtendsVO userVO = UserUtil.getUser(context);
		Map<String, String> params = new HashMap<>();
		MyHandlerfriend myHandlerfriend = new MyHandlerfriend(this);
		params.put("fId", "" + UserId);
		params.put("userId", "" + userVO.getUsers().getUserId());
		String url = "https://server.example/friend/friendWith";
		requestUtil.request(url, Request.Method.POST, params, null, myHandlerfriend, context);

	}

	/**
	 * Handles the lookup reply. When result is true, the vava flag picks how value is parsed: true
	 * gives a FriendVO for FriendMessageActivity, false gives a UserVO for FriendInfoActivity. A
	 * false result only shows the server message.
	 */
	static class MyHandlerfriend extends Handler {
		WeakReference<FriendNewAdapter> mAdapter;

		MyHandlerfriend(FriendNewAdapter adapter) {
			mAdapter = new WeakReference<FriendNewAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {

			FriendNewAdapter theAdapter = mAdapter.get();
			if (theAdapter == null) return;
			switch (msg.what) {
			case 1:
				String response;
				try {
					response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");

					if (result) {
						Gson gson = new Gson();
						// value holds a JSON string that Gson parses a second time into the type
						// chosen by vava.
						String value = jsonObject.getString("value");
						boolean vava = jsonObject.getBoolean("vava");
						if (vava) {
							FriendVO friendVO = gson.fromJson(value, new TypeToken<FriendVO>() {
							}.getType());
							Intent it = new Intent(theAdapter.context, FriendMessageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("friendVO", friendVO);
							it.putExtras(bundle);
							theAdapter.context.startActivity(it);
						} else {
							UserVO User = gson.fromJson(value, new TypeToken<UserVO>() {
							}.getType());
							Intent it = new Intent(theAdapter.context, FriendInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("userVO", User);
							it.putExtras(bundle);
							theAdapter.context.startActivity(it);
						}

					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theAdapter.context, message);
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
	 * Builds a one-button popup whose button deletes the request between userid and targetUserId,
	 * and places it above the pressed row.
	 */
	private void showPopupWindow(View view, final long userid, final long targetUserId) {
		// 获取自定义布局popupwindow的视图
		View popupWindow_view = LayoutInflater.from(context).inflate(R.layout.popupwindow, null);
		Button button1 = (Button) popupWindow_view.findViewById(R.id.popbutton1);
		button1.setText("删除邀请");
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletemessage(userid, targetUserId);
			}
		});

		// The row's on-screen position; only its top y is used.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int popup_width = view.getMeasuredWidth();
		int popup_height = view.getMeasuredHeight();
		// x is half the row width minus 100 and y is the row top minus the row height. A row 1080
		// wide and 150 high at y 600 therefore puts the popup at (440, 450), one row height above
		// the row.
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置popupwindow弹出窗体可点击
		popupWindow.setTouchable(true);
		// Touches outside close the popup; on older platform versions this works only once a
		// background is set, which the next step does.
		popupWindow.setOutsideTouchable(true);
		// 设置popupwindow弹出窗体的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// x和y是相对于屏幕左上角的
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, ((popup_width / 2) - 100), location[1] - popup_height);

	}
}
