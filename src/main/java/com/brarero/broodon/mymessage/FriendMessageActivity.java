/*
 * Shows one friend's profile and lets the user edit the remark, change the group, open a message
 * screen or delete the friend. The friend arrives as a serialized FriendVO under "friendVO".
 * onCreate fills the fields it already has from that object and sends a GET for the friend's full
 * user record, which GetUserHandler later uses to fill the avatar, name, badge, sex icon and age.
 * Group changes go through FriendGroupActivity under request code 13 and come back in
 * onActivityResult, which replaces friendVO. Save and delete each send a request whose handler, on
 * a true "result", sets RESULT_OK with extras and finishes the screen.
 */
package com.brarero.broodon.mymessage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.day.DayMainActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.talk.NianNianActivity;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendMessageActivity extends BaseActivity{
	/**
	 * Starts as the extra passed in and is replaced by the group picker's returned object in
	 * onActivityResult, so save and the result extras see the newly chosen group.
	 */
	FriendVO friendVO;
	/**
	 * Null until GetUserHandler parses the user reply; the avatar click listener reads it only
	 * after that listener is attached by the same handler.
	 */
	UserAndExtendsVO userAndExtendsVO;
	CircleNetworkImageView userImg;
	/**
	 * Copied once in onCreate; save sends this value even after friendVO has been replaced.
	 */
	int friendId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_message);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			friendVO = (FriendVO) bundle.getSerializable("friendVO");
		}
		
		friendId = friendVO.getFriendId();
		try {
			GetUserHandler getUserHandler = new GetUserHandler(this);  
		    RequestUtil requestUtil = new RequestUtil();
		    // The request completes asynchronously; GetUserHandler fills the profile views when
		    // the reply arrives, so the fields set below from friendVO appear first.
		    requestUtil.request("https://app.example/u/getUser"+friendId, Request.Method.GET, null, null,getUserHandler, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		EditText remark = (EditText) findViewById(R.id.remark);
		remark.setText(friendVO.getFriendContent());

		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("");

		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendMessageActivity.this.finish();
			}
		});
		TextView friend_phone = (TextView) findViewById(R.id.friend_phone);
		friend_phone.setText(friendVO.getUserTel());
		
		TextView friend_sign = (TextView) findViewById(R.id.friend_sign);
		friend_sign.setText(friendVO.getUserSign());
		
		// 保存按钮
		LinearLayout layout_title_right = (LinearLayout) this.findViewById(R.id.layout_title_right);
		layout_title_right.setVisibility(View.VISIBLE);
		TextView tv_title_right = (TextView) this.findViewById(R.id.tv_title_right);
		tv_title_right.setText("保存");
		tv_title_right.setVisibility(View.VISIBLE);
		layout_title_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		findViewById(R.id.send_friend).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(FriendMessageActivity.this,NianNianActivity.class);
				Bundle bund = new Bundle();
				bund.putSerializable("send", friendVO);
				// The "state" extra is 5 when the logged-in user's phone number equals this
				// friend's, and 0 otherwise.
				if(UserUtil.getUser(FriendMessageActivity.this).getUsers().getUserTel().equals(friendVO.getUserTel())){
					bund.putInt("state", 5);
				}else{
					bund.putInt("state", 0);
				}
				it.putExtras(bund);
				startActivity(it);
			}
		});
		
		LinearLayout layout_toDayMain = (LinearLayout)findViewById(R.id.toDayMain);
		layout_toDayMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendMessageActivity.this, DayMainActivity.class);
				startActivity(intent);
			}
		});
		
		LinearLayout changeGroup = (LinearLayout)findViewById(R.id.changeGroup);
		changeGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendMessageActivity.this, FriendGroupActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("friendVO", friendVO);
				intent.putExtras(bundle);
				// Request code 13 is matched in onActivityResult, which picks up the updated
				// FriendVO from the result.
				startActivityForResult(intent, 13);
			}
		});
		
		TextView tv_groupName = (TextView)findViewById(R.id.groupName);
		remark.setText(friendVO.getFriendContent());
		// The group label keeps its layout default when friendVO has no group name.
		if(!CommonUtil.isEmpty(friendVO.getGroupName())){
			tv_groupName.setText(friendVO.getGroupName());
		}
		
		LinearLayout delFriend = (LinearLayout)findViewById(R.id.delFriend);
		delFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(FriendMessageActivity.this);
				builder.setTitle("删除好友");
				builder.setMessage("确定要删除该好友吗？");
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					// Runs only on the confirm button; the cancel button just dismisses the
					// dialog. The deletion is keyed by getfId, not by friendId.
					public void onClick(DialogInterface dialog, int which) {
						//删除好友，服务端
				    	RequestUtil requestUtil = new RequestUtil();
				    	DelFriendHandler delFriendHandler = new DelFriendHandler(FriendMessageActivity.this);
				    	requestUtil.request("https://app.example/friend/deleteFriend/"+friendVO.getfId(), Request.Method.GET, null,null,
								delFriendHandler,FriendMessageActivity.this);
					}
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
	}
	
	/**
	 * Sends the edited remark with the user, group and friend ids as a POST. MyHandler closes the
	 * screen only when the server answers with a true result.
	 */
	public void save(){
		EditText remark = (EditText) findViewById(R.id.remark);
		Map<String, String> params = new HashMap<String,String>();
		MyHandler myHandler = new MyHandler(this);
		params.put("remark", remark.getText().toString());
		params.put("userId", "" + friendVO.getUserId());
		// groupId comes from the current friendVO, so a group chosen earlier through
		// FriendGroupActivity is saved together with the remark.
		params.put("groupId", "" + friendVO.getGroupId());
		params.put("friendId", "" + friendId);
		RequestUtil requestUtil = new RequestUtil();
		String url = "https://app.example/friend/updateGroupRemark";
		requestUtil.request(url, Request.Method.POST, params, null, myHandler, this);
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);  
        // Only a RESULT_OK reply to code 13 with non-null data replaces friendVO; a cancelled
        // picker leaves the old group in place.
        if(resultCode == RESULT_OK && requestCode == 13){
            if(data!=null){
            	friendVO = (FriendVO)data.getExtras().getSerializable("friendVO");
            	TextView tv_groupName = (TextView)findViewById(R.id.groupName);
            	tv_groupName.setText(friendVO.getGroupName());
            }
        }
    }
	
    /**
     * Opens the image pager with the given URLs; the flag and sex are passed through unchanged as
     * extras.
     */
    public void photoView(String[] imgUrls,boolean isLocalImage,int sex){
		Intent intent = new Intent(FriendMessageActivity.this,ViewPagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArray("imgUrls",imgUrls);
		bundle.putBoolean("isLocalImage",isLocalImage);
		bundle.putInt("sex",sex);
		intent.putExtras(bundle);
		FriendMessageActivity.this.startActivity(intent);
	}
	
    /**
     * Holds the activity through a weak reference so it can be collected while a request is in
     * flight; a reply arriving after that is dropped by the null check.
     */
    static class GetUserHandler extends Handler {
		WeakReference<FriendMessageActivity> mActivity;
		GetUserHandler(FriendMessageActivity activity) {
			mActivity = new WeakReference<FriendMessageActivity>(activity);
		}
		@Override
        public void handleMessage(Message msg) {
			final FriendMessageActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
            // msg.what is 1 for a reply carrying a "response" string in its data and -1 for a
            // failed connection; any other code only clears the loading state.
            switch (msg.what) {
                case -1:
                	ToastUtil.show(theActivity,"连接服务器异常");
                	break;
                case 1:
                	try {
                		String response =  msg.getData().get("response").toString();
                		JSONObject jsonObject = new JSONObject(response);
						boolean result = jsonObject.getBoolean("result");
						if(result){
							
							// "value" holds the user record as JSON text, which Gson parses into
							// UserAndExtendsVO.
							String value = jsonObject.getString("value");
							Gson gson=new Gson();
							theActivity.userAndExtendsVO =  gson.fromJson(value, new TypeToken<UserAndExtendsVO>() {}.getType());
							
							// Avatar setup has its own catch, so a failure there still lets the
							// name, badge, sex and age below be filled.
							try{
								theActivity.userImg = (CircleNetworkImageView)theActivity.findViewById(R.id.userImg);
								ImageUtil.setDefaultErrorImage(theActivity.userAndExtendsVO.getUsers().getUserSex(), theActivity.userImg);
								// Loads the thumbnail form of the stored image path through the
								// shared image loader, with a sex-based default image shown on
								// error.
								String thumbPath = ImageUtil.getImageThumb(theActivity.userAndExtendsVO.getUsers().getUserImage());
								theActivity.userImg.setImageUrl(thumbPath, ImageLoaderSingleton.getInstance(theActivity).getImageLoader());
								theActivity.userImg.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if(!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUsers().getUserImage())){
											// The full image is opened from the server base URL
											// plus the stored relative path; with no stored image,
											// a single empty string is passed instead.
											String[] s = {"https://app.example/"+theActivity.userAndExtendsVO.getUsers().getUserImage()};
											theActivity.photoView(s,true,theActivity.userAndExtendsVO.getUsers().getUserSex());
										}else{
											String[] s = {""};
											theActivity.photoView(s,true,theActivity.userAndExtendsVO.getUsers().getUserSex());
										}
									}
								});
							}catch(Exception e){
								e.printStackTrace();
							}
							
							ImageView isShiming = (ImageView) theActivity.findViewById(R.id.isShiming);
							TextView userNicName = (TextView) theActivity.findViewById(R.id.userNiceName);
							ImageView userSex = (ImageView) theActivity.findViewById(R.id.userSex);
							TextView userAge = (TextView) theActivity.findViewById(R.id.userAge);
							TextView userName = (TextView) theActivity.findViewById(R.id.userName);
							
							if(!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUsers().getUserName())){
								userName.setText(theActivity.userAndExtendsVO.getUsers().getUserName());
							}else{
								userName.setText("");
							}
							// The nickname comes from friendVO, not from the fetched record.
							if(!CommonUtil.isEmpty(theActivity.friendVO.getUserNicename())){
								userNicName.setText(theActivity.friendVO.getUserNicename());
							}else{
								userNicName.setText("");
							}
							if (Integer.valueOf(theActivity.userAndExtendsVO.getUsers().getUserIsCert()) != null) {
								// A certification value of 0 hides the badge; any other value
								// shows it. For sex, 1 and 0 pick the male and female icons, and
								// other values keep the layout default.
								if (0 == theActivity.userAndExtendsVO.getUsers().getUserIsCert()) {
									isShiming.setVisibility(View.INVISIBLE);
								} else {
									isShiming.setVisibility(View.VISIBLE);
								}
							}
							if (Integer.valueOf(theActivity.userAndExtendsVO.getUsers().getUserSex()) != null) {
								if (1 == theActivity.userAndExtendsVO.getUsers().getUserSex()) {
									userSex.setImageDrawable(theActivity.getResources().getDrawable(R.drawable.ziliao_man_icon));
								} else if (0 == theActivity.userAndExtendsVO.getUsers().getUserSex()) {
									userSex.setImageDrawable(theActivity.getResources().getDrawable(R.drawable.female));
								}
							}
							// A non-zero friend-data value hides the haoma and nian views and
							// skips the age; otherwise the age is computed from the birthday, if
							// one is set.
							if (!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUserExtends().getUserExtFriendData()+"")
									&& 0 != theActivity.userAndExtendsVO.getUserExtends().getUserExtFriendData()) {
								theActivity.findViewById(R.id.haoma).setVisibility(View.GONE);
								theActivity.findViewById(R.id.nian).setVisibility(View.GONE);
							} else {
								if(theActivity.userAndExtendsVO.getUserExtends().getUserExtBirthday()!=null&&
										!"".equals(theActivity.userAndExtendsVO.getUserExtends().getUserExtBirthday())){
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
									try {
										Date date = sdf.parse(theActivity.userAndExtendsVO.getUserExtends().getUserExtBirthday());
										if(date!=null&&!"".equals(date)){
											// Gives whole years by using 365-day years and integer
											// division. For example, a birthday 3660 days ago
											// gives 3660*86400 seconds, then 3660 days, then
											// 3660/365 = 10.
											Long age = (new Date().getTime() - date.getTime())/1000;
											age = age/60/60/24/365;
											userAge.setText(age+"");
										}
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
							}
							
						}else{
							// A false "result" only shows a toast, and the views keep the values
							// taken from friendVO.
							Toast.makeText(theActivity, "服务器异常！", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
        	        break;
				default:
					break;
			}
			// Runs after the switch for every code, including -1.
			theActivity.hiddenRotateLoadingDataLayout();
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Handles the reply to the delete request, using the same weak-reference and msg.what
	 * convention as GetUserHandler.
	 */
	static class DelFriendHandler extends Handler {
		WeakReference<FriendMessageActivity> mActivity;
		DelFriendHandler(FriendMessageActivity activity) {
			mActivity = new WeakReference<FriendMessageActivity>(activity);
		}
		@Override
        public void handleMessage(Message msg) {
			FriendMessageActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
            switch (msg.what) {
	            case 1:
	                try {
	                	String response =  msg.getData().get("response").toString();
						JSONObject jsonObject = new JSONObject(response);
						boolean result = jsonObject.getBoolean("result");
						if(result){
							Toast.makeText(theActivity, "删除好友成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							// The caller receives RESULT_OK with deleteFriend set to true, which
							// sets this result apart from the save result, whose extras are remark
							// and group.
							intent.putExtra("deleteFriend", true);
							theActivity.setResult(RESULT_OK, intent);
							theActivity.finish();
						}else{
							Toast.makeText(theActivity, "服务器异常！", Toast.LENGTH_SHORT).show();
						}
	        	    } catch (JSONException e) {
						e.printStackTrace();
					}
	                break;
	            case -1:
	            	ToastUtil.show(theActivity,"连接服务器异常");
	           		break;
           		default:
	           		break;
            }
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    };
	
	
	/**
	 * Handles the reply to save, using the same weak-reference and msg.what convention.
	 */
	static class MyHandler extends Handler{
		WeakReference<FriendMessageActivity> mActivity;
		MyHandler(FriendMessageActivity activity){
			mActivity = new WeakReference<FriendMessageActivity>(activity);
		}
		@Override
        public void handleMessage(Message msg) {
			FriendMessageActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
            switch (msg.what) {
	            case 1:
	                try {            	
	                	String response =  msg.getData().get("response").toString();
						JSONObject jsonObject = new JSONObject(response);
						boolean result = jsonObject.getBoolean("result");
						if(result){
							EditText remark = (EditText) theActivity.findViewById(R.id.remark);
							// The server's "msg" text is shown on both success and failure. A
							// missing "msg" raises JSONException, which is caught and only logged,
							// so the screen stays open.
							String message = jsonObject.getString("msg");
							ToastUtil.show(theActivity, message);
							Intent intent = new Intent();
							// The result carries the remark as typed, plus groupId as a string and
							// groupName, both taken from the current friendVO.
							intent.putExtra("remark", remark.getText().toString());
							intent.putExtra("groupId", ""+theActivity.friendVO.getGroupId());
							intent.putExtra("groupName", theActivity.friendVO.getGroupName());
							theActivity.setResult(RESULT_OK, intent);
							theActivity.finish();
						}else{
							String message = jsonObject.getString("msg");
							ToastUtil.show(theActivity, message);
						}
	        	    } catch (JSONException e) {
						e.printStackTrace();
					}
                    break;
                case -1:
                	ToastUtil.show(theActivity,"连接服务器异常");
               		break;
                default:
                	break;
            }
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    };
}
