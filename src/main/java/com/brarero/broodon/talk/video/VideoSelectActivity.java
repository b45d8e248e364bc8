/*
 * Loads every saved video from the app database through VideoService and builds the timeline by
 * hand inside R.id.videoRootLayout, without an adapter. createYearLayout walks the list once and
 * carries the previous entry's year, month and day to decide which headers and dates to show. Each
 * row takes two kinds of tap: the thumbnail starts VideoSurfaceActivity, and the rest of the row
 * returns the VideoVO to the caller.
 */
package com.brarero.broodon.talk.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.service.VideoService;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists the saved videos grouped by year and day; tapping an entry hands it back to the caller
 * as the "videoVO" extra with RESULT_OK, tapping its thumbnail plays it.
 */
public class VideoSelectActivity extends BaseActivity {

	/**
	 * Starts empty and is replaced by initData; createYearLayout reads it in order.
	 */
	List<VideoVO> list = new ArrayList<VideoVO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_show);

		TextView title = (TextView) findViewById(R.id.tv_top_title);
		title.setText("选择视频");

		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// picking only: no adding here
		findViewById(R.id.addFrameLayout).setVisibility(View.GONE);

		initData();
	}

	public void initData() {
		AppContext appContext = (AppContext) getApplicationContext();
		// The list's order decides the grouping: entries of one year or one day must be adjacent,
		// or their header or date is shown again.
		list = VideoService.getVideoList(appContext.getDatabase());
		createYearLayout();
	}

	/**
	 * Builds the timeline in list order: a year header when the year changes, and the date shown
	 * only on the first entry of a day.
	 */
	public void createYearLayout() {
		LinearLayout videoRootLayout = (LinearLayout) findViewById(R.id.videoRootLayout);
		// Clearing first lets createYearLayout run again without duplicating rows.
		videoRootLayout.removeAllViews();
		// -1 matches no real year, month or day, so the first entry always gets a year header and
		// a visible date.
		int year = -1;
		int month = -1;
		int date = -1;
		for (int i = 0; i < list.size(); i++) {
			final VideoVO videoVO = list.get(i);
			Calendar calendar = Calendar.getInstance();
			Date d;
			// createDate may come in either of two formats. If parsing with the dashed pattern
			// throws, the pattern with 年, 月 and 日 is tried, and a throw there leaves the method.
			try {
				d = CommonUtil.formateToDate(videoVO.getCreateDate(), "yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e) {
				d = CommonUtil.formateToDate(videoVO.getCreateDate(), "yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}
			// A change of year, including at the first entry, inserts a header showing the year
			// number followed by 年.
			if (year != calendar.get(Calendar.YEAR)) {
				View yearLayout = View.inflate(this, R.layout.video_browse_year_view, null);
				TextView yearTextView = (TextView) yearLayout.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR) + "年");
				videoRootLayout.addView(yearLayout);
			}

			View dayLayout = View.inflate(this, R.layout.video_browse_day_view, null);
			TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
			// Example: for two entries of the same day in a row, the first shows its date and the
			// second hides the date and the dot. INVISIBLE keeps their space, so the rows stay
			// aligned.
			if (month == calendar.get(Calendar.MONTH) && date == calendar.get(Calendar.DATE)) {
				dateTextView.setVisibility(View.INVISIBLE);
				dayLayout.findViewById(R.id.date_yuan).setVisibility(View.INVISIBLE);
			} else {
				// A new day shows emptyLinearLayout.
				dayLayout.findViewById(R.id.emptyLinearLayout).setVisibility(View.VISIBLE);
			}
			dateTextView.setText(IntervalUtil.getIntervalMonthDate(d.getTime()));
			((TextView) dayLayout.findViewById(R.id.titleTextView)).setText(videoVO.getVideoDesc());
			((TextView) dayLayout.findViewById(R.id.timeTextView)).setText(new SimpleDateFormat("HH:mm").format(d));
			// Delete and edit are hidden because this screen only picks.
			dayLayout.findViewById(R.id.tv_delete).setVisibility(View.GONE);
			dayLayout.findViewById(R.id.iv_edit).setVisibility(View.GONE);

			ImageView imageView = (ImageView) dayLayout.findViewById(R.id.imageView);
			// An 80 by 80 MINI_KIND thumbnail is made from the file for every row while the
			// timeline is built.
			Bitmap bitmap = BitmapUtils.getVideoThumbnail(videoVO.getVideoPath(), 80, 80, Thumbnails.MINI_KIND);
			imageView.setImageBitmap(bitmap);
			// The thumbnail's own click listener takes taps on it, so those taps play the video
			// and never reach the row's listener that returns the entry.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(VideoSelectActivity.this, VideoSurfaceActivity.class);
					// VideoSurfaceActivity receives the file path under "videoPath".
					intent.putExtra("videoPath", videoVO.getVideoPath());
					startActivity(intent);
				}
			});

			dayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The caller reads the entry from the "videoVO" extra; putSerializable accepts
					// it because VideoVO is Serializable.
					bundle.putSerializable("videoVO", videoVO);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			videoRootLayout.addView(dayLayout);

			// These are stored only after the row is built, so the checks above always compare
			// against the previous entry.
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DATE);
		}
	}
}
