/*
 * First registration step: verifies a phone number by SMS code and collects a password before
 * handing both to CompleteDatesActivity. Tapping the get-code text sends a GET request with the
 * 11-digit phone number. The CheckPhone handler receives the reply, starts a 60-second countdown
 * on that text, and stores the phone number and the code returned by the server in phone and
 * returnCheckCode. The next button checks the typed phone and code against these stored values, so
 * a code only counts for the number it was requested for. A third view opens ClauseActivity.
 */
package com.brarero.broodon.register;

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
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.TimeCountUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	EditText editPhone;
	EditText editPwd;
	EditText editPwdAgain;
	EditText editcheckCode;
	/**
	 * Set on a successful code request and reset to "" on failure; the next button requires the
	 * typed phone to equal it.
	 */
	String phone;
	String returnCheckCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("注册");
		editPhone = (EditText) findViewById(R.id.userPhone);
		editPwd = (EditText) findViewById(R.id.passwordEditText);
		editPwdAgain = (EditText) findViewById(R.id.passwordAgain);
		editcheckCode = (EditText) findViewById(R.id.checkCode);

		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});

		TextView textCheckCode = (TextView) findViewById(R.id.getCheckCode);
		textCheckCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userPhone = editPhone.getText().toString();

				RequestUtil requestUtil = new RequestUtil();

				if (!CommonUtil.isEmpty(userPhone)) {
					// Only the length is checked: exactly 11 characters are required, and the
					// characters themselves are not validated.
					if (userPhone.length() == 11) {
						String url = "https://app.registration.example/userTelExistsSendSms/" + userPhone;
						CheckPhone checkPhone = new CheckPhone(RegisterActivity.this);
						requestUtil.request(url, Request.Method.GET, null, null, checkPhone,
								RegisterActivity.this);
					}else{
						Toast toast = Toast.makeText(RegisterActivity.this, "手机号码长度不正确",
								Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(RegisterActivity.this, "手机号码不能为空",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		// 注册
		Button btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userPhone = editPhone.getText().toString();
				String userPwd = editPwd.getText().toString();
				String pwdAgain = editPwdAgain.getText().toString();
				// The checks run in a fixed order and stop at the first failure: empty phone,
				// empty password fields, password shorter than 6, passwords that differ, phone
				// length, phone that differs from the one the code was sent to, wrong code. For
				// example, the password "12345" stops at the length check even if the confirmation
				// differs.
				if (userPhone != null && !"".equals(userPhone)) {
					if (CommonUtil.isEmpty(userPwd)
							|| CommonUtil.isEmpty(pwdAgain)) {
						ToastUtil.show(RegisterActivity.this, "密码不能为空");
					} else {
						if (userPwd.length() < 6) {
							ToastUtil.show(RegisterActivity.this, "密码长度小于6位");
						} else {
							if (userPwd.equals(pwdAgain)) {
								if (userPhone.length() == 11) {
									// If the phone number is edited after a code was requested, it
									// no longer matches, and the user must request a new code.
									if (userPhone.equals(phone)) {
										String checkCode = editcheckCode
												.getText().toString();
										// returnCheckCode is null until a request succeeds, and
										// equals(null) is false, so any typed code is rejected
										// before then.
										if (checkCode.equals(returnCheckCode)) {
											Intent intent = new Intent(
													RegisterActivity.this,
													CompleteDatesActivity.class);
											intent.putExtra("userPhone",
													userPhone);
											// The password is passed unhashed;
											// CompleteDatesActivity hashes it before sending.
											intent.putExtra("userPwd", userPwd);
											startActivity(intent);
										} else {
											ToastUtil.show(RegisterActivity.this,
													"输入验证码错误");
										}
									} else {
										ToastUtil.show(RegisterActivity.this,
												"请重新获取验证码");
									}
								} else {
									Toast toast = Toast.makeText(
											RegisterActivity.this,
											"手机号码长度不正确",
											Toast.LENGTH_SHORT);
									toast.show();
								}

							} else {
								ToastUtil.show(RegisterActivity.this,
										"两次密码不一致");
							}
						}
					}

				} else {
					ToastUtil.show(RegisterActivity.this, "手机号码不能为空");
				}
			}
		});

		// 条款
		findViewById(R.id.tiaokuan).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(RegisterActivity.this,
								ClauseActivity.class);
						startActivity(it);
					}
				});

	}

	// 取验证码
	static class CheckPhone extends Handler {
		/**
		 * Held weakly so that a pending reply does not keep a closed activity alive; handleMessage
		 * returns early if the activity is gone.
		 */
		WeakReference<RegisterActivity> mActivity;

		CheckPhone(RegisterActivity activity) {
			mActivity = new WeakReference<RegisterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final RegisterActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			theActivity.dismissLoadingDialog();

			// Only -1 and 1 are handled; any other code just dismisses the loading dialog.
			switch (msg.what) {
			case -1:
				ToastUtil.show(theActivity, "未连接到网络，或连接服务器异常");
				theActivity.phone = "";
				break;
			case 1:

				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						TextView textCheckCode1 = (TextView) theActivity
								.findViewById(R.id.getCheckCode);
						TimeCountUtil timeCountUtil = new TimeCountUtil(
								theActivity, 60000, 1000, textCheckCode1);
						timeCountUtil.start();
						EditText editPhone = (EditText) theActivity
								.findViewById(R.id.userPhone);
						// The phone is read from the field when the reply arrives, not when the
						// request was sent, so an edit made in between is what gets stored.
						String userPhone = editPhone.getText().toString();
						theActivity.phone = userPhone;
						theActivity.returnCheckCode = jsonObject.get(
								"checkCode").toString();
					} else {
						String msgStr = jsonObject.getString("msg");
						ToastUtil.show(theActivity, msgStr);
						theActivity.phone = "";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs only for a code-1 reply, after both the success and the failure branches.
				theActivity.hiddenRotateLoadingDataLayout();
				super.handleMessage(msg);
			}
		}
	}
}
