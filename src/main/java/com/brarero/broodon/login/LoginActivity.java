/*
 * Checks that both fields are filled, then posts the phone number and the hashed password through
 * RequestUtil and shows a loading dialog. LoginHandler receives the reply and closes the dialog.
 * It shows a toast on a connection failure (what -1) or a server refusal. On success it stores the
 * parsed user, opens BaseMainActivity and finishes this activity.
 */
package com.brarero.broodon.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.register.RegisterActivity;
import com.brarero.broodon.talk.BaseMainActivity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with phone number and password; on success the user is stored by UserUtil and the
 * main screen opens.
 */
public class LoginActivity extends BaseActivity {

	private EditText phone;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});
	}

	private void login() {
		String userTel = phone.getText().toString();
		String userPwd = password.getText().toString();
		// The empty checks return before any request, so no dialog opens for them.
		if (CommonUtil.isEmpty(userTel)) {
			ToastUtil.show(this, "请输入手机号");
			return;
		}
		if (CommonUtil.isEmpty(userPwd)) {
			ToastUtil.show(this, "请输入密码");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("userTel", userTel);
		// The server keeps passwords as MD5 hex.
		params.put("userPwd", CommonUtil.getMd5(userPwd));
		showLoadingDialog("正在登录...");
		new RequestUtil().request("https://app.example/u/login", Request.Method.POST, params, null, new LoginHandler(this), this);
	}

	/** Reply of /u/login: {result, value: UserAndExtendsVO, msg}. */
	static class LoginHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected if it closes while the request is
		 * pending; the reply is then dropped.
		 */
		WeakReference<LoginActivity> mActivity;

		LoginHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The dialog is closed first, for every outcome, including unknown what codes.
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
				case -1:
					ToastUtil.show(theActivity, "连接服务器异常");
					break;
				case 1:
					try {
						// The body arrives in the message's bundle under "response".
						JSONObject json = new JSONObject(msg.getData().get("response").toString());
						if (json.getBoolean("result")) {
							UserAndExtendsVO user = new Gson().fromJson(json.get("value").toString(),
									UserAndExtendsVO.class);
							UserUtil.saveUser(theActivity, user);
							theActivity.startActivity(new Intent(theActivity, BaseMainActivity.class));
							// finish removes the login screen, so going back from the main screen
							// does not return here.
							theActivity.finish();
						} else {
							ToastUtil.show(theActivity, json.getString("msg"));
						}
					} catch (JSONException e) {
						// A malformed reply is only logged, and the dialog is already closed.
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
}
