/*
 * Lets the signed-in user view and edit their profile: account name, nickname, signature, email,
 * phone, sex, a solar or lunar birthday and an avatar. onCreate fills the views from the user
 * stored by UserUtil. The save action validates the input and then calls save(). When a new avatar
 * is pending in photoUri, save() first hands off to send(), which uploads the image on a worker
 * thread. On success send() clears photoUri and calls save() again on the UI thread. That second
 * pass posts the profile fields, and MyHandle stores the user returned by the server and finishes
 * the activity with RESULT_OK.
 */
package com.brarero.broodon.mydatas;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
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
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.controller.ActionSheet;
import com.brarero.broodon.controller.image.ImageCompress;
import com.brarero.broodon.controller.image.PhotoUtil;
import com.brarero.broodon.day.DateTimePopupWindow;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.FileUtil;
import com.brarero.util.SelectFileUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MydatasActivity extends BaseActivity {
	ActionSheet actionSheet;
	DateTimePopupWindow datetimePw;
	TextView tv_remindDatetime;
	TextView sexType;
	CircleNetworkImageView imageView;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera capture from a gallery pick.
	 */
	public static final int SELECT_PIC_BY_CAMER_PHOTO = 1;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	UserAndExtendsVO userAndExtendsVO;
	CustomDialog dialog;
	/**
	 * Sent as userExtSex: "1" for male, "0" for female. It stays empty if the stored sex is
	 * neither value and the user never picks one.
	 */
	String sex = "";
	/**
	 * A non-null value means an avatar is waiting to be uploaded. save() checks this to decide
	 * whether send() must run first.
	 */
	Uri photoUri;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT. It is copied into photoUri only when the
	 * capture returns RESULT_OK.
	 */
	Uri cameraUri;
	UserUtil userUtil = new UserUtil();
	/**
	 * File name given to the uploaded avatar. After a successful upload it is used to build the
	 * stored image path.
	 */
	String imgaeName = "";

	/**
	 * When true, the birthday label holds lunar text and solarDate holds the matching yyyy-MM-dd
	 * solar date. save() sends both in that case.
	 */
	Boolean isLunar = false;
	String lunarDate = null;
	String solarDate = null;
	String usernameno = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydatas);
		tv_remindDatetime = (TextView) findViewById(R.id.tv_remindDatetime);
		sexType = (TextView) findViewById(R.id.sexType);
		imageView = (CircleNetworkImageView) findViewById(R.id.userImg);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("我的资料");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		final EditText userName = (EditText) findViewById(R.id.userName);
		ImageView isShiming = (ImageView) findViewById(R.id.isShiming);
		ImageView userSex = (ImageView) findViewById(R.id.userSex);
		TextView userAge = (TextView) findViewById(R.id.userAge);
		TextView userNicName = (TextView) findViewById(R.id.userNicName);
		TextView userNicName2 = (TextView) findViewById(R.id.userNicName2);
		final EditText userSign = (EditText) findViewById(R.id.userSign);
		final EditText email = (EditText) findViewById(R.id.email);
		// 强制设置为email模式
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final TextView myPhone = (TextView) findViewById(R.id.phone);
		myPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		TextView sexType = (TextView) findViewById(R.id.sexType);
		TextView userBirthday = (TextView) findViewById(R.id.tv_remindDatetime);

		btn_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout layout_title_right = (LinearLayout) findViewById(R.id.layout_title_right);
		layout_title_right.setVisibility(View.VISIBLE);
		TextView tv_title_right = (TextView) findViewById(R.id.tv_title_right);
		tv_title_right.setVisibility(View.VISIBLE);
		tv_title_right.setText("保存");
		tv_title_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards the tap to the surrounding layout, so tapping the title text and
				// tapping its layout run the same save logic.
				layout_title_right.performClick();
			}
		});
		layout_title_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 邮箱
				if (!CommonUtil.isEmpty(email.getText().toString())) {
					if (!isEmail(email.getText().toString())) {
						ToastUtil.show(MydatasActivity.this, "邮箱格式不正确");
					} else {
						// 需要进行账号长度的校验
						if (CommonUtil.isEmpty(userAndExtendsVO.getUsers().getUserName())) {
							if (!CommonUtil.isEmpty(userName.getText().toString())) {
								if (userName.getText().length() <= 5) {
									ToastUtil.show(MydatasActivity.this, "念念号长度不能小于5");
									return;
								}

							}
						}

						save();
					}
				} else {
					save();
				}

			}
		});
		// 初始化时间控件
		initTimePopuWindow();
		// 获取用户信息
		userAndExtendsVO = UserUtil.getUser(MydatasActivity.this);
		try {
			// Any exception while setting the default or remote avatar is only logged, so the rest
			// of the form still loads.
			ImageUtil.setDefaultErrorImage(userAndExtendsVO.getUsers().getUserSex(), imageView);
			String thumbPath = ImageUtil.getImageThumb(userAndExtendsVO.getUsers().getUserImage());
			imageView.setImageUrl(thumbPath, ImageLoaderSingleton.getInstance(MydatasActivity.this).getImageLoader());
		} catch (Exception e) {
			e.printStackTrace();
		}

		userName.setText(userAndExtendsVO.getUsers().getUserName());
		userNicName.setText(userAndExtendsVO.getUsers().getUserNicename());
		userNicName2.setText(userAndExtendsVO.getUsers().getUserNicename());
		userSign.setText(userAndExtendsVO.getUsers().getUserSign());
		email.setText(userAndExtendsVO.getUsers().getUserEmail());
		// 阳历
		String sDate = userAndExtendsVO.getUserExtends().getUserExtBirthday();
		// Once the stored account name is non-empty, the field is disabled and cannot be changed.
		// Either way, usernameno starts as the field's current text.
		if (!CommonUtil.isEmpty(userAndExtendsVO.getUsers().getUserName())) {

			userName.setEnabled(false);
			usernameno = userName.getText().toString();
		} else {
			userName.setEnabled(true);
			usernameno = userName.getText().toString();
		}
		// A birthday type that is non-null and not 0 means lunar. The label then shows the stored
		// lunar text, and the stored solar date is kept in solarDate so it can be sent back
		// unchanged.
		if (userAndExtendsVO.getUserExtends().getUserExtBirthdayType() != null
				&& !userAndExtendsVO.getUserExtends().getUserExtBirthdayType().equals(0)) {
			isLunar = true;
			solarDate = sDate;
			userBirthday.setText(userAndExtendsVO.getUserExtends().getUserExtLunarBirthday());
			TextView tv_lunar = (TextView) findViewById(R.id.tv_lunar);
			tv_lunar.setVisibility(View.VISIBLE);
		} else {
			if (sDate != null & !"".equals(sDate)) {
				userBirthday.setText(sDate);
			}
			TextView tv_lunar = (TextView) findViewById(R.id.tv_lunar);
			tv_lunar.setVisibility(View.INVISIBLE);
			isLunar = false;
		}

		myPhone.setText(userAndExtendsVO.getUsers().getUserTel());
		if (Integer.valueOf(userAndExtendsVO.getUsers().getUserIsCert()) != null) {
			// A value of 0 hides the verified badge; any other value shows it.
			if (userAndExtendsVO.getUsers().getUserIsCert() == 0) {
				isShiming.setVisibility(View.INVISIBLE);
			} else {
				isShiming.setVisibility(View.VISIBLE);
			}
		}
		if (Integer.valueOf(userAndExtendsVO.getUsers().getUserSex()) != null) {
			// Sex 1 shows the male icon and sex 0 the female icon. Any other value leaves the
			// icon, the label and sex unchanged.
			if (userAndExtendsVO.getUsers().getUserSex() == 1) {
				userSex.setImageDrawable(getResources().getDrawable(R.drawable.ziliao_man_icon));
				sexType.setText("男");
				sex = "1";
			} else if (userAndExtendsVO.getUsers().getUserSex() == 0) {
				userSex.setImageDrawable(getResources().getDrawable(R.drawable.female));
				sexType.setText("女");
				sex = "0";
			}
		}

		// Age is always computed from the stored solar birthday, even when a lunar birthday is
		// displayed.
		if (userAndExtendsVO.getUserExtends().getUserExtBirthday() != null
				&& !"".equals(userAndExtendsVO.getUserExtends().getUserExtBirthday())) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date = sdf.parse(userAndExtendsVO.getUserExtends().getUserExtBirthday());
				if (date != null && !"".equals(date)) {
					// Milliseconds are divided down to whole 365-day years with integer division.
					// For example, a birthday 3,700 days ago gives 3700 / 365 = 10. A birthday in
					// the future gives a negative value, which is shown as "0".
					Long age = (new Date().getTime() - date.getTime()) / 1000 / 24 / 60 / 60
							/ 365;
					if (age > 0) {
						userAge.setText(age + "");
					} else {
						userAge.setText("0");
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called twice when an avatar is pending. The first call only starts send(). After a
	 * successful upload, send() clears photoUri and calls this again, and that pass posts the
	 * profile fields.
	 */
	public void save() {
		// 选了新头像时先上传，上传成功后再保存资料
		if (photoUri != null) {
			send();
			return;
		}
		TextView userNicName2 = (TextView) findViewById(R.id.userNicName2);
		EditText userSign = (EditText) findViewById(R.id.userSign);
		TextView myPhone = (TextView) findViewById(R.id.phone);
		EditText email = (EditText) findViewById(R.id.email);
		EditText userName = (EditText) findViewById(R.id.userName);
		// The account name sent is always the field's current text, whatever the stored value is.
		userAndExtendsVO.getUserExtends().getUserExtBirthday();
		if (!CommonUtil.isEmpty(userAndExtendsVO.getUsers().getUserName())) {
			usernameno = userName.getText().toString();
		} else {
			usernameno = userName.getText().toString();
		}
		String phone = myPhone.getText().toString();
		String Sign = userSign.getText().toString();
		String niCheng = userNicName2.getText().toString();
		String userEmail = email.getText().toString();
		Map<String, String> params = new HashMap<String, String>();// 参数
		params.put("userId", userAndExtendsVO.getUsers().getUserId() + "");
		params.put("userTel", phone);
		params.put("userSign", Sign);
		params.put("userNicename", niCheng);
		params.put("userEmail", userEmail);
		params.put("userExtSex", sex);
		// With a lunar birthday, userExtBirthday carries the solar date and userExtLunarBirthday
		// carries the label text. With a solar birthday, only userExtBirthday is sent, taken from
		// the label.
		params.put("userExtBirthdayType", isLunar ? "1" : "0");
		params.put("userName", usernameno);
		if (!isLunar) {
			params.put("userExtBirthday", tv_remindDatetime.getText().toString());
		} else {
			params.put("userExtBirthday", solarDate);
			params.put("userExtLunarBirthday", tv_remindDatetime.getText().toString());
		}
		RequestUtil requestUtil = new RequestUtil();
		// The reply is delivered to MyHandle with what 1 for a server response and -1 for a
		// connection failure.
		final MyHandle myHandler = new MyHandle(this);
		String url = "https://app.sample-host.example/u/update";
		requestUtil.request(url, Request.Method.POST, params, null, myHandler, this);
	}

	/**
	 * Holds the activity through a WeakReference, so a pending reply does not keep a closed screen
	 * alive. If the activity has already been collected, the message is dropped.
	 */
	static class MyHandle extends Handler {

		WeakReference<MydatasActivity> mActivity;

		MyHandle(MydatasActivity activity) {
			mActivity = new WeakReference<MydatasActivity>(activity);
		}

		public void handleMessage(Message msg) {
			MydatasActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			switch (msg.what) {
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					// A true result replaces the stored user with the server's copy and closes the
					// screen. A false result shows the server's msg text and keeps the screen
					// open.
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						String value = jsonObject.getString("value");
						Gson gson = new Gson();
						UserAndExtendsVO userAndExtendsVO = gson.fromJson(value, new TypeToken<UserAndExtendsVO>() {
						}.getType());
						UserUtil.saveUser(theActivity, userAndExtendsVO);
						Intent intent = new Intent();
						// Avatar URL, nickname and account name are returned to the caller only
						// when the saved user has an image. The caller receives RESULT_OK in both
						// cases.
						if (!CommonUtil.isEmpty(userAndExtendsVO.getUsers().getUserImage())) {
							intent.putExtra("isAddUserImage", true);
							intent.putExtra("userImageUrl", userAndExtendsVO.getUsers().getUserImage());
							intent.putExtra("userNicename", userAndExtendsVO.getUsers().getUserNicename());
							intent.putExtra("userName", userAndExtendsVO.getUsers().getUserName());
							theActivity.setResult(RESULT_OK, intent);
						} else {
							theActivity.setResult(RESULT_OK);
						}
						theActivity.finish();
					} else {
						String message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					// A malformed reply is only logged. The loading layout is still hidden below
					// and the screen stays open.
					e.printStackTrace();
				}

				break;
			case -1:
				Toast toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
				toast.show();
				System.out.println(msg.getData().get("response"));
				break;
			}
			// Runs for every message code, so the rotating loading layout is hidden after success,
			// failure or an unrecognised code.
			theActivity.hiddenRotateLoadingDataLayout();
			super.handleMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving with Back also reports RESULT_OK, but with no extras. A caller therefore cannot
		// tell it apart from a save that had no avatar.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * 初始化时间选择弹窗
	 */
	private void initTimePopuWindow() {
		datetimePw = new DateTimePopupWindow(this, false);
		datetimePw.setOnDateTimeSelectListener(new DateTimePopupWindow.OnDateTimeSelectListener() {

			@Override
			public void onDismiss() {

			}

			@Override
			public void onDateTimeSelect(Date date) {
				// Picking a solar date switches the form back to solar mode. It hides the lunar
				// marker and recomputes the age shown.
				isLunar = false;
				TextView tv_lunar = (TextView) findViewById(R.id.tv_lunar);
				tv_lunar.setVisibility(View.INVISIBLE);
				tv_remindDatetime.setText(CommonUtil.formatDate(date, "yyyy-MM-dd"));
				long time = System.currentTimeMillis();
				TextView userAge = (TextView) findViewById(R.id.userAge);
				// Elapsed seconds are divided by 31,536,000, the number of seconds in a 365-day
				// year. For example, 1,000,000,000 seconds shows an age of 31.
				Long year = (time - date.getTime()) / 1000;
				if (year > 0) {
					userAge.setText(year / (365 * 24 * 60 * 60) + "");
				} else {
					userAge.setText("0");
				}
			}

			@Override
			public void onLunarDateTimeSelect(String _solarDate, String _lunarDate) {
				isLunar = true;
				TextView tv_lunar = (TextView) findViewById(R.id.tv_lunar);
				tv_lunar.setVisibility(View.VISIBLE);
				// The solar date arrives as text in the picker's "yyyy年MM月dd日 HH:mm" form. It is
				// parsed and re-formatted to yyyy-MM-dd, the form save() sends as userExtBirthday.
				// The lunar text itself goes only into the label.
				Date date = CommonUtil.formateToDate(_solarDate, "yyyy年MM月dd日 HH:mm");
				solarDate = CommonUtil.formatDate(date, "yyyy-MM-dd");
				tv_remindDatetime.setText(_lunarDate);
			}
		});
	}

	public void selectDateTime(View v) {
		datetimePw.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	// 显示性别选择
	public void selectRemindWay(View v) {

		setTheme(R.style.ActionSheetStyleIOS7);
		final ImageView userSex = (ImageView) findViewById(R.id.userSex);

		actionSheet = ActionSheet.createBuilder(this, MydatasActivity.this.getFragmentManager())
				.setCancelButtonTitle("取   消")
				.setOtherButtonTitles("男", "女")
				.setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// Index 0 is the first button, 男 (male), which maps to sex "1". Any other index
				// maps to female, "0".
				if (index == 0) {
					sexType.setText("男");
					userSex.setImageDrawable(getResources().getDrawable(R.drawable.ziliao_man_icon));
					sex = "1";
				} else {
					sexType.setText("女");
					userSex.setImageDrawable(getResources().getDrawable(R.drawable.female));
					sex = "0";
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}

		});
	}

	// 切换头像显示方式
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showActionSheet(View v) {
		setTheme(R.style.ActionSheetStyleIOS7);

		actionSheet = ActionSheet.createBuilder(this, MydatasActivity.this.getFragmentManager())
				.setCancelButtonTitle("取   消").setOtherButtonTitles("拍照", "从相册选择").setCancelableOnTouchOutside(true)
				.show();
		actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// Index 0 starts the camera. Any other index opens the gallery picker, and only if
				// some app can handle ACTION_PICK; otherwise nothing happens.
				if (index == 0) {
					photograph();
				} else {
					Intent takePictureIntent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(takePictureIntent, SELECT_PIC_BY_PICK_PHOTO);
					}
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}

		});
	}

	// 拍照
	private void photograph() {
		// The camera path is offered only when external storage is mounted. cameraUri is created
		// before the resolve check, so it is set even when no camera app is found.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraUri = PhotoUtil.createImageFile();
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(takePictureIntent, SELECT_PIC_BY_CAMER_PHOTO);
			}
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so photoUri keeps its previous value.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PIC_BY_CAMER_PHOTO) {
				photoUri = cameraUri;
				File scaledFile = ImageCompress.scal(photoUri, this);
				String url = scaledFile.getAbsolutePath();
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, this pass fills only outWidth and outHeight and
				// returns null. If the full decode below throws OutOfMemoryError, that null is
				// what gets displayed.
				Bitmap bitmap = BitmapFactory.decodeFile(url, options);
				int be;

				// The sample size comes from the longer side: height / 150 for portrait images,
				// width / 200 otherwise. For example, 900 by 1600 gives 1600 / 150 = 10, and 1200
				// by 900 gives 1200 / 200 = 6. Images smaller than these sizes give 0, which is
				// raised to 1.
				if (options.outHeight > options.outWidth) {
					be = options.outHeight / 150;
				} else {
					be = options.outWidth / 200;
				}
				if (be <= 0) {
					be = 1;
				}

				options.inSampleSize = be;
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				options.inPurgeable = true;
				options.inInputShareable = true;

				options.inJustDecodeBounds = false;
				try {
					bitmap = BitmapFactory.decodeFile(url, options);
				} catch (OutOfMemoryError err) {
					System.gc();
					Log.e("TAG", "OutOfMemoryError");
				}
				imageView.setImageBitmap(bitmap);
			} else if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
				if (data == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}

				// Gallery images are decoded for preview at full size, with no sampling. photoUri
				// is set from the picker's data, not from the processed file.
				File scaledFile = PhotoUtil.dealAlbum(this, data);
				String url = scaledFile.getAbsolutePath();

				Bitmap bitmap2 = BitmapFactory.decodeFile(url);
				imageView.setImageBitmap(bitmap2);
				photoUri = data.getData();
			}
		}
	}

	public void send() {
		final Map<String, String> params = new HashMap<String, String>();// 参数
		params.put("userId", userAndExtendsVO.getUsers().getUserId() + "");
		FormFile[] files = new FormFile[1];
		// The current time in milliseconds becomes the base name. The type returned by
		// FileUtil.getFileType is appended to it, and that name is stored in imgaeName.
		Date imageName = new Date();

		String fileName = imageName.getTime() + "";
		if (photoUri != null && !"".equals(photoUri)) {
			files = new FormFile[1];
			String path = SelectFileUtil.getInstance().getPath(MydatasActivity.this, photoUri);
			File file = new File(path);
			file = ImageCompress.scal(Uri.fromFile(file), MydatasActivity.this);
			String fileType = FileUtil.getFileType(path);
			String name = fileName + fileType;
			FormFile formFile = new FormFile(name, file, fileName, "application/octet-stream");
			files[0] = formFile;
			imgaeName = name;

		}
		// 启动显示提交中的小框
		showLoadingDialog("图片提交中，请稍后...");
		final FormFile[] finalFiles = files;
		// The upload runs on a new thread, so HttpRequester.post blocks that thread and not the
		// UI. Toasts and the follow-up save() are posted back with runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean result = HttpRequester.post("https://app.sample-host.example//UserUploadServlet", params, finalFiles);
					dismissLoadingDialog();
					if (result) {
						UserAndExtendsVO userAndExtendsVO = UserUtil.getUser(MydatasActivity.this);
						// After a successful upload, the stored user's image is set to the upload
						// folder path plus imgaeName. photoUri is cleared before save() is posted,
						// so the second save() skips the upload and goes straight to posting the
						// profile.
						userAndExtendsVO.getUsers().setUserImage("uploadFiles/userInfo/" + imgaeName);
						UserUtil.saveUser(MydatasActivity.this, userAndExtendsVO);
						photoUri = null;
						runOnUiThread(MydatasActivity.this::save);
					} else {
						// A false result or any exception shows the same failure toast. photoUri
						// stays set, so the next save attempt uploads again.
						runOnUiThread(() -> ToastUtil.show(getApplicationContext(), "提交失败，请与管理员联系"));
					}

				} catch (Exception e) {
					e.getMessage();
					e.printStackTrace();
					dismissLoadingDialog();
					runOnUiThread(() -> ToastUtil.show(getApplicationContext(), "提交失败，请与管理员联系"));
				}

			}

		}).start();

	}

	public static boolean isEmail(String strEmail) {
		String strPattern = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}
}
