/*
 * Shows every stored voice note as a timeline and hands the one the user picks back to the caller.
 * initData reads the list from VoiceService and createYearLayout rebuilds the rows, putting a year
 * header before each change of year and one player per row. Picking a row's radio image ends the
 * screen with that VoiceVO. Adding goes through RecordVoicePopupWindow and then RecordAddActivity,
 * deleting goes through a confirm dialog, and both set isAddVoice so that leaving reports a change
 * to the caller.
 */
package com.brarero.broodon.talk.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.talk.Player;
import com.brarero.broodon.talk.VO.VoiceVO;
import com.brarero.broodon.talk.service.VoiceService;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecordSelectActivity extends BaseActivity {

	/**
	 * Request code for both adding and editing; onActivityResult only acts on results carrying
	 * this code.
	 */
	public static final int ADD_VOICE = 1;// 添加语音

	/**
	 * Rows are built in this list's order; a row's index is stored as the tag of its radio image.
	 */
	List<VoiceVO> list = new ArrayList<VoiceVO>();

	/**
	 * True once voices were changed from here (a delete, or an add reported by RecordAddActivity);
	 * leaving then returns RESULT_OK with isAddVoice so the caller can reload.
	 */
	Boolean isAddVoice = false;

	/** The rows' players, released when the list is rebuilt or the screen goes. */
	List<Player> players = new ArrayList<Player>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		((TextView) findViewById(R.id.tv_top_title)).setText("选择语音");
		findViewById(R.id.addFrameLayout).setVisibility(View.GONE);
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a change no result is set, so the caller gets the default cancelled
				// result.
				if(isAddVoice){
					Intent intent = new Intent();
					intent.putExtra("isAddVoice", true);
					setResult(RESULT_OK,intent);
				}
				RecordSelectActivity.this.finish();
			}
		});
		initData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Only the first back event is handled this way; repeats from a held key and all other
		// keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if(isAddVoice){
				Intent intent = new Intent();
				intent.putExtra("isAddVoice", true);
				setResult(RESULT_OK,intent);
			}
			this.finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Clears the old views and stops the old players before building new ones, so rows dropped on
	 * reload keep no sound running.
	 */
	public void createYearLayout() {
		LinearLayout imageRootLayout = (LinearLayout) findViewById(R.id.imageRootLayout);
		imageRootLayout.removeAllViews();
		for (Player player : players) player.stop();
		players.clear();

		int year = -1;
		int month = -1;
		int date = -1;
		ArrayList<View> viewList = new ArrayList<View>();

		for (int i = 0; i < list.size(); i++) {
			final VoiceVO voiceVO = list.get(i);
			String voiceDateStr = voiceVO.getCreateDate();

			Calendar calendar = Calendar.getInstance();
			Date d = null;
			// Dates are read as "yyyy-MM-dd HH:mm:ss" first; only if that throws is the Chinese
			// year/month/day form tried.
			try {
				d = CommonUtil.formateToDate(voiceDateStr,
						"yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e) {
				e.printStackTrace();
				// 格式化日期
				d = CommonUtil.formateToDate(voiceDateStr,
						"yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}

			// 创建年份
			if (year != calendar.get(Calendar.YEAR)) {
				// 创建年份视图
				View yearLayout = View.inflate(this,
						R.layout.image_browse_year_view, null);
				TextView yearTextView = (TextView) yearLayout
						.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR) + "年");
				viewList.add(yearLayout);
			}

			// 创建日期
			View dayLayout = View.inflate(this,
					R.layout.voice_browse_day_select, null);

			// 判断是否是同一天
			if (month == calendar.get(Calendar.MONTH)
					&& date == calendar.get(Calendar.DAY_OF_MONTH)) {
				TextView dateTextView = (TextView) dayLayout
						.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView) dayLayout
						.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			} else {
				View emptyLinearLayout = dayLayout
						.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			}

			TextView titleTextView = (TextView) dayLayout
					.findViewById(R.id.titleTextView);
			titleTextView.setText(voiceVO.getVoiceDesc());

			// 日期
			TextView dateTextView = (TextView) dayLayout
					.findViewById(R.id.dateTextView);
			String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(formatDate);

			// 时间
			TextView timeTextView = (TextView) dayLayout
					.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView.setText(format.format(new Date(calendar
					.getTimeInMillis())));

			viewList.add(dayLayout);

			// 声音播放配置
			SeekBar musicProgress = (SeekBar) dayLayout
					.findViewById(R.id.music_progress);
			// Each row gets its own Player tied to its seek bar, kept in players so it can be
			// stopped later.
			final Player player = new Player(musicProgress);
			players.add(player);
			player.playUrl(voiceVO.getVoicePath());

			musicProgress
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						int progress;

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Converts bar position to milliseconds, e.g. position 50 of max 100
							// on a 20000 ms clip gives 10000.
							this.progress = progress
									* player.mediaPlayer.getDuration()
									/ seekBar.getMax();
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
							player.mediaPlayer.seekTo(progress);
						}
					});

			ImageView playBtn = (ImageView) dayLayout
					.findViewById(R.id.online_play);
			playBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Playback is started off the UI thread on each tap.
					new Thread(new Runnable() {
						@Override
						public void run() {
							player.mediaPlayer.start();
						}
					}).start();
				}
			});

			// Saved for the next row's year-header and same-day checks.
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DAY_OF_MONTH);

			final ImageView radioImageView = (ImageView) dayLayout
					.findViewById(R.id.radioImageView);
			radioImageView.setTag(i);// 标识
			// Picking a row swaps in the selected image, returns the row's VoiceVO under "voiceVO"
			// and closes the screen.
			radioImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					radioImageView.setImageResource(R.drawable.gs);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("voiceVO", voiceVO);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			});

		}

		// Views are attached only after the loop, in the order they were collected.
		for (int j = 0; j < viewList.size(); j++) {
			imageRootLayout.addView(viewList.get(j));
		}

	}

	/**
	 * Asks first; only the confirm button deletes the row with this id from the database.
	 */
	public void deleteVoice(final int voiceId) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除吗?");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppContext appContext = (AppContext) RecordSelectActivity.this
								.getApplicationContext();
						VoiceService.deleteVoice(appContext.getDatabase(),
								voiceId);
						// Reloads so the deleted row disappears, and marks the change for the
						// caller.
						initData();
						isAddVoice = true;
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	/**
	 * Opens RecordAddActivity with the existing VoiceVO; its result comes back under ADD_VOICE.
	 */
	public void editVoice(VoiceVO voiceVO) {
		Intent intent = new Intent(this, RecordAddActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("voiceVO", voiceVO);
		intent.putExtras(bundle);
		startActivityForResult(intent, ADD_VOICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Player player : players) player.stop();
	}

	/**
	 * Reads the voice list again from the app database and rebuilds every row from it.
	 */
	public void initData() {
		AppContext appContext = (AppContext) getApplicationContext();
		list = VoiceService.getVoiceList(appContext.getDatabase());
		createYearLayout();
	}

	// 添加语音
	public void addVoice(View view) {
		// Shows the recording sheet at the bottom; a finished recording with a non-empty path
		// opens RecordAddActivity with that path.
		RecordVoicePopupWindow recordVoicePopupWindow = new RecordVoicePopupWindow(
				this);
		recordVoicePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		recordVoicePopupWindow
				.setVoiceListener(new RecordVoicePopupWindow.VoiceListener() {

					public void onVoiceComplement(String filePath) {
						if (!CommonUtil.isEmpty(filePath)) {
							Intent intent = new Intent(
									RecordSelectActivity.this,
									RecordAddActivity.class);
							intent.putExtra("voicePath", filePath);
							startActivityForResult(intent, ADD_VOICE);
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == ADD_VOICE) {
				// Replaces the flag with the value RecordAddActivity reports; only true reloads
				// the list.
				isAddVoice = data.getExtras().getBoolean("isAddVoice");
				if (isAddVoice) {
					initData();
				}
			}
		}
	}

}
