/*
 * A password-change screen checks the three password fields in order, shows a toast for the first
 * rule that fails, and only otherwise sends an update request. The title bar's right button is
 * labelled "保存" and triggers editPassword. That method gathers the current user, the old password
 * and an MD5 hash of the new one, then posts them through RequestUtil. The reply comes back as a
 * Message to UpdateHandle on the main thread. UpdateHandle hides the loading UI, shows the
 * server's verdict and, on success, opens LoginActivity.
 */
package com.brarero.broodon.settings;

import android.content.Intent;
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
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordUpdateActivity extends BaseActivity {
	/**
	 * Both new-password fields are looked up in onCreate and read again in editPassword, so they
	 * must be assigned before any save click.
	 */
	EditText newPwd;
	EditText newPwdAgain;
	UserAndExtendsVO userAndExtendsVO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_update);
		TextView title = (TextView) findViewById(R.id.tv_top_title);
		title.setText("修改密码");

		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout btn_title_right = (LinearLayout) findViewById(R.id.layout_title_right);
		btn_title_right.setVisibility(View.VISIBLE);
		TextView tv_title_right = (TextView) findViewById(R.id.tv_title_right);
		tv_title_right.setVisibility(View.VISIBLE);
		tv_title_right.setText("保存");
		newPwd = (EditText) findViewById(R.id.newPwd);
		newPwdAgain = (EditText) findViewById(R.id.newPwdAgain);
		// This check runs once, when the screen is built, on whatever text the layout gives the
		// two fields. The save listener is attached only if they match; otherwise a toast shows
		// and the save button gets no listener.
		String newPwdStr = "" + newPwd.getText();
		String newPwdAgainStr = "" + newPwdAgain.getText();
		if (newPwdStr.equals(newPwdAgainStr)) {
			btn_title_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editPassword();
				}
			});
		} else {
			Toast.makeText(this, "两次密码不一致！", Toast.LENGTH_SHORT).show();
		}
	}

	public void editPassword() {
		// The user is read again on every save attempt, and the user's phone number is sent as
		// userName.
		userAndExtendsVO = UserUtil.getUser(this);
		Map<String, String> params = new HashMap<String, String>();
		String userName = userAndExtendsVO.getUsers().getUserTel();
		EditText oldPwd = (EditText) findViewById(R.id.oldPwd);
		String oldPwdStr = "" + oldPwd.getText();
		String newPwdStr = "" + newPwd.getText();
		String newPwdAgainStr = "" + newPwdAgain.getText();

		// Only the first failing check shows a toast. For example, old "abc123" with new "abc123"
		// stops at the same-as-old check and never reaches the length check.
		if (CommonUtil.isEmpty(oldPwd.getText().toString())) {
			ToastUtil.show(this, "请输入原密码");
		} else if (CommonUtil.isEmpty(newPwd.getText().toString())) {
			ToastUtil.show(this, "请输入新密码");
		} else if (CommonUtil.isEmpty(newPwdAgain.getText().toString())) {
			ToastUtil.show(this, "请输入新密码");
		} else if (oldPwd.getText().toString().equals(newPwd.getText().toString())) {
			ToastUtil.show(this, "新密码不能和原密码一致");
		} else if (!newPwdStr.equals(newPwdAgainStr)) {
			ToastUtil.show(this, "两次输入的新密码不一致");
		} else if (!CommonUtil.isEmpty(newPwd.getText().toString()) && newPwd.getText().length() < 6) {
			ToastUtil.show(this, "密码长度小于6位");
		} else {
			// Only the new password is replaced by its CommonUtil.getMd5 value; oldPwdStr is put
			// into params as typed.
			newPwdStr = CommonUtil.getMd5(newPwdStr);
			UpdateHandle updateHandle = new UpdateHandle(this);

			params.put("userId", "" + userAndExtendsVO.getUsers().getUserId());
			params.put("userName", userName);
			params.put("userPwd", oldPwdStr);
			params.put("newUserPwd", newPwdStr);

			RequestUtil requestUtil = new RequestUtil();
			// The outcome is delivered as a Message to updateHandle rather than returned.
			requestUtil.request("https://app.example/u/updatePassword", Request.Method.POST, params, null, updateHandle, this);
		}
	}
	/**
	 * Being static and holding only a weak reference, the handler does not keep a closed activity
	 * alive while a reply is pending. A reply that arrives after the activity has been collected
	 * is dropped.
	 */
	static class UpdateHandle extends Handler {
		WeakReference<PasswordUpdateActivity> mActivity;

		UpdateHandle(PasswordUpdateActivity activity) {
			mActivity = new WeakReference<PasswordUpdateActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PasswordUpdateActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			// -1 marks a connection failure; 1 carries the server body under the "response" key of
			// the message data. Any other code only reaches the cleanup below.
			switch (msg.what) {
			case -1:
				Toast toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 1:
				try {

					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);

					// A body without "result", or without "msg" on failure, throws JSONException.
					// That exception is only printed, so the user sees no toast.
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						Toast.makeText(theActivity, "密码修改成功！", Toast.LENGTH_SHORT).show();
						// On success LoginActivity is started, but this activity is not finished
						// here.
						Intent intent = new Intent(theActivity, LoginActivity.class);
						theActivity.startActivity(intent);
					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			// This cleanup runs after every message code, including unhandled ones.
			theActivity.hiddenRotateLoadingDataLayout();
			super.handleMessage(msg);
		}

	}
}
