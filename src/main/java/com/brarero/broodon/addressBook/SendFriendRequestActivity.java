/*
 * Sends a friend request with a verification message to the user passed in the intent, then closes
 * when the server answers. The "send" title button validates the message and posts the sender, the
 * target and the text. GetUserHandler shows the server's message and may refresh the address book
 * before finishing.
 */
package com.brarero.broodon.addressBook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFriendRequestActivity extends BaseActivity {
	
	UserVO userVO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_friend_request);
		
		Bundle b = getIntent().getExtras();
		// Expects a UserVO under the "userVO" extra; it supplies the target id and name for the
		// request.
		userVO =  (UserVO)b.get("userVO");
		
		TextView title = (TextView) findViewById(R.id.tv_top_title);
		title.setText("好友验证");
		
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendFriendRequestActivity.this.finish();
			}
		});
		
		LinearLayout layout_title_right = (LinearLayout) findViewById(R.id.layout_title_right);
		TextView tv_title_right = (TextView) layout_title_right.findViewById(R.id.tv_title_right);
		tv_title_right.setText("发送");
		layout_title_right.setVisibility(View.VISIBLE);
		tv_title_right.setVisibility(View.VISIBLE);
		layout_title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before validation, so the empty-message branch must dismiss
				// it again.
				showLoadingDialog("正在发送好友添加请求...");
				EditText content = (EditText) findViewById(R.id.content);
				if(CommonUtil.isEmpty(content.getText().toString())){
					dismissLoadingDialog();
					ToastUtil.show(SendFriendRequestActivity.this, "请输入好友验证消息");
				}else {
					// The sender comes from the stored login; its display name is built by
					// UserUtil.getUserName.
					UserVO self = UserUtil.getUser(SendFriendRequestActivity.this).getUsers();
					GetUserHandler getUserHandler = new GetUserHandler(SendFriendRequestActivity.this);
					Map<String, String> map = new HashMap<>();
					map.put("userId", "" + self.getUserId());
					map.put("userName", UserUtil.getUserName(self));
		
					// Ids are sent as strings by concatenation with an empty string.
					map.put("targetUserId", ""+ userVO.getUserId());
					map.put("targetUserName", userVO.getUserName());
					map.put("content", content.getText().toString());
					RequestUtil requestUtil = new RequestUtil();
					requestUtil.request("https://app.demo-server.example/friendNew/saveFriendRequest", Request.Method.POST, map, null,
							getUserHandler, SendFriendRequestActivity.this);
				}
			}
		});
	   

	}


	
	   /**
	    * Handles the save-request reply: a "what" of -1 is only printed and leaves the screen
	    * open, 1 shows the server message and closes, and anything else is ignored.
	    */
	   static class GetUserHandler extends Handler {
	        WeakReference<SendFriendRequestActivity> mActivity;

	        GetUserHandler(SendFriendRequestActivity activity) {
	        	mActivity =new WeakReference<SendFriendRequestActivity>(activity);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	        	SendFriendRequestActivity theActivity = mActivity.get();
	        	if (theActivity == null) return;
	        	theActivity.dismissLoadingDialog();
	            switch (msg.what) {
	                case -1:
	                	System.out.println(msg.getData());
	                	break;
	                case 1:
	                	
	                    String response = msg.getData().get("response").toString();
	                    try {
	                        JSONObject json = new JSONObject(response);
	                        String result = json.get("result").toString();
	                        // Success and failure both show the server's "msg", so the wording
	                        // comes entirely from the server.
	                        if ("true".equals(result)) {
	                        	
	                        	theActivity.showShortToast(json.get("msg").toString());
	                        }else {
	                        	theActivity.showShortToast(json.get("msg").toString());
	                        }
	                        // 添加自己时更新通讯录
	                        if(json.has("isAddSelf")){
		                        CommonUtil.UpdateAddressBook(AddressBookFragment.ACTION_INTENT_TEST, theActivity);
	                        }
	                        // The screen closes after any parsed reply, successful or not; a
	                        // JSONException skips this and the screen stays open.
	                        theActivity.finish();
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }
	                    break;
	           default:
	                break;
	            }
	        	theActivity.dismissLoadingDialog();
	        	super.handleMessage(msg);
	        }
	    }

}
