/*
 * Collects a phone number, SMS code and password to complete an account whose third-party id
 * arrives in the thirdUid extra. The code button checks the number and asks the server to send a
 * code. CheckPhone then records the number and the code the server returned. Saving validates the
 * inputs locally, compares the typed code with the stored one, and posts the MD5 of the password
 * with the phone and thirdUid. SubmitHandler then moves to login on success.
 */
package com.brarero.broodon.mymessage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.TimeCountUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfectInformationActivity extends BaseActivity {

	EditText editPhone;//电话控件
	EditText editPwd;//密码控件
	EditText editPwdAgain;//重复密码控件
	EditText editcheckCode;//验证码控件
	LinearLayout ll_tiaokuan;//条款
	Button btn_next;//下一步
	/**
	 * Set only by CheckPhone after a successful send and reset to empty on failure; saving
	 * requires the typed number to equal it.
	 */
	String phone;//获取验证码时的手机号
	/**
	 * Code text from the server's checkCode key; saving compares the typed code to it exactly.
	 */
	String returnCheckCode;//返回验证码，用于和输入验证码匹配
	String thirdUid="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Requires intent extras; starting this screen without them throws here.
		thirdUid = getIntent().getExtras().getString("thirdUid");
		((TextView) findViewById(R.id.tv_top_title)).setText("\u5b8c\u5584\u8d44\u6599");
		ll_tiaokuan = (LinearLayout) findViewById(R.id.ll_tiaokuan);
		// The terms row of the shared register layout is hidden for this flow.
		ll_tiaokuan.setVisibility(View.GONE);

		this.editPhone = (EditText) findViewById(R.id.userPhone);
		this.editPwd = (EditText) findViewById(R.id.passwordEditText);
		this.editPwdAgain = (EditText) findViewById(R.id.passwordAgain);
		this.editcheckCode = (EditText) findViewById(R.id.checkCode);


		// 返回事件，默认关闭
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});

		// 点击获取验证码
		TextView textCheckCode = (TextView) findViewById(R.id.getCheckCode);
		textCheckCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String userPhone = editPhone.getText().toString();
				RequestUtil requestUtil = new RequestUtil();
				if (!CommonUtil.isEmpty(userPhone)) {//验证手机号是否为空及长度是否正确
					// Only the length is checked, so any 11 characters are sent to the server.
					if (userPhone.length() == 11) {
						String address = "https://app.host.example/" + "userTelExistsSendSms/" + userPhone;
						CheckPhone checkPhone = new CheckPhone(PerfectInformationActivity.this);
						requestUtil.request(address, Request.Method.GET, null, null, checkPhone, PerfectInformationActivity.this);

					} else {
						Toast toast = Toast.makeText(PerfectInformationActivity.this, "\u624b\u673a\u53f7\u7801\u957f\u5ea6\u4e0d\u6b63\u786e", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(PerfectInformationActivity.this, "\u624b\u673a\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT);
					toast.show();
				}



			}
		});

		// 点击保存
		Button btn_next = (Button) findViewById(R.id.btn_next);
		// Reuses the register layout's next button as the save button.
		btn_next.setText("\u4fdd\u5b58");
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userPhone = editPhone.getText().toString();
				String userPwd = editPwd.getText().toString();
				String pwdAgain = editPwdAgain.getText().toString();

				if (null != userPhone && !"".equals(userPhone)) {//验证手机号是否为空

					if (!CommonUtil.isEmpty(userPwd) && !CommonUtil.isEmpty(pwdAgain)) {//验证密码是否为空
						if (userPwd.length()<6) {
							ToastUtil.show(PerfectInformationActivity.this, "\u5bc6\u7801\u957f\u5ea6\u5c0f\u4e8e6\u4f4d");
						} else if (!userPwd.equals(pwdAgain)) {
							ToastUtil.show(PerfectInformationActivity.this, "\u4e24\u6b21\u5bc6\u7801\u4e0d\u4e00\u81f4");

						} else if(userPhone.length() != 11){
							Toast toast = Toast.makeText(PerfectInformationActivity.this, "\u624b\u673a\u53f7\u7801\u957f\u5ea6\u4e0d\u6b63\u786e", Toast.LENGTH_SHORT);
							toast.show();
						} else if(!userPhone.equals(phone)) {//验证手机号和获取验证码时的手机号是否一致
							ToastUtil.show(PerfectInformationActivity.this, "\u8bf7\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801");
						}  else {

							String checkCode = editcheckCode.getText().toString();//获取输入的验证码
							// Until a code has been received, returnCheckCode is null, equals
							// returns false and the wrong-code toast shows.
							if (checkCode.equals(returnCheckCode)) {//如果输入验证码和接口返回的验证码值相同

								RequestUtil requestUtil = new RequestUtil();
								String address = "https://app.host.example/" + "u/saveUser3";
								SubmitHandler submitHandler = new SubmitHandler(PerfectInformationActivity.this);
								Map<String, String> params = new HashMap<String, String>();
								//将密码加密
								userPwd = CommonUtil.getMd5(userPwd);
								params.put("userTel", userPhone);
								params.put("userPwd", userPwd);
								// ThirdUid ties the new phone account to the third-party id passed
								// in.
								params.put("ThirdUid", thirdUid);
								requestUtil.request(address, Request.Method.POST, params, null, submitHandler,PerfectInformationActivity.this);
							}else{
								ToastUtil.show(PerfectInformationActivity.this, "\u8f93\u5165\u9a8c\u8bc1\u7801\u9519\u8bef");
							}
						}
					} else {
						ToastUtil.show(PerfectInformationActivity.this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
					}
				} else {
					ToastUtil.show(PerfectInformationActivity.this, "\u624b\u673a\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a");
				}

			}
		});
	}

	static class CheckPhone extends Handler{
		WeakReference<PerfectInformationActivity> mActivity ;
		CheckPhone(PerfectInformationActivity activity){
			mActivity = new WeakReference<PerfectInformationActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PerfectInformationActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			switch(msg.what) {
				case -1:
					ToastUtil.show(theActivity,"\u672a\u8fde\u63a5\u5230\u7f51\u7edc\uff0c\u6216\u8fde\u63a5\u670d\u52a1\u5668\u5f02\u5e38");
					// Clearing phone makes any later save fail the number check until a new code
					// is sent.
					theActivity.phone="";
					break;
				case 1:
					try {
						String responseStr = msg.getData().get("response").toString();
						JSONObject json = new JSONObject(responseStr);
						boolean result = json.getBoolean("result");
						if(result) {
							// 倒计时
							TextView textCheckCode = (TextView) theActivity.findViewById(R.id.getCheckCode);

							//倒计时控件
							TimeCountUtil timeCountUtil = new TimeCountUtil(theActivity,60000, 1000,textCheckCode);
							// Starts TimeCountUtil on the code button with 60000 and 1000.
							timeCountUtil.start();
							//以下是为了保证验证码是根据手机号发送的
							EditText editPhone = (EditText) theActivity.findViewById(R.id.userPhone);
							// The number is read from the field when the reply arrives, not when
							// the request was sent.
							String userPhone = editPhone.getText().toString();
							theActivity.phone=userPhone;//赋值判断电话和验证码是否一致
							theActivity.returnCheckCode = json.get("checkCode").toString();

						} else {
							String m = json.getString("msg");
							ToastUtil.show(theActivity, m);
							theActivity.phone="";

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					theActivity.hiddenRotateLoadingDataLayout();//调用隐藏加载框
					super.handleMessage(msg);
					break;

				default:
					break;
			}
		}
	}
	static class SubmitHandler extends Handler {
		WeakReference<PerfectInformationActivity> mActivity;
		SubmitHandler(PerfectInformationActivity activity){
			mActivity = new WeakReference<PerfectInformationActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PerfectInformationActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
				case -1:
					ToastUtil.show(theActivity, "\u672a\u8fde\u63a5\u5230\u7f51\u7edc\uff0c\u6216\u8fde\u63a5\u670d\u52a1\u5668\u5f02\u5e38");
					break;
				//成功回调
				case 1:
					String responseStrResult = null;
					try {
						responseStrResult = msg.getData().get("response").toString();
						JSONObject json = new JSONObject(responseStrResult);
						boolean result = json.getBoolean("result");
						String m = json.getString("msg");

						if (result) {
							//保存成功，转向登录页面
							Intent intent = new Intent(theActivity, LoginActivity.class);
							theActivity.startActivity(intent);
							ToastUtil.show(theActivity, m);
							theActivity.finish(); // 关闭
						} else {
							// On failure the server's msg is shown and the form stays open for
							// another try.
							ToastUtil.show(theActivity, m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					theActivity.hiddenRotateLoadingDataLayout();//调用隐藏加载框
					super.handleMessage(msg);
					break;

				default:
					break;
			}
		}
	}
}
