/*
 * Lets a logged-in user move their account to a new phone number. It shows the cached number, and
 * a GET request sends an SMS code to the number typed in. CheckPhone then records which number got
 * a code and what the code was, and starts a 60-second countdown on the button. submit checks the
 * input against those recorded values and POSTs the change. BingingPhone then writes the new
 * number into the cached user and closes the screen. The instance fields phone and
 * returnCheckCode, plus the static userPhone, carry state between these steps.
 */
package com.brarero.broodon.mymessage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.example.jpushdemo.ExampleUtil;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.TimeCountUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机换绑
 *
 */
public class PhoneBindingActivity extends BaseActivity {
	/**
	 * 密码框输入的内容
	 */
	EditText editPassword;

	/**
	 * 输入的手机号
	 */
	EditText editPhone;

	/**
	 * 原手机号
	 */
	static String old_phone="";

	/**
	 * 验证码输入
	 */
	EditText editcheckCode;
	
	/**
	 * 记录后台发送验证码
	 */
	String returnCheckCode="";
	
	/**
	 * 发送验证码的手机号
	 */
	String phone="";
	
	/**
	 * 用户名
	 */
	String userName = "";
	
	/**
	 * 用户需要换绑的手机号
	 */
	static String userPhone="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binging_phone);
		/**
		 * 初始化原手机号
		 */
		if (UserUtil.getUser(this) != null && UserUtil.getUser(this).getUsers() != null 
				&& !CommonUtil.isEmpty(UserUtil.getUser(this).getUsers().getUserTel())) {
			old_phone =UserUtil.getUser(this).getUsers().getUserTel();
		}else {
			// If this branch runs, the placeholder text becomes old_phone, so submit also compares
			// against it and sends it as userTel and userName.
			old_phone = "获取原手机号失败";
		}
		TextView oldPhone=(TextView)findViewById(R.id.old_phone);
		TextView getCheckCode=(TextView)findViewById(R.id.getCheckCode);
		TextView textView = (TextView) findViewById(R.id.tv_top_title);
		textView.setText("手机换绑");
		// 标题栏目部分*************************************************
		// ————————————标题栏目左上角的按钮————————————————
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// ————————————标题栏目右上角的按钮————————————————
		LinearLayout btn_title_right = (LinearLayout) findViewById(R.id.layout_title_right);
		btn_title_right.setVisibility(View.VISIBLE);
		TextView tv_title_right = (TextView) findViewById(R.id.tv_title_right);
		tv_title_right.setVisibility(View.VISIBLE);
		tv_title_right.setText("保存");
		/**
		 * 设置原来的手机号
		 */
		oldPhone.setText(old_phone);
		btn_title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();

			}
		});

		editPassword = (EditText) findViewById(R.id.checkPassword);
		editPhone = (EditText) findViewById(R.id.userPhone);
		editcheckCode = (EditText) findViewById(R.id.checkCode);

		/**
		 * 获取验证码
		 */
		getCheckCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// This local shadows the static userPhone, which only submit sets.
				String userPhone= editPhone.getText().toString();
				RequestUtil requestUtil = new RequestUtil();
				if(!CommonUtil.isEmpty(userPhone)){	
					// Only the length is checked, so any 11-character text is sent in the URL.
					if(userPhone.length()==11){
						String url= "https://app.service.example/userTelExistsSendSms/" + userPhone;
						// The handler holds the activity through a weak reference, so a slow
						// response does not keep a closed screen alive.
						PhoneBindingActivity.CheckPhone handler=new PhoneBindingActivity.CheckPhone(PhoneBindingActivity.this);
						requestUtil.request(url, Request.Method.GET, null, null, handler, PhoneBindingActivity.this);
					}else{
						Toast toast=Toast.makeText(PhoneBindingActivity.this, "手机号码长度不正确", Toast.LENGTH_SHORT);
						toast.show();
					}
					
				}else{
					Toast toast=Toast.makeText(PhoneBindingActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT);
					toast.show();
				}				
			}
		});

	}

	/**
	 * 提交
	 */
	private void submit() {
		// Stored in the static field because BingingPhone, a static class, reads it after a
		// successful response to update the cached user.
		userPhone=editPhone.getText().toString();
		String password=editPassword.getText().toString();
		if(CommonUtil.isEmpty(userPhone)){
			ToastUtil.show(PhoneBindingActivity.this, "手机号码不能为空");
		}else if(userPhone.equals(password)){
			ToastUtil.show(PhoneBindingActivity.this, "请输入您的密码");
		} else if(userPhone.equals(old_phone)){
			ToastUtil.show(PhoneBindingActivity.this, "请输入新的手机号码");
		}else if(userPhone.length()==11){
			// phone is set only when CheckPhone succeeds and is cleared on its failures, so
			// editing the number after requesting a code forces a new request.
			if(userPhone.equals(phone)){//发送验证码与输入手机号相同才能继续
				String checkCode=editcheckCode.getText().toString();
				// The code compared here is the one CheckPhone took from the server response.
				if(checkCode.equals(returnCheckCode)){
					RequestUtil requestUtil = new RequestUtil();
			    	String url = "https://app.service.example/u/updateTel";
			    	PhoneBindingActivity.BingingPhone handler = new PhoneBindingActivity.BingingPhone(this);
			    	 Map<String, String> params = new HashMap<String, String>();
			    	params.put("userTel", old_phone);	//原手机号
			    	params.put("otherTel", userPhone);	//新手机号
			    	// The old number is sent as userName as well.
			    	params.put("userName", old_phone);	//用户名,用原手机号作用户名
			    	params.put("userPwd", password);	//密码
			    	params.put("udid", ExampleUtil.getImei(PhoneBindingActivity.this, "") + "");// 硬件码
			    	params.put("mobileType", "0");
			    	requestUtil.request(url, Request.Method.POST, params, null, handler, this);
				}else {
					ToastUtil.show(PhoneBindingActivity.this, "输入验证码错误");
				}
			}else {
				ToastUtil.show(PhoneBindingActivity.this, "请重新获取验证码");
			}
		}else {
			Toast toast=Toast.makeText(PhoneBindingActivity.this, "手机号码长度不正确", Toast.LENGTH_SHORT);
			toast.show();
		}
	
	}
	
	/**
	 * 检查手机是否绑定的手机处理类
	 */
	static class CheckPhone extends Handler {

		/**
		 * Weak reference, so handleMessage must check for null before touching the activity.
		 */
		WeakReference<PhoneBindingActivity> mActivity;

		CheckPhone(PhoneBindingActivity activity) {
			mActivity = new WeakReference<PhoneBindingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PhoneBindingActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			// what is -1 for a network or server failure and 1 for a received response; any other
			// value is ignored.
			switch (msg.what) {
			case -1:
				ToastUtil.show(theActivity, "未连接到网络，或连接服务器异常");
				theActivity.phone="";
				break;
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if (result) { 
						TextView textCheckCode1=(TextView) theActivity.findViewById(R.id.getCheckCode);		
						 // Counts down 60000 ms in 1000 ms ticks on the get-code button, which
						 // gives 60 ticks.
						 TimeCountUtil timeCountUtil = new TimeCountUtil(theActivity, 60000L, 1000L,
								textCheckCode1);
						timeCountUtil.start();
						EditText editPhone=(EditText)theActivity.findViewById(R.id.userPhone);
						// The number recorded is read from the input box when the response
						// arrives, not taken from the request URL.
						String userPhone=editPhone.getText().toString();
						theActivity.phone=userPhone;
						theActivity.returnCheckCode=jsonObject.get("checkCode").toString();
				
					} else {		
						String msgStr = jsonObject.getString("msg");
						ToastUtil.show(theActivity, msgStr);
						theActivity.phone="";
					}

				} catch (JSONException e) {
					// A malformed response or missing key lands here, leaving phone and
					// returnCheckCode as they were.
					e.printStackTrace();
				}
				// Runs after both result branches and after a JSON error, but not in the -1 case.
				theActivity.hiddenRotateLoadingDataLayout();
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	/**
	 * 绑定手机处理类
	 */
	static class BingingPhone extends Handler {

		/**
		 * Weak reference, handled the same way as in CheckPhone.
		 */
		WeakReference<PhoneBindingActivity> mActivity;

		BingingPhone(PhoneBindingActivity activity) {
			mActivity = new WeakReference<PhoneBindingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PhoneBindingActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
			case -1:
				ToastUtil.show(theActivity, "未连接到网络，或连接服务器异常");
				// Clearing phone means submit will ask for a new code before another attempt.
				theActivity.phone="";
				break;
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					// Read before the branch so both outcomes show the server's message; if "msg"
					// is missing, the JSONException skips the cache update and finish.
					String msgStr = jsonObject.getString("msg");
					if (result) { 
						/**
						 * 更改缓存的手机号
						 */
						ToastUtil.show(theActivity, msgStr);
						// The cached user object is changed and saved back, so other screens
						// reading UserUtil see the new number.
						UserAndExtendsVO userAndExtendsVO=UserUtil.getUser(theActivity);
						UserVO userVO=userAndExtendsVO.getUsers();
						// userPhone is the static value set by the last submit call.
						userVO.setUserTel(userPhone);
						userAndExtendsVO.setUsers(userVO);
						UserUtil.saveUser(theActivity, userAndExtendsVO);
						
						// The screen closes only on success; after a failure the user stays to
						// correct the input.
						theActivity.finish();
						
						
					} else {		
						
						ToastUtil.show(theActivity, msgStr);
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				theActivity.hiddenRotateLoadingDataLayout();
				super.handleMessage(msg);
				break;
			}
		}
	}

}
