/*
 * Shows the saved videos as a timeline and lets the user play, edit, delete or add them. On each
 * onResume, after a confirmed delete, and after an OK result from VideoAddActivity, initData
 * reloads the list from VideoService through the app database, and createYearLayout rebuilds every
 * row from it. The isAddVideo flag records that something changed. When the user leaves through
 * the title-bar button or the back key, the flag is returned as an "isAddVideo" extra with
 * RESULT_OK so the caller can refresh.
 */
package com.brarero.broodon.talk.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.service.VideoService;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VideoActivity extends com.brarero.broodon.base.BaseActivity{
	/**
	 * Holds the current rows. initData replaces the whole list, and createYearLayout reads it in
	 * order.
	 */
	List<VideoVO> list = new ArrayList<VideoVO>();
	
	/**
	 * Becomes true after a confirmed delete. Each OK result from VideoAddActivity sets it to that
	 * result's isAddVideo value. It is read only when leaving the screen.
	 */
	Boolean isAddVideo = false;
	
	/**
	 * Request code for both the new and the edit launch of VideoAddActivity; onActivityResult
	 * checks it.
	 */
	public static final int ADD_VIDEO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_show);
		TextView topTitle = (TextView) findViewById(R.id.tv_top_title);
		topTitle.setText("视频");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		// Same exit as the back key. A result is set only when isAddVideo is true; otherwise the
		// result is left at its default.
		btn_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAddVideo){
					Intent intent = new Intent();
					intent.putExtra("isAddVideo", true);
					VideoActivity.this.setResult(RESULT_OK, intent);
				}
				VideoActivity.this.finish();
			}
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back event, so auto-repeats from a held key are ignored. It
		// consumes the event, so the default back handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(isAddVideo){
				Intent intent = new Intent();
				intent.putExtra("isAddVideo", true);
				VideoActivity.this.setResult(RESULT_OK, intent);
			}
			VideoActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds the whole list view. The root is cleared, one row per video is built into viewList,
	 * and the rows are attached only after the loop. year, month and date hold the previous item's
	 * values and start at -1, so the first item always gets a year header and a visible date.
	 */
	public void createYearLayout() {
		LinearLayout videoRootLayout = (LinearLayout) findViewById(R.id.videoRootLayout);
		videoRootLayout.removeAllViews();
		int year = -1;
		int month = -1;
		int date = -1;
		ArrayList<View> viewList = new ArrayList<View>();
		for (int i = 0; i < list.size(); i++) {
			final VideoVO videoVO = list.get(i);
			String videoDateStr = videoVO.getCreateDate();
			Calendar calendar = Calendar.getInstance();
			Date d = null;
			try {
				// Dates may be stored in either pattern. If parsing with the first pattern or
				// setting the time throws, the pattern with year/month/day characters is tried,
				// and a failure there propagates out of the method.
				d = CommonUtil.formateToDate(videoDateStr, "yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e) {
				e.printStackTrace();
				d = CommonUtil.formateToDate(videoDateStr, "yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}
			// A year header is emitted whenever the year differs from the previous row, so headers
			// group only consecutive items. For example, years A, B, A give three headers.
			if (year != calendar.get(Calendar.YEAR)) {
				View yearLayout = View.inflate(VideoActivity.this, R.layout.video_browse_year_view, null);
				TextView yearTextView = (TextView) yearLayout.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR) + "年");
				viewList.add(yearLayout);
			}

			View dayLayout = View.inflate(VideoActivity.this, R.layout.video_browse_day_view, null);
			// A new day (month or day-of-month differing from the previous row) shows the spacer.
			// A repeat of the same day hides the date label and its dot but keeps their space,
			// because INVISIBLE views still take part in layout.
			if (!(month == calendar.get(Calendar.MONTH) && date == calendar.get(Calendar.DATE))) {
				View emptyLinearLayout = dayLayout.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			} else {
				TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView) dayLayout.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			}
			TextView titleTextView = (TextView) dayLayout.findViewById(R.id.titleTextView);
			titleTextView.setText(videoVO.getVideoDesc());

			TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
			String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(formatDate);

			TextView timeTextView = (TextView) dayLayout.findViewById(R.id.timeTextView);
			// Shows the time of day only, e.g. 14:05; the day is shown by dateTextView.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));
			viewList.add(dayLayout);

			ImageView imageView = (ImageView) dayLayout.findViewById(R.id.imageView);
			// Regenerates the thumbnail for every row on every rebuild, at 80x80 with the
			// MINI_KIND size class.
			Bitmap bitmap = BitmapUtils.getVideoThumbnail(videoVO.getVideoPath(),80,80, Thumbnails.MINI_KIND);
			imageView.setImageBitmap(bitmap);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hands the stored path to an installed video player as a file URI.
					Uri uri = Uri.fromFile(new File(videoVO.getVideoPath()));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Log.v("URI:::::::::",uri.toString());
					intent.setDataAndType(uri, "video/*");
					VideoActivity.this.startActivity(intent);
				}
			});
			
			// The delete and edit handlers capture this row's final videoVO, so each button acts
			// on its own item.
			ImageView tv_delete = (ImageView)dayLayout.findViewById(R.id.tv_delete);
			tv_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteVideo(videoVO.getVideoId());
				}
			});
			
			ImageView iv_edit = (ImageView)dayLayout.findViewById(R.id.iv_edit);
			iv_edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editVideo(videoVO);
				}
			});

			// Remembers this row's date for the next iteration's comparisons.
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DATE);
		}
		for (int j = 0; j < viewList.size(); j++) {
			videoRootLayout.addView(viewList.get(j));
		}

	}

	
	/** 删除视频 */
	public void deleteVideo(final int videoId){
		// Deletion happens only on the positive button. The list is then reloaded and isAddVideo
		// is set, so the change is reported on exit.
		CustomDialog.Builder builder = new CustomDialog.Builder(VideoActivity.this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppContext appContext = (AppContext) getApplicationContext();
				VideoService.deleteVideo(appContext.getDatabase(), videoId);
				initData();
				isAddVideo = true;
				dialog.dismiss();
			}
		});	
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * Passes the item as a serializable "videoVO" extra. VideoAddActivity reads it and switches to
	 * updating that id.
	 */
	public void editVideo(VideoVO videoVO){
		Intent intent = new Intent(VideoActivity.this, VideoAddActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("videoVO", videoVO);
		intent.putExtras(bundle);
		startActivityForResult(intent, ADD_VIDEO);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, which also covers the first display after onCreate.
		initData();
	}
	
	public void initData() {
		AppContext appContext = (AppContext) this.getApplicationContext();
		list = VideoService.getVideoList(appContext.getDatabase());
		
		this.createYearLayout();
	}
	
	/**
	 * Launches VideoAddActivity without a videoVO extra, so saving there inserts a new record.
	 */
	public void addVideo(View view){
		Intent intent = new Intent(VideoActivity.this, VideoAddActivity.class);
		startActivityForResult(intent, ADD_VIDEO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from VideoAddActivity's save always carries isAddVideo=true. That triggers
		// a reload here and is later passed on to this screen's caller.
		if(resultCode == RESULT_OK && requestCode == ADD_VIDEO){
			Bundle bundle = data.getExtras();
			isAddVideo = bundle.getBoolean("isAddVideo");
			if(isAddVideo){
				initData();
			}
		}
	}
}
