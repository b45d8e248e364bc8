/*
 * Lets the user enter a real name and national ID number, checks them on the device, and sends
 * them to the server for real-name certification. onCreate loads the user from the launching
 * intent or from the cached login. If a name and ID are already stored, it shows them masked and
 * hides the confirm button. A confirm click runs the checks, which write flagName, flagId and msg,
 * and then showPopupWindow builds the result dialog. On success it calls updateIsCert, and
 * SelectUserTaskHandler shows the dialog only after the server accepts, then updates and saves the
 * cached user.
 */
package com.brarero.broodon.mydatas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.util.IdCard;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */
public class RealNameAuthenticationActivity extends BaseActivity {

	/**
	 * Filled from the intent extra when one is present, otherwise from the cached login user; the
	 * response handler writes to the cached copy, not to these fields.
	 */
	private UserVO user;
	private UserExtendsVO userExtendsVO;
	private UserAndExtendsVO userAndExtendsVO;
	/**
	 * Built in showPopupWindow but shown later by SelectUserTaskHandler when the server accepts,
	 * so it must exist before the request returns.
	 */
	CustomDialog dialog;
	Matcher m;
	Pattern p;
	String msg = "";
	String realName = "";
	String card = "";
	/**
	 * Validation results shared by the click handler, showPopupWindow and the response handler;
	 * true means the check passed. The checks only ever clear them, and showPopupWindow or a
	 * failed request sets them back to true.
	 */
	boolean flagName = true;
	boolean flagId = true;
	/**
	 * Indexed by the value of IdCard.isCorrect(); only nonzero results are looked up, so entry 0
	 * is never shown.
	 */
	private String[] errMsg = new String[] { "身份证完全正确！", "身份证为空！", "身份证长度不正确！",
			"身份证有非法字符！", "身份证中出生日期不合法！", "身份证校验位错误！" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realnameauth);
		final EditText idcard = (EditText) findViewById(R.id.idcard);
		final EditText name = (EditText) findViewById(R.id.name);
		findViewById(R.id.btn_title_left).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Returns IsCert true to the caller whenever the user's certification flag
						// is not 0, so the caller learns whether certification happened here.
						if (CommonUtil.isEmpty(user.getUserIsCert() + "")
								|| user.getUserIsCert() == 0) {
							intent.putExtra("IsCert", false);
						} else {
							intent.putExtra("IsCert", true);
						}
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_top_title)).setText("实名认证");
		Bundle bundle = getIntent().getExtras();
		// When any extras are present, the key userAndExtendsVO1 must hold a UserAndExtendsVO,
		// because its user and extension objects are read straight away.
		if (bundle != null) {
			userAndExtendsVO = (UserAndExtendsVO) bundle
					.getSerializable("userAndExtendsVO1");
			userExtendsVO = userAndExtendsVO.getUserExtends();
			user = userAndExtendsVO.getUsers();
		} else {
			userExtendsVO = UserUtil.getUser(this).getUserExtends();
			user = UserUtil.getUser(this).getUsers();
		}
		FrameLayout ll_ok = (FrameLayout) findViewById(R.id.ll_ok);
		// With both values stored, the form is shown as read-only: the hints carry masked values
		// and the confirm button is hidden.
		if (!CommonUtil.isEmpty(userExtendsVO.getUserExtRealName())
				&& !CommonUtil.isEmpty(userExtendsVO.getUserExtRealIdCard())) {
			String xin = "";
			// Appends one asterisk per character of the full name after the first character, so a
			// three-character name shows its first character followed by three asterisks.
			for (int i = 0; i < userExtendsVO.getUserExtRealName().length(); i++) {
				xin = xin + "*";
			}
			name.setHint(userExtendsVO.getUserExtRealName().substring(0, 1)
					+ xin);
			String realIdCard = userExtendsVO.getUserExtRealIdCard();
			// Keeps the first 3 and last 4 characters with 11 asterisks between them, 18
			// characters in all; the stored ID must be at least 4 characters long for these
			// substrings.
			String q = realIdCard.substring(0, 3);
			String l = realIdCard.substring(realIdCard.length() - 4, realIdCard.length());
			idcard.setHint(q + "***********" + l);
			ll_ok.setVisibility(View.GONE);
			name.setCursorVisible(false);
			idcard.setCursorVisible(false);
		} else {
			ll_ok.setVisibility(View.VISIBLE);
			name.setCursorVisible(true);
			idcard.setCursorVisible(true);
		}
		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				realName = name.getText().toString();
				// A name shorter than two characters fails; the character loop below can still
				// overwrite msg with its own text.
				if (realName.length() < 2) {
					flagName = false;
					msg = "真实姓名小于两个字";
				}

				// Every character must fall in the CJK ideograph range 4E00 to 9FA5; an empty name
				// skips the loop but has already failed the length check.
				for (int i = 0; i < realName.length(); i++) {
					p = Pattern.compile("[\u4e00-\u9fa5]");
					m = p.matcher(realName.charAt(i) + "");
					if (m.matches() == false) {
						flagName = false;
						msg = "真实姓名中有非法字符";
					}
				}
				card = idcard.getText().toString();
				IdCard idCard = new IdCard(card);
				// A nonzero result picks the message and overrides any name message, so when both
				// fail the dialog shows the ID error.
				if (idCard.isCorrect() != 0) {
					msg = errMsg[idCard.isCorrect()];
					flagId = false;
				}

				showPopupWindow(v);
			}

		});
	}

	/**
	 * 显示popup提示信令窗口
	 */
	private void showPopupWindow(View v) {
		// Builds a new dialog on each call, choosing the success or failure panel from the flags
		// set by the click handler.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		dialog = new CustomDialog(this, R.style.Dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		View layout = inflater.inflate(R.layout.popup_realname, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// Finishes the activity only when both flags are false, which after the branch below holds
		// only on the success path, so closing the failure dialog keeps the user on the form.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (flagId == false && flagName == false) {
					finish();
				}
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// Sizes the dialog to 20 percent of the screen height and 65 percent of its width, e.g. a
		// 720 by 1280 screen gives 468 by 256 pixels.
		p.height = (int) (d.getHeight() * 0.2);
		p.width = (int) (d.getWidth() * 0.65);

		// On success it sends the request and clears both flags. That keeps the dialog hidden
		// until the server replies and makes a later dismissal finish the activity.
		if (flagId == true && flagName == true) {

			updateIsCert(realName, card);
			layout.findViewById(R.id.shibaipop).setVisibility(View.GONE);
			layout.findViewById(R.id.chenggongpop).setVisibility(View.VISIBLE);
			flagId = false;
			flagName = false;
		} else {
			layout.findViewById(R.id.shibaipop).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.chenggongpop).setVisibility(View.GONE);
			((TextView) layout.findViewById(R.id.shibai)).setText(msg);
			layout.findViewById(R.id.sure).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismss();
						}
					});

			// Resets state so the next confirm click starts with passing flags and an empty
			// message; this also makes the show check below true, so the failure dialog appears at
			// once.
			msg = "";
			flagName = true;
			flagId = true;
		}

		dialogWindow.setAttributes(p);
		// 认证成功的提示等服务器确认后再显示
		if (flagId && flagName) {
			dialog.show();
		}
	}

	/**
	 * Posts the user id from the cached login user together with the entered ID and name;
	 * SelectUserTaskHandler receives the reply.
	 */
	public void updateIsCert(String name, String idcard) {
		RequestUtil requestUtil = new RequestUtil();
		Map<String, String> map = new HashMap<String, String>();
		SelectUserTaskHandler selectUserHander = new SelectUserTaskHandler(
				RealNameAuthenticationActivity.this);
		map.put("userId", UserUtil.getUser(this).getUsers().getUserId() + "");
		map.put("userExtRealIdCard", idcard);
		map.put("userExtRealName", name);
		String url = "https://app.host.example/u/updateIsCert";
		requestUtil.request(url, Request.Method.POST, map, null, selectUserHander, this);
	}

	/**
	 * Static with a weak reference, so a pending request does not keep a closed activity alive;
	 * replies that arrive after it is gone are dropped.
	 */
	static class SelectUserTaskHandler extends Handler {
		WeakReference<RealNameAuthenticationActivity> mActivity;

		SelectUserTaskHandler(RealNameAuthenticationActivity activity) {
			mActivity = new WeakReference<RealNameAuthenticationActivity>(
					activity);
		}

		public void handleMessage(Message msg) {
			RealNameAuthenticationActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			// 1 carries the response body under the key response; -1 reports a connection error.
			switch (msg.what) {
			case 1:
				try {

					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					Boolean result = jsonObject.getBoolean("result");
					// On acceptance the cached user is marked certified with flag 1, given the
					// submitted name and ID and saved, and then the success dialog built earlier
					// is shown.
					if (result) {
						UserAndExtendsVO userAndExtendsVO = UserUtil
								.getUser(theActivity);
						UserVO userVO = userAndExtendsVO.getUsers();
						UserExtendsVO userExtendsVO = userAndExtendsVO
								.getUserExtends();
						userVO.setUserIsCert(1);
						userExtendsVO.setUserExtRealName(theActivity.realName);
						userExtendsVO.setUserExtRealIdCard(theActivity.card);
						UserUtil.saveUser(theActivity, userAndExtendsVO);
						theActivity.dialog.show();
					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
						// Rejection resets both flags so the next attempt starts clean, and the
						// success dialog is not shown for this attempt.
						theActivity.flagName = theActivity.flagId = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case -1:
				ToastUtil.show(theActivity, "连接服务器异常");
				theActivity.flagName = theActivity.flagId = true;
				break;
			}
		}
	}

}
