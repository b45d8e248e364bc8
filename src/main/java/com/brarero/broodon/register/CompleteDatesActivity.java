/*
 * Second registration step: collects a user name, an optional email, a sex choice and an optional
 * avatar, then posts them together with the phone and password carried over from the previous
 * screen. change_bg toggles the sex choice. showActionSheet starts a camera or gallery pick, and
 * onActivityResult previews the scaled image and records photoUri. registerClick validates the
 * input, fills the shared params map and calls send. send attaches the avatar file when photoUri
 * is set and runs MyTask, which does the multipart post off the main thread. When the reply's
 * "result" is true the user is sent to LoginActivity; otherwise the reply's "msg" is shown.
 */
package com.brarero.broodon.register;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.controller.ActionSheet;
import com.brarero.broodon.controller.image.ImageCompress;
import com.brarero.broodon.controller.image.PhotoUtil;
import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.FileUtil;
import com.brarero.util.SelectFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteDatesActivity extends BaseActivity{
	Button btn_finish;
	/** 头像上传 */
	ImageView userImg;// 显示照片区域
	FrameLayout uploadLayout;// 头像上传区域布局文件

	/**
	 * The two request codes are matched in onActivityResult to tell a camera result from a gallery
	 * result.
	 */
	public static final int SELECT_PIC_BY_CAMER_PHOTO = 1;// 拍照功能有关
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;// 相册选择功能有关
	
	/**
	 * Created fresh in registerClick and read by send, so send only has data after registerClick
	 * has run.
	 */
	Map params;
	/**
	 * Set only on RESULT_OK and holds the source image to upload; null means the post carries no
	 * file.
	 */
	Uri photoUri;
	/**
	 * Holds the output location handed to the camera, so that onActivityResult can find the
	 * captured image.
	 */
	Uri cameraUri;
	ActionSheet actionSheet;
	String userId;
	/**
	 * Defaults to "1". change_bg sets "1" for the man view and "0" for any other view, and the
	 * value is sent as userExtSex.
	 */
	String selectedSex = "1";
	/**
	 * Shared click handler for both sex views: any view whose id is not R.id.man counts as the
	 * second choice. setBackground needs API 16, which the annotation marks.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void change_bg(View view){
		LinearLayout man = (LinearLayout)findViewById(R.id.man);
		LinearLayout woman = (LinearLayout)findViewById(R.id.woman);
		if(view.getId()==R.id.man){
			man.setBackground(getResources().getDrawable(R.drawable.sex_bg_select));
			woman.setBackground(getResources().getDrawable(R.drawable.sex_bg));
			selectedSex="1";
		}else{
			man.setBackground(getResources().getDrawable(R.drawable.sex_bg));
			woman.setBackground(getResources().getDrawable(R.drawable.sex_bg_select));
			selectedSex="0";
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_datas);
		uploadLayout = (FrameLayout) findViewById(R.id.userImgFrame);
		userImg = (ImageView) findViewById(R.id.userImg);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		 btn_finish = (Button) findViewById(R.id.btn_finish);
		tv_top_title.setText("填写资料");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener()
				{@Override
				public void onClick(View v) {defaultFinish();}});
	}
	public void registerClick(View view) {
		// The button is disabled first to prevent a double submit, and every validation failure
		// below re-enables it.
		btn_finish.setEnabled(false);
		params = new HashMap();
		Intent intent = getIntent();
		String userPhone = intent.getStringExtra("userPhone");
		String userPwd = intent.getStringExtra("userPwd");
		EditText editNian = (EditText) findViewById(R.id.loginNameEditText);
		EditText editEmail = (EditText) findViewById(R.id.r_email);
		String userEmail = editEmail.getText().toString();
		String nianNo = editNian.getText().toString();
		String sex = selectedSex;
		SimpleDateFormat sDateFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
		if(!CommonUtil.isEmpty(nianNo)){
			
			// The length check applies only when a name is entered: lengths 6 through 13 pass,
			// while 5 and 14 are rejected. An empty name skips the check.
			if(nianNo.length()<=5){
				ToastUtil.show(CompleteDatesActivity.this,"念念号长度不能小于5位");
				 btn_finish.setEnabled(true);
				return;
			}
			if(nianNo.length()>13){
				ToastUtil.show(CompleteDatesActivity.this,"念念号长度不能大于12位");
				 btn_finish.setEnabled(true);
				return;
			}
		}
		//加密密码
		userPwd = CommonUtil.getMd5(userPwd);
		params.put("userTel", userPhone);//电话
		params.put("userPwd", userPwd);//密码
		params.put("userExtSex", sex);//性别
		params.put("userName", nianNo);//名称
		params.put("userEmail", userEmail);//邮箱
		// The timestamp comes from the device clock at click time, in the device's default time
		// zone.
		params.put("userRegTime", date.toString());//注册时间
		
		// The email is optional: an empty one skips the format check, and a non-empty one must
		// pass isEmail before anything is sent.
		if(!CommonUtil.isEmpty(userEmail) &&  !isEmail(userEmail)){
			btn_finish.setEnabled(true);
			ToastUtil.show(CompleteDatesActivity.this,"邮箱格式不对");
		}else{
			send();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showActionSheet(View v) {
		setTheme(R.style.ActionSheetStyleIOS7);
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager())
				.setCancelButtonTitle("取   消")
				.setOtherButtonTitles("拍照", "从相册选择")
				.setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// 拍照
				if (index == 0) {
					
					photograph();
				} else {
						// 打开相册
						Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// If no app can handle the intent, the tap simply does nothing instead of
						// throwing ActivityNotFoundException.
						if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
							startActivityForResult(takePictureIntent,SELECT_PIC_BY_PICK_PHOTO);
						}
				}
			}
		});
	}

	private void photograph() {
		// The camera needs mounted external storage; otherwise a toast is shown and nothing is
		// launched.
		boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!exist) {
			Toast.makeText(this, "内存卡不存在",Toast.LENGTH_LONG).show();
		} else {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// cameraUri is assigned before the resolve check, so it is replaced even when no
			// camera app exists.
			cameraUri = PhotoUtil.createImageFile();
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(takePictureIntent,SELECT_PIC_BY_CAMER_PHOTO);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The preview shows the copy produced by ImageCompress.scal, while photoUri keeps the
		// original capture location for the upload.
		if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PIC_BY_CAMER_PHOTO) {// 拍照
			photoUri = cameraUri;
			File scaledFile = ImageCompress.scal(this.photoUri,this);
			String url = scaledFile.getAbsolutePath();
			userImg.setImageBitmap(BitmapFactory.decodeFile(url));
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PIC_BY_PICK_PHOTO) {
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错",
						Toast.LENGTH_LONG).show();
				return;
			}
			 File scaledFile = PhotoUtil.dealAlbum(this,data);
			 String url = scaledFile.getAbsolutePath();
			 userImg.setImageBitmap(BitmapFactory.decodeFile(url));	
			 // photoUri is the picked content URI, not the scaled file; send resolves it to a path
			 // through SelectFileUtil.
			 photoUri = data.getData();
		}

	}

	public void send() {
		params.put("userId", userId);
		Date date = new Date();
		// The current millisecond count becomes both the upload's base file name and its form
		// field name. For example, 12345 with type ".jpg" from FileUtil.getFileType gives the file
		// name "12345.jpg".
		String name = date.getTime()+"";
		FormFile[] files = null;
		if (photoUri != null && !"".equals(photoUri)) {
			files = new FormFile[1];
			String sourcePath = SelectFileUtil.getInstance().getPath(this,photoUri);
			File file = new File(sourcePath);
			String type = FileUtil.getFileType(sourcePath);
			String filName = name + type;
			FormFile formFile = new FormFile(filName, file, name, "application/octet-stream");
			files[0] = formFile;
		}
		MyTask task = new MyTask();
		// The arguments are positional: doInBackground casts index 0 to the map, 1 to the file
		// array and 2 to a Context, so reordering them breaks the casts.
		task.execute(params, files, this);

	}
	
	/**
	 * Runs the post on a background thread; onPreExecute, onPostExecute and onCancelled run on the
	 * UI thread and manage the button and the loading dialog.
	 */
	private class MyTask extends AsyncTask<Object, Integer, String> {
		Context context;

		protected void onPreExecute() {
			 btn_finish.setEnabled(false);
			showLoadingDialog("请稍候...");
		};

		@Override
		protected String doInBackground(Object... params) {
			String s = null;
			Map<String, String> map = (Map<String, String>) params[0];
			FormFile[] files = (FormFile[]) params[1];
			context = (Context) params[2];
			// Any exception is swallowed and null is returned; onPostExecute then only restores
			// the UI and shows no message.
			try {
				s = HttpRequester.post2(
						"https://app.registration.example//u/saveUser2",
						map, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDialog();
			btn_finish.setEnabled(true);
			if (result == null) {
				return;
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				// A missing or non-boolean "result" throws a JSONException, which is caught below,
				// so the user sees no feedback.
				boolean r = jsonObject.getBoolean("result");
					if (r) {
						ToastUtil.show(CompleteDatesActivity.this,"注册成功");
							Intent intent = new Intent(CompleteDatesActivity.this,
									LoginActivity.class);
							// This activity is not finished, so it stays on the back stack beneath
							// the login screen.
							startActivity(intent);
					} else {
						String msg = jsonObject.getString("msg");
						ToastUtil.show(CompleteDatesActivity.this,
							msg);
					}

			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
		/**
		 * Repeats the cleanup from onPostExecute so the dialog and the button are restored even if
		 * the task is cancelled.
		 */
		protected void onCancelled() {
			dismissLoadingDialog();
			 btn_finish.setEnabled(true);

		};
	}

	 public static boolean isEmail(String strEmail) {
         String strPattern = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
         Pattern p = Pattern.compile(strPattern);
         Matcher m = p.matcher(strEmail);
         return m.matches();
        }
}
