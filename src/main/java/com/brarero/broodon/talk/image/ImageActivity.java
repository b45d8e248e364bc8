/*
 * Shows locally stored image entries as a timeline grouped by year and day, and lets the user
 * view, add, edit or delete entries. initData reads every entry from the app database through
 * ImageService, and createYearLayout rebuilds the whole view tree from list. Add and edit both
 * open ImageAddActivity with request ADD_IMAGE, and a returned isAddImage flag triggers a reload.
 * isAddImage also records that data changed; the title back button and the hardware back key both
 * report it to the caller with RESULT_OK before finishing.
 */
package com.brarero.broodon.talk.image;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.service.ImageService;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImageActivity extends Activity {

	/**
	 * Request code shared by add and edit, so onActivityResult handles both results the same way.
	 */
	public final static int ADD_IMAGE = 1;

	List<ImageVO> list = new ArrayList<ImageVO>();

	/**
	 * Becomes true after a delete or a save reported by ImageAddActivity, and is then handed back
	 * to whoever started this screen.
	 */
	Boolean isAddImage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_image);

		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("图片");

		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAddImage) {
					Intent returnData = new Intent();
					returnData.putExtra("isAddImage", true);
					setResult(RESULT_OK, returnData);
				}
				finish();
			}
		});

		initData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first event of a press, so holding the key cannot
		// finish twice; returning true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (isAddImage) {
				Intent returnData = new Intent();
				returnData.putExtra("isAddImage", true);
				setResult(RESULT_OK, returnData);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 创建年视图
	 */
	public void createYearLayout() {
		// All children are removed first, so calling this again after a reload does not duplicate
		// entries.
		LinearLayout imageRootLayout = (LinearLayout) findViewById(R.id.imageRootLayout);
		imageRootLayout.removeAllViews();

		// 记录年 月 日
		int year = -1;
		// -1 never equals a Calendar field, so the first entry always gets a year header and a
		// visible date.
		int month = -1;
		int date = -1;

		List<View> viewList = new ArrayList<>();
		// Headers depend only on the previous entry. For example, entries from 2021, 2020 and then
		// 2021 again produce three year headers, so the order of list decides the grouping.
		for (int i = 0; i < list.size(); i++) {
			final ImageVO imageVO = list.get(i);
			String imageDateStr = imageVO.getCreateDate();
			Calendar calendar = Calendar.getInstance();
			Date d;
			// Tries "yyyy-MM-dd HH:mm:ss" first and falls back to the "yyyy年MM月dd日" form on any
			// exception; a failure in the fallback is not caught here.
			try {
				d = CommonUtil.formateToDate(imageDateStr, "yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e) {
				e.printStackTrace();
				d = CommonUtil.formateToDate(imageDateStr, "yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}

			// 年改变时，就加载新的year到页面
			if (year != calendar.get(Calendar.YEAR)) {
				View yearLayout = View.inflate(this, R.layout.image_browse_year_view, null);
				TextView yearTextView = (TextView) yearLayout.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR) + "年");
				viewList.add(yearLayout);
			}
			View dayLayout = View.inflate(this, R.layout.image_browse_day_view, null);
			// Compares only month and day of month with the previous entry. If they match, the
			// date label and its dot are hidden so the entry sits under the earlier date;
			// otherwise the spacer is shown to start a new day.
			if (month == calendar.get(Calendar.MONTH) && date == calendar.get(Calendar.DATE)) {
				TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView) dayLayout.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			} else {
				View emptyLinearLayout = dayLayout.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			}
			// 设置信息
			TextView titleTextView = (TextView) dayLayout.findViewById(R.id.titleTextView);
			titleTextView.setText(imageVO.getImageDesc());

			TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
			// Label text comes from IntervalUtil using the parsed time in milliseconds.
			String result = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(result);

			// 设置时间
			TextView timeTextView = (TextView) dayLayout.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));

			viewList.add(dayLayout);

			LinearLayout imageLayout = (LinearLayout) dayLayout.findViewById(R.id.imageLayout);

			// The stored path holds several files joined by "&", and save writes a "&" after every
			// path. split drops trailing empty strings, and the isEmpty check skips any other
			// empty segment.
			final String[] imagePathes = imageVO.getImagePath().split("&");

			for (int j = 0; j < imagePathes.length; j++) {
				String url = imagePathes[j];
				if (CommonUtil.isEmpty(url)) {
					continue;
				}

				View imageThumbnail = View.inflate(this, R.layout.image_thumbnail, null);
				ImageView imageView = (ImageView) imageThumbnail.findViewById(R.id.imageView);
				// Each thumbnail is decoded at 80x80 on this thread while the layout is built.
				imageView.setImageBitmap(BitmapUtils.getImageThumbnail(url, 80, 80));
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping any thumbnail opens the viewer with every path of this entry,
						// not only the tapped one.
						photoView(imagePathes);
					}
				});
				imageLayout.addView(imageThumbnail);
			}

			ImageView tv_delete = (ImageView) dayLayout.findViewById(R.id.tv_delete);
			tv_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteImage(imageVO.getImageId());
				}
			});

			ImageView iv_edit = (ImageView) dayLayout.findViewById(R.id.iv_edit);
			iv_edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editImage(imageVO);
				}
			});

			// Saved for comparison with the next entry's date.
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DATE);
		}

		// Views are collected first and then added in the same order: headers and day rows
		// interleaved.
		for (int j = 0; j < viewList.size(); j++) {

			imageRootLayout.addView(viewList.get(j));
		}
	}

	public void initData() {
		AppContext appContext = (AppContext) getApplicationContext();
		// Replaces list as a whole; createYearLayout then redraws from the new contents.
		list = ImageService.getImageList(appContext.getDatabase());

		createYearLayout();
	}

	public void photoView(String[] imgUrls) {
		Intent intent = new Intent(this, ViewPagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArray("imgUrls", imgUrls);
		// Both the boolean and the string extra mark the paths as local files for
		// ViewPagerActivity.
		bundle.putBoolean("isLocalImage", true);
		bundle.putString("islocal", "ture");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void addImage(View view) {
		Intent intent = new Intent(this, ImageAddActivity.class);
		startActivityForResult(intent, ADD_IMAGE);
	}

	public void editImage(ImageVO imageVO) {
		Intent intent = new Intent(this, ImageAddActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("imageVO", imageVO);
		intent.putExtras(bundle);
		startActivityForResult(intent, ADD_IMAGE);
	}

	/**
	 * Asks for confirmation first. On confirm it deletes the row, reloads the timeline and sets
	 * isAddImage so the caller also learns that data changed.
	 */
	public void deleteImage(final int imageId) {
		CustomDialog.Builder builder = new CustomDialog.Builder(ImageActivity.this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppContext appContext = (AppContext) getApplicationContext();
				ImageService.deleteImage(appContext.getDatabase(), imageId);
				initData();
				isAddImage = true;
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 下一页回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == ADD_IMAGE) {
			// ImageAddActivity returns RESULT_OK only from save, which always puts isAddImage
			// true, so a successful save reloads here.
			isAddImage = data.getExtras().getBoolean("isAddImage");
			if (isAddImage) {
				initData();
			}
		}
	}

}
