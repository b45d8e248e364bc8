/*
 * Composes or edits an image entry made of camera or gallery pictures plus a required description,
 * and saves it to the local database through ImageService. Each picture is compressed to a file
 * and shown as a thumbnail with a delete badge, placed before the add button in uploadLayout. Its
 * path is recorded in shareUriMap under a key taken from the running counter tag. In edit mode the
 * ImageVO passed in the intent is loaded on the first window focus, and a set imageId makes save
 * update that entry instead of inserting one. save joins the paths with "&" and returns isAddImage
 * true to the caller.
 */
package com.brarero.broodon.talk.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.controller.ActionSheet;
import com.brarero.broodon.controller.image.ImageCompress;
import com.brarero.broodon.controller.image.PhotoUtil;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.service.ImageService;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.SelectFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImageAddActivity extends Activity implements ActionSheet.ActionSheetListener {

	// 动态添加图片的布局
	LinearLayout uploadLayout;

	// 修改时传回
	int imageId = -1;

	boolean isAddImage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_image_add);

		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		uploadLayout = (LinearLayout) findViewById(R.id.uploadLayout2);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain; the imageId check makes it load only once. It runs here rather
		// than in onCreate because createFrameLayout sizes thumbnails from addImage2's width,
		// which is 0 before layout.
		if (hasFocus && imageId == -1 && getIntent().getSerializableExtra("imageVO") != null) {
			ImageVO imageVO = (ImageVO) getIntent().getSerializableExtra("imageVO");
			imageId = imageVO.getImageId();
			EditText editText = (EditText) findViewById(R.id.image_desc);
			editText.setText(imageVO.getImageDesc());
			String[] images = imageVO.getImagePath().split("&");
			for (int i = 0; i < images.length; i++) {
				if (CommonUtil.isEmpty(images[i])) {
					continue;
				}
				File scaledFile = new File(images[i]);
				String url = scaledFile.getAbsolutePath();
				FrameLayout frameLayout = createFrameLayout(scaledFile);
				// Inserting at childCount - 1 keeps the add button as the last child.
				uploadLayout.addView(frameLayout, uploadLayout.getChildCount() - 1);
				// createFrameLayout already stored the same tag on the delete badge, and tag is
				// incremented only afterwards, so the badge's tag equals this key. For example,
				// the first picture gets key "0" and tag becomes 1.
				shareUriMap.put("" + tag, url);
				tag++;

				if (shareUriMap.size() >= 3) {
					findViewById(R.id.addImage2).setVisibility(View.GONE);
				}
			}
		}
	}

	private ActionSheet actionSheet;

	public void addImageOnClick(View v) {
		// The theme is set before the sheet is created so the sheet uses the iOS7 style.
		setTheme(R.style.ActionSheetStyleIOS7);
		showActionSheet();
	}

	public void showActionSheet() {
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager())
				.setCancelButtonTitle("取   消").setOtherButtonTitles("拍照", "从相册选择")
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	@Override
	@SuppressLint("InlinedApi")
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Index 0 is the first other button, the camera; any other index opens the gallery picker.
		if (index == 0) {
			photograph();
		} else {
			SelectFileUtil.getInstance().selectPicture(this);
		}
	}

	/**
	 * Holds the capture target between photograph and the request-1 branch of onActivityResult,
	 * which reads the file from here.
	 */
	Uri photoUri;

	/**
	 * 拍照获取图片
	 * 
	 */
	private void photograph() {
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoUri = PhotoUtil.createImageFile();

			// If no app can handle the capture intent, nothing is started and no message is shown.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(takePictureIntent, 1);
			}
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only ever increases, even after deletes, so map keys and badge tags stay unique.
	 */
	int tag = 0;
	/**
	 * Maps tag strings to absolute file paths. Iteration follows HashMap order, not pick order, so
	 * save may write paths in a different order than they were picked.
	 */
	Map<String, String> shareUriMap = new HashMap<String, String>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			// 1: 拍照, 2/3: 从相册选择
			if (requestCode == 1) {
				File scaledFile = ImageCompress.scal(photoUri, this);
				String url = scaledFile.getAbsolutePath();
				FrameLayout frameLayout = createFrameLayout(scaledFile);
				uploadLayout.addView(frameLayout, uploadLayout.getChildCount() - 1);
				shareUriMap.put("" + tag, url);
				tag++;
			} else {
				// The gallery branch returns early without data, which also skips the add-button
				// check below.
				if (data == null) {
					return;
				}
				// Codes 2 and 3 are read the same way; any other code leaves uri null.
				if (requestCode == 2) {
					uri = data.getData();
				} else if (requestCode == 3) {
					uri = data.getData();
				}

				// The content URI is resolved to a file path and re-parsed as a Uri for dealAlbum.
				String thePath = SelectFileUtil.getInstance().getPath(this, uri);
				uri = Uri.parse(thePath);
				File scaledFile = PhotoUtil.dealAlbum(this, uri);
				String url = scaledFile.getAbsolutePath();
				FrameLayout frameLayout = createFrameLayout(scaledFile);
				uploadLayout.addView(frameLayout, uploadLayout.getChildCount() - 1);
				shareUriMap.put("" + tag, url);
				tag++;
			}
			// The child count includes the add button itself, so the button hides once the layout
			// holds more than three children.
			if (uploadLayout.getChildCount() > 3) {
				findViewById(R.id.addImage2).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns null if the file is missing, after printing the stack trace, or if BitmapFactory
	 * cannot decode the stream.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 根据图片创建图片布局
	 * 
	 * @param scaledFile
	 */
	private FrameLayout createFrameLayout(File scaledFile) {
		// Sizes come from the add button: the frame is its width plus 40 squared and the image its
		// width squared. For example, a 120px button gives a 160px frame holding a 120px image.
		// The button must already be laid out.
		View addImage = findViewById(R.id.addImage2);
		Bitmap scaledBitmap = BitmapFactory.decodeFile(scaledFile.getAbsolutePath());
		FrameLayout frameLayout = new FrameLayout(ImageAddActivity.this);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(addImage.getWidth() + 40, addImage.getWidth() + 40);
		fl.gravity = Gravity.BOTTOM;
		frameLayout.setLayoutParams(fl);

		ImageView imageView = new ImageView(ImageAddActivity.this);
		imageView.setImageBitmap(scaledBitmap);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(addImage.getWidth(), addImage.getWidth());
		lp.gravity = Gravity.CENTER;
		imageView.setLayoutParams(lp);

		LinearLayout imageLinearLayout = new LinearLayout(ImageAddActivity.this);
		LinearLayout.LayoutParams paramsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramsLinearLayout.gravity = Gravity.CENTER;
		imageLinearLayout.addView(imageView);

		ImageView delImg = new ImageView(ImageAddActivity.this);
		// Tag is read before the caller increments it, tying this badge to the map key the caller
		// adds next.
		delImg.setTag(tag);
		delImg.setBackgroundResource(R.drawable.ic_del_image_normal);
		FrameLayout.LayoutParams tparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tparams.gravity = Gravity.RIGHT;
		delImg.setLayoutParams(tparams);

		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(delImg);

		delImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The badge's parent is the frame, and the frame's parent is uploadLayout.
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);
				if (uploadLayout.getChildCount() <= 3) {
					findViewById(R.id.addImage2).setVisibility(View.VISIBLE);
				}

				// The loop stops right after the removal, so the keySet is not iterated again
				// after the change, which would otherwise throw ConcurrentModificationException.
				Set<String> keys = shareUriMap.keySet();
				for (String key : keys) {
					if (key.equals(v.getTag().toString())) {
						shareUriMap.remove(key);
						break;
					}
				}
			}
		});

		return frameLayout;
	}

	public void save(View view) {
		EditText editText = (EditText) findViewById(R.id.image_desc);
		if (CommonUtil.isEmpty(editText.getText().toString())) {
			ToastUtil.show(this, "请输入照片描述!");
		} else {
			// Each path is followed by "&". For example, two pictures give "/a.jpg&/b.jpg&", and
			// ImageActivity skips the empty tail.
			StringBuffer imagePath = new StringBuffer();

			Set<String> keys = shareUriMap.keySet();
			for (String key : keys) {
				imagePath.append(shareUriMap.get(key));
				imagePath.append("&");
			}

			// An empty map leaves the buffer empty, so at least one picture is required.
			if (CommonUtil.isEmpty(imagePath.toString())) {
				ToastUtil.show(this, "请至少选择一张照片!");
			} else {
				AppContext appContext = (AppContext) getApplicationContext();

				// Both branches stamp the entry with the current date-time, so editing also moves
				// it to the new time.
				if (imageId != -1) {
					ImageService.updateImage(appContext.getDatabase(), imagePath.toString(), editText.getText().toString(), CommonUtil.getCurrentDateTime(), imageId);
				} else {
					ImageService.saveImage(appContext.getDatabase(), imagePath.toString(), editText.getText().toString(), CommonUtil.getCurrentDateTime());
				}
				Intent returnData = new Intent();
				// ImageActivity reads this flag to decide whether to reload.
				returnData.putExtra("isAddImage", true);
				setResult(RESULT_OK, returnData);
				finish();
			}
		}
	}
}
