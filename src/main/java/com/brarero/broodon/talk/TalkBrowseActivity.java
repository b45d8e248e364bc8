/*
 * Previews a message composed on an earlier screen and then uploads it. initData reads everything
 * from the launching intent's extras and fills the layout, with players for the voice clip and
 * music track. Those extras are the recipient, salutation, signature, text, mood trigger and the
 * first map of each image, video, voice and music list. Sending starts at sendIsRegister, whose
 * CheckPhone handler either calls send directly or offers an SMS invitation through sendSMS, which
 * calls send once the text has gone out. send rebuilds its form fields and files from the same
 * extras, posts them on a background thread and returns isSended in the result intent, while the
 * popup and date picker methods keep trigger choices in timeCondition, moodCondition and
 * chosenMood.
 */
package com.brarero.broodon.talk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.day.DateTimePopupWindow;
import com.brarero.broodon.day.DateTimePopupWindow.OnDateTimeSelectListener;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.talk.video.VideoSurfaceActivity;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkBrowseActivity extends BaseActivity implements
		OnClickListener {
	String contactUser;
	String sendDateTime;
	String friendId;
	/**
	 * Holds the date chosen in the date picker, already formatted; empty means no time trigger,
	 * and the popup and icon logic test it with CommonUtil.isEmpty.
	 */
	String timeCondition = "";
	String moodType = "";
	String friendTel;
	/**
	 * chosenMood as text once the mood popup is submitted, for example "4", or empty when no mood
	 * is picked.
	 */
	String moodCondition = "";
	/**
	 * 1 to 8 picks a mood, with moods[chosenMood-1] giving its label, and 0 means none.
	 */
	int chosenMood = 0;

	/**
	 * Set by the invitation dialog's positive button just before sendSMS is called, so the
	 * sent-result receiver can close that dialog.
	 */
	DialogInterface dialogInterface;
	private SeekBar musicProgress;
	private Player player;
	private ImageView playBtn;
	/**
	 * Plays the attached music track; the voice clip uses player's own mediaPlayer instead.
	 */
	MediaPlayer myPlayer;

	String signature = "";
	String salutation = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_browse_new);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("预览");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		// Back in the title bar reports isSended false, so the caller can tell the preview was
		// left without sending.
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("isSended", false);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// initData must run after setContentView because it looks up the views it fills.
		initData();
	}

	ImageButton chufa, chufamood, chufatime;
	PopupWindow popupWindow;
	LinearLayout kaixinLinear;
	LinearLayout pibeiLinear;
	LinearLayout chouchangLinear;
	LinearLayout nanguoLinear;
	LinearLayout papaLinear;
	LinearLayout fanmenLinear;
	
	LinearLayout qieyiLinear;
	LinearLayout jieLinear;
	//选中图标
	ImageView cricle1;
	ImageView cricle2;
	ImageView cricle3;
	ImageView cricle4;
	ImageView cricle5;
	ImageView cricle6;
	ImageView cricle7;
	ImageView cricle8;
	
	
	/**
	 * Built only by initTimePopuWindow; selectDateTime assumes that has already run.
	 */
	DateTimePopupWindow datetimePw;

	/**
	 * The activity registers itself as a click listener, but this handler does nothing; every
	 * click is handled by its own anonymous listener.
	 */
	@Override
	public void onClick(View v) {
	
	}
	//弹出框的显示
	private void showPopupWindow(final View view, boolean status) {
		// status true inflates the trigger-condition summary and false the mood picker. Both are
		// stored in popupWindow, so a new call replaces the field's reference to any earlier
		// popup.
		View contentView;

		if (status) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.trigger_condition, null);
		} else {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.choose_mood, null);
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);	
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		getWindow().setAttributes(lp);
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.timepopwindow_anim_style);
		// Every dismissal refreshes the trigger icons from the saved conditions. The mood icon
		// returns to its default when moodCondition is empty, and chufa shows its pressed icon
		// while either condition is set.
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				if (CommonUtil.isEmpty(moodCondition)) {
					chufamood.setImageResource(R.drawable.miyu_selector);
				}
				if (CommonUtil.isEmpty(timeCondition) && CommonUtil.isEmpty(moodCondition)) {
					chufa.setImageResource(R.drawable.chufatiaojian_nor_icon_07);
				} else {
					chufa.setImageResource(R.drawable.chufatiaojian_pre_icon_07);
				}
				
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				getWindow().setAttributes(lp);
				
			}
		});
		// 设置允许在外点击消失
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Shown at the bottom of the screen, lifted by the height of R.id.layout plus 20 pixels so
		// it sits above that layout.
		popupWindow.showAtLocation(view, Gravity.BOTTOM, -1, findViewById(R.id.layout).getHeight()+20);

		if (status) {
			contentView.findViewById(R.id.btnCancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
			// In the summary popup, submit only closes it; the conditions were already saved when
			// they were chosen.
			contentView.findViewById(R.id.btnSubmit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
			TextView condition_one = (TextView) contentView.findViewById(R.id.condition_one);
			TextView condition_two = (TextView) contentView.findViewById(R.id.condition_two);
			LinearLayout background = (LinearLayout) contentView.findViewById(R.id.background);
			RelativeLayout one = (RelativeLayout) contentView.findViewById(R.id.one);
			RelativeLayout two = (RelativeLayout) contentView.findViewById(R.id.two);
			TextView tiaojian1 = (TextView) contentView.findViewById(R.id.tiaojian1);
			TextView tiaojian2 = (TextView) contentView.findViewById(R.id.tiaojian2);
			ImageButton condition_one_of_image = (ImageButton) contentView.findViewById(R.id.condition_one_of_image);
			ImageButton condition_two_of_image = (ImageButton) contentView.findViewById(R.id.condition_two_of_image);
			
			// Each clear button empties one condition and dismisses, so onDismiss redraws the
			// icons without it. Clearing the mood also resets chosenMood, so the picker reopens
			// with nothing selected.
			condition_one_of_image.setOnClickListener(new OnClickListener() {
			
				@Override 
				public void onClick(View v) {
					timeCondition = "";
					popupWindow.dismiss();
				}
			});
			condition_two_of_image.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					chosenMood = 0;
					moodCondition = "";
					popupWindow.dismiss();
				}
			});
			// Rows are labelled by position. With a time set, the time fills row one and any mood
			// is labelled 条件二; with no time, a mood alone is labelled 条件一. For chosenMood 3 the
			// text shown is moods[2].
			if (!CommonUtil.isEmpty(timeCondition)) {
				background.setVisibility(View.GONE);
				one.setVisibility(View.VISIBLE);
				condition_one.setText(timeCondition);
				if (chosenMood != 0) {
					tiaojian2.setText("条件二:");
					two.setVisibility(View.VISIBLE);
					condition_two.setText(moods[chosenMood-1]);
				}
			} else {
				if (chosenMood != 0) {
					background.setVisibility(View.GONE);
					two.setVisibility(View.VISIBLE);
					tiaojian2.setText("条件一:");
					condition_two.setText(moods[chosenMood-1]);
				}
			}
			
		} else {
			// The eight rows and their circle markers go into matching arrays, so linearLayouts[i]
			// and imageViews[i] refer to the same mood, chosenMood i+1.
			kaixinLinear = (LinearLayout) contentView.findViewById(R.id.kaixinLinear);
			pibeiLinear = (LinearLayout) contentView.findViewById(R.id.pibeiLinear);
			chouchangLinear = (LinearLayout) contentView.findViewById(R.id.chouchangLinear);
			nanguoLinear = (LinearLayout) contentView.findViewById(R.id.nanguoLinear);
			papaLinear = (LinearLayout) contentView.findViewById(R.id.papaLinear);
			fanmenLinear = (LinearLayout) contentView.findViewById(R.id.fanmenLinear);
			qieyiLinear = (LinearLayout) contentView.findViewById(R.id.qieyiLinear);
			jieLinear = (LinearLayout) contentView.findViewById(R.id.jieLinear);
			cricle1 = (ImageView) contentView.findViewById(R.id.cricle1);
			cricle2 = (ImageView) contentView.findViewById(R.id.cricle2);
			cricle3 = (ImageView) contentView.findViewById(R.id.cricle3);
			cricle4 = (ImageView) contentView.findViewById(R.id.cricle4);
			cricle5 = (ImageView) contentView.findViewById(R.id.cricle5);
			cricle6 = (ImageView) contentView.findViewById(R.id.cricle6);
			cricle7 = (ImageView) contentView.findViewById(R.id.cricle7);
			cricle8 = (ImageView) contentView.findViewById(R.id.cricle8);
			
			
			linearLayouts=new LinearLayout[]{kaixinLinear,pibeiLinear,chouchangLinear,nanguoLinear,
					papaLinear,fanmenLinear,qieyiLinear,jieLinear};
			imageViews=new ImageView[]{cricle1,cricle2,cricle3,cricle4,cricle5,cricle6,cricle7,cricle8};
			for (int i = 0; i < linearLayouts.length; i++) {
				// j is a final copy of the loop index, so each listener keeps its own row.
				final int j=i;
				linearLayouts[j].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// checkedId shrinks every circle first. A tap on the row already chosen
						// then clears chosenMood to 0 and leaves all circles small, while any
						// other row enlarges its own circle and becomes the choice. For example,
						// with chosenMood 2, tapping j=1 gives 0 and tapping j=4 gives 5.
						checkedId();
						if (j==0) {
							if (chosenMood==1) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=1;
							}
						}else if (j==1) {
							if (chosenMood==2) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=2;
							}
						}else if (j==2) {
							if (chosenMood==3) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=3;
							}
						}else if (j==3) {
							if (chosenMood==4) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=4;
							}
						}else if (j==4) {
							if (chosenMood==5) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=5;
							}
						}else if (j==5) {
							if (chosenMood==6) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=6;
							}
						}else if (j==6) {
							if (chosenMood==7) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=7;
							}
						}else if (j==7) {
							if (chosenMood==8) {
								chosenMood=0;
							}else{
								imageViews[j].setImageResource(R.drawable.music_cricle_big);
								chosenMood=8;
							}
						}
					}
				});
			}
			// Only submit copies the pick into moodCondition: chosenMood 6 becomes "6" and 0
			// becomes empty. Cancel dismisses without touching moodCondition.
			contentView.findViewById(R.id.btnSubmit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (chosenMood==0) {
								moodCondition = "";
							}else{
								moodCondition = ""+chosenMood;
							}
							popupWindow.dismiss();
						}
					});
					
			
			contentView.findViewById(R.id.btnCancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
		}

	}
	
	//弹出框中心点图标赋值多种情况
	ImageView[] imageViews;
	LinearLayout[] linearLayouts;
	/**
	 * Resets every marker to the small circle; it relies on imageViews having been filled by the
	 * mood-picker branch of showPopupWindow.
	 */
	public void checkedId(){
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i].setImageResource(R.drawable.music_cricle_small);
		}
			
	}
	
	/**
	 * Order matches chosenMood, so entry k is mood k+1, the same numbering initData's switch uses
	 * for moodType.
	 */
	String[] moods={"开心","疲惫","惆怅","难过","怕怕","烦闷","惬意","饥饿"};

	private void initTimePopuWindow() {
		datetimePw = new DateTimePopupWindow(this, true, true);
		datetimePw.setOnDateTimeSelectListener(new OnDateTimeSelectListener() {

			@Override
			public void onDateTimeSelect(Date date) {
				// Stores the chosen date in the yyyy年MM月dd日 HH时mm分 pattern as the time condition,
				// then updates the icons the same way the condition popup's onDismiss does.
				timeCondition = CommonUtil
						.formatDate(date, "yyyy年MM月dd日 HH时mm分");

				if (CommonUtil.isEmpty(timeCondition) && CommonUtil.isEmpty(moodCondition)) {
					chufa.setImageResource(R.drawable.chufatiaojian_nor_icon_07);
					chufamood.setImageResource(R.drawable.miyu_selector);
				} else {
					chufa.setImageResource(R.drawable.chufatiaojian_pre_icon_07);
				}
				if (CommonUtil.isEmpty(moodCondition)) {
					chufamood.setImageResource(R.drawable.miyu_selector);
				}
				
			}

			@Override
			public void onLunarDateTimeSelect(String _solarDate,
					String _lunarDate) {
				Log.i("_solarDate", _solarDate);
				Log.i("_lunarDate", _lunarDate);
				
			}

			// When the picker closes with no time chosen, the time icon goes back to its default
			// selector.
			@Override
			public void onDismiss() {
				if (CommonUtil.isEmpty(timeCondition)) {
					chufatime.setImageResource(R.drawable.time_seletor);
				}
					
				
				
			}
		});
	}

	/**
	 * Shows datetimePw at the bottom, offset by the height of R.id.layout plus 10 pixels, then
	 * calls hiddenLuar on it; datetimePw must already exist.
	 */
	public void selectDateTime(View v) {
		datetimePw.showAtLocation(v, Gravity.BOTTOM, 0, findViewById(R.id.layout)
				.getHeight()+10);
		datetimePw.hiddenLuar();
	}


	private void initData() {
		View contactUserDotLine = findViewById(R.id.contactUserDotLine);
		View contentUserDotLine = findViewById(R.id.contentUserDotLine);
		contactUserDotLine.setVisibility(View.VISIBLE);
		contentUserDotLine.setVisibility(View.VISIBLE);

		// Extras are read without a null check, so the activity has to be started with a bundle
		// holding these keys.
		Bundle bundle = this.getIntent().getExtras();
		contactUser = bundle.getString("contactUser");
		sendDateTime = bundle.getString("sendDateTime");
	
		String content = bundle.getString("content");
		friendId = bundle.getString("friendId");
		friendTel = bundle.getString("friendTel");
		moodType = bundle.getString("moodType");
		signature = bundle.getString("signature");
		salutation = bundle.getString("salutation");
		TextView contactUserTextView = (TextView) findViewById(R.id.contactUser);
		TextView sendDateTimeTextView = (TextView) findViewById(R.id.sendDateTime);
		TextView contentTextView = (TextView) findViewById(R.id.content);
		TextView senderTextView = (TextView) findViewById(R.id.sender);
		TextView moodTextView = (TextView) findViewById(R.id.moodTextView);

		// moodType is a number held as text. Empty or "0" means no mood trigger and leaves
		// moodTextView unchanged, while 1 to 8 pick the same moods as the moods array. A
		// non-numeric value would make Integer.parseInt throw.
		if (!CommonUtil.isEmpty(moodType) && !"0".equals(moodType)) {
			switch (Integer.parseInt(moodType)) {
			case 1:
				moodTextView.setText("当TA 开心 时触发");
				break;
			case 2:
				moodTextView.setText("当TA 疲惫 时触发");
				break;
			case 3:
				moodTextView.setText("当TA 惆怅 时触发");
				break;
			case 4:
				moodTextView.setText("当TA 难过 时触发");
				break;
			case 5:
				moodTextView.setText("当TA 怕怕 时触发");
				break;
			case 6:
				moodTextView.setText("当TA 烦闷 时触发");
				break;
			case 7:
				moodTextView.setText("当TA 惬意 时触发");
				break;
			case 8:
				moodTextView.setText("当TA 饥饿 时触发");
				break;

			}
		}

		// A salutation replaces the contact name as the heading.
		if (!CommonUtil.isEmpty(salutation)) {
			contactUserTextView.setText(salutation);
		} else {
			contactUserTextView.setText(contactUser);
		}

		sendDateTimeTextView.setText(sendDateTime);
		contentTextView.setText(content);

		// The sender line falls back in order: signature from the extras, then the logged-in
		// user's nickname, name and phone. If all of these are empty the view keeps its layout
		// text.
		UserVO userVO = UserUtil.getUser(this).getUsers();
		if (!CommonUtil.isEmpty(signature)) {
			senderTextView.setText(signature);
		} else if (!CommonUtil.isEmpty(userVO.getUserNicename())) {
			senderTextView.setText(userVO.getUserNicename());
		} else if (!CommonUtil.isEmpty(userVO.getUserName())) {
			senderTextView.setText(userVO.getUserName());
		} else if (!CommonUtil.isEmpty(userVO.getUserTel())) {
			senderTextView.setText(userVO.getUserTel());
		}

		/**
		 * 展示图片
		 */
		ArrayList<Map<String, String>> imageUriList = (ArrayList<Map<String, String>>) bundle
				.getSerializable("imageUri");
		// Only the first map in the list is shown. Each of its values is a file path, and the map
		// size is passed on so the thumbnails share one row evenly.
		if (imageUriList != null && imageUriList.size() > 0) {
			LinearLayout imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
			LinearLayout imageDotLine = (LinearLayout) findViewById(R.id.imageDotLine);
			imageDotLine.setVisibility(View.VISIBLE);
			Map<String, String> imageUri = imageUriList.get(0);
			for (String key : imageUri.keySet()) {
				Log.v("key", imageUri.get(key));
				ImageView imageView = createFrameLayout(new File(imageUri.get(key)), imageUri.size());
				imageLayout.addView(imageView);
			}
		}
		ArrayList<Map<String, String>> videoUriList = (ArrayList<Map<String, String>>) bundle.getSerializable("videoUri");
		// Each path in the first video map becomes a thumbnail with a play button.
		if(videoUriList != null && videoUriList.size() > 0){
			Map<String, String> videoUri = videoUriList.get(0);
			LinearLayout videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
			for (String key : videoUri.keySet()) {
				FrameLayout frameLayout = createVideoLayout(videoUri.get(key));
				videoLayout.addView(frameLayout);
			}
		}
		ArrayList<Map<String, String>> voiceUriList = (ArrayList<Map<String, String>>) bundle.getSerializable("voiceUri");
		if (voiceUriList != null && voiceUriList.size() > 0) {
			Map<String, String> voiceUri = voiceUriList.get(0);
			String voicePath = "";
			// Only the last value met while iterating the first map is kept, so with several
			// entries only one clip is used.
			for (String key : voiceUri.keySet()) {
				voicePath = voiceUri.get(key);
			}
			LinearLayout voiceLayout = (LinearLayout) findViewById(R.id.voiceLayout);
			voiceLayout.setVisibility(View.VISIBLE);

			musicProgress = (SeekBar) findViewById(R.id.music_progress);
			// Player is given the seek bar and then the path; the length label is read from
			// player.mediaPlayer after playUrl has been called.
			player = new Player(musicProgress);
			player.playUrl(voicePath);
			musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

			TextView voiceLength = (TextView) findViewById(R.id.voiceLength);
			voiceLength.setText(MusicUtil.GetMusicTime(player.mediaPlayer));

			playBtn = (ImageView) findViewById(R.id.online_play);
			playBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Each tap on play starts the voice player's MediaPlayer from a new thread.
					new Thread(new Runnable() {
						public void run() {
							player.mediaPlayer.start();
						}
					}).start();
				}
			});
		}
		ArrayList<Map<String, String>> musicList = (ArrayList<Map<String, String>>) bundle.getSerializable("musicUri");
		if (musicList != null && musicList.size() > 0) {
			Map<String, String> musicUri = musicList.get(0);
			String musicPath = "";
			for (String key : musicUri.keySet()) {
				musicPath = musicUri.get(key);
			}
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
			musicLayout.setVisibility(View.VISIBLE);


			LinearLayout musicDotLine = (LinearLayout) findViewById(R.id.musicDotLine);
			musicDotLine.setVisibility(View.VISIBLE);

			TextView music_author = (TextView) musicLayout
					.findViewById(R.id.music_author);
			TextView music_name = (TextView) musicLayout
					.findViewById(R.id.music_name);

			// Artist and title come from the map returned by MusicUtil.GetMusicInfo under the keys
			// artist and title; send reads the same map again for its form fields.
			Map<String, String> musicInfo = MusicUtil.GetMusicInfo(
					TalkBrowseActivity.this, musicPath);

			 music_author.setText(musicInfo.get("artist"));
			 music_name.setText(musicInfo.get("title"));
			// Created once per activity and reused for every play tap.
			if (myPlayer == null) {
				myPlayer = new MediaPlayer();
			}

			final ImageButton plays = (ImageButton) musicLayout
					.findViewById(R.id.bt_list_play);
			final ImageButton stop = (ImageButton) musicLayout
					.findViewById(R.id.bt_list_stop);
			final String finalMusicPath = musicPath;
			plays.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {

					// Each play tap resets the player and reloads the path before preparing and
					// starting, so playback begins from the start. An IOException is printed and
					// the buttons stay as they were.
					try {
						myPlayer.reset();
						myPlayer.setDataSource(finalMusicPath);
						if (!myPlayer.isPlaying()) {
							myPlayer.prepare();
							myPlayer.start();

						} else {
							myPlayer.pause();
						}
						plays.setVisibility(View.GONE);
						stop.setVisibility(View.VISIBLE);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			// Stop only stops a track that is playing, then swaps the buttons back. Because the
			// next play tap resets and prepares again, playing works after a stop.
			stop.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (myPlayer.isPlaying()) {
						myPlayer.stop();
					}
					plays.setVisibility(View.VISIBLE);
					stop.setVisibility(View.GONE);
				}
			});
			// When the track ends, the buttons return to the play state.
			myPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							plays.setVisibility(View.VISIBLE);
							stop.setVisibility(View.GONE);
						}
					});

		}

	}
	
	  //按图片数量平均分配一行的宽度，生成一张正方形缩略图
    private ImageView createFrameLayout(File scaledFile, int imageCount) {
        // The row width is the screen width minus 40, split by imageCount. For example, 1080 px
        // and 3 images give 1040/3 = 346 px squares, each with a 10 px right margin. Callers pass
        // the size of a map they are iterating, so imageCount is at least 1 here.
        Bitmap bitmap = BitmapUtils.fileToSmallBitmap(scaledFile.getAbsolutePath());
        int width = CommonUtil.getScreenWidth(this)-40;
        width = width / imageCount;
        int height = width;
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.rightMargin = 10;
        imageView.setLayoutParams(lp);
        return imageView;
    }
    private FrameLayout createVideoLayout(final String fileUri) {
		// 生成带播放按钮的视频缩略图
		int width = CommonUtil.getScreenWidth(this) - 40;
		double scale = 1.5;
		int height = (int) ((float) width / scale);
		Bitmap bitmap = BitmapUtils.getVideoThumbnail(fileUri, width, height, MediaStore.Images.Thumbnails.MINI_KIND);

		FrameLayout frameLayout = new FrameLayout(this);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
		fl.gravity = Gravity.BOTTOM;
		frameLayout.setLayoutParams(fl);

		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this, bitmap, width, height);
		ImageView playImg = TalkUtil.CreatePlayImageView(this);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(playImg);
		// 点击预览视频
		playImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The play icon opens VideoSurfaceActivity with the file path under videoPath.
				Intent intent = new Intent(TalkBrowseActivity.this, VideoSurfaceActivity.class);
				intent.putExtra("videoPath", fileUri);
				startActivity(intent);
			}
		});
		return frameLayout;
	}

	@Override
	protected void onDestroy() {
		// Both players are stopped and their references dropped when the screen is destroyed.
		super.onDestroy();
		if (player != null) {
			player.stop();
			player = null;
		}
		if (myPlayer != null) {
			myPlayer.stop();
			myPlayer = null;
		}
	}

	// 通过下面的class实现SeekBar.OnSeekBarChangeListener
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Target position in milliseconds of the clip, not the bar's own value.
		 */
		int progress;

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Scales the bar value to clip time: with max 100, bar 25 and a 200000 ms clip,
			// progress becomes 50000. It is recomputed on every change, but only
			// onStopTrackingTouch seeks, so dragging seeks once on release.
			this.progress = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
			player.mediaPlayer.seekTo(progress);
		}
	}

	/**
	 * 检查对方是否已注册，再决定发送方式
	 * 
	 * @param view
	 */
	public void sendIsRegister(View view) {
		// The check goes ahead only when contactUser is non-empty, with friendTel and friendId in
		// the query. The clicked view stays disabled until a failure path re-enables
		// R.id.sendLayout, so a second tap cannot start a second send.
		if (contactUser != null && !"".equals(contactUser)) {
			RequestUtil requestUtil = new RequestUtil();
			CheckPhone checkPhone = new CheckPhone(this);
			String url = "https://api.talkhost.example/userExists" + "?userTel=" + friendTel
					+ "&userId=" + friendId;
			requestUtil.request(url, Request.Method.GET, null, null,
					checkPhone, TalkBrowseActivity.this);
			view.setEnabled(false);
		} else {
			Toast.makeText(TalkBrowseActivity.this, "请填写手机号码，或选择联系人！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the activity only weakly, so a reply arriving after the activity has been collected is
	 * ignored at the null check.
	 */
	static class CheckPhone extends Handler {
		WeakReference<TalkBrowseActivity> mActivity;

		CheckPhone(TalkBrowseActivity activity) {
			mActivity = new WeakReference<TalkBrowseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final TalkBrowseActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			Toast toast;
			// what -1 is a connection error. what 1 carries the server answer under response: "1"
			// sends at once, "0" leads to the SMS invitation dialog, and anything else is reported
			// with sending re-enabled.
			switch (msg.what) {
			case -1:
				toast = Toast.makeText(theActivity, "连接服务器异常",
						Toast.LENGTH_SHORT);
				toast.show();
				theActivity.findViewById(R.id.sendLayout).setEnabled(true);
				break;

			case 1:
				if ("0".equals(msg.getData().get("response"))) {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							theActivity);
					builder.setTitle("邀请对方使用念念");
					View dialog_send_message = LayoutInflater
							.from(theActivity).inflate(
									R.layout.dialog_send_message, null);
					builder.setContentView(dialog_send_message);
					final EditText message = (EditText) dialog_send_message
							.findViewById(R.id.message);
					if (CommonUtil.isEmpty(message.getText().toString())) {
						ToastUtil.show(theActivity, "请输入信息内容");
					} else {
						builder.setPositiveButton("是",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The dialog is saved so sendSMS's receiver can dismiss it
										// once the text has gone out, then friendTel is texted
										// with the entered message.
										theActivity.dialogInterface = dialog;
										theActivity.sendSMS(
												theActivity.friendTel,
												message.getText().toString());
									}
								});

						builder.setNegativeButton("否",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										theActivity.findViewById(
												R.id.sendLayout).setEnabled(
												true);
									}
								});
						builder.create().show();
						theActivity.hiddenRotateLoadingDataLayout();
						super.handleMessage(msg);
					}
				} else if ("1".equals(msg.getData().get("response"))) {
					theActivity.send();
				} else {
					toast = Toast
							.makeText(theActivity, "出现异常", Toast.LENGTH_SHORT);
					toast.show();
					theActivity.findViewById(R.id.sendLayout).setEnabled(true);
				}
				break;
			}
		}
	}

	/**
	 * 提交发送数据
	 */
	public void send() {
		// Values are read again from the intent extras rather than from the fields set in
		// initData; the local sendDateTime and friendId shadow those fields.
		Bundle bundle = this.getIntent().getExtras();
		String sendDateTime = bundle.getString("sendDateTime");
		
		String content = bundle.getString("content");
		String friendId = bundle.getString("friendId");

		// With neither a date nor a mood trigger, the current time is sent in the yyyy年MM月dd日
		// HH:mm pattern, which differs from timeCondition's pattern.
		if (CommonUtil.isEmpty(sendDateTime) && CommonUtil.isEmpty(moodType))
			sendDateTime = CommonUtil.formatDate(new Date(System.currentTimeMillis()),
					"yyyy年MM月dd日 HH:mm");

		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", "" + UserUtil.getUser(TalkBrowseActivity.this).getUsers().getUserId());
		params.put("phone", friendTel);
		params.put("sendDateTime", sendDateTime);
		params.put("content", content);
		params.put("mood", moodType);
		params.put("friendId", friendId);

		Map<String, String> imageUri = null;
		Map<String, String> videoUri = null;
		Map<String, String> voiceUri = null;
		Map<String, String> musicUri = null;
		// Summed over the first map of each list, so files is allocated at its exact size before
		// filling.
		int fileCount = 0;

		ArrayList<Map<String, String>> imageUriList = (ArrayList<Map<String, String>>) bundle
				.getSerializable("imageUri");
		if (imageUriList != null && imageUriList.size() > 0) {
			imageUri = imageUriList.get(0);
			fileCount+= imageUri.size();
		}
		ArrayList<Map<String, String>> videoUriList = (ArrayList<Map<String, String>>) bundle
				.getSerializable("videoUri");
		if (videoUriList != null && videoUriList.size() > 0) {
			videoUri = videoUriList.get(0);
			fileCount += videoUri.size();
		}
		ArrayList<Map<String, String>> voiceUriList = (ArrayList<Map<String, String>>) bundle
				.getSerializable("voiceUri");
		if (voiceUriList != null && voiceUriList.size() > 0) {
			voiceUri = voiceUriList.get(0);
			fileCount+= voiceUri.size();
		}
		ArrayList<Map<String, String>> musicList = (ArrayList<Map<String, String>>) bundle
				.getSerializable("musicUri");
		if (musicList != null && musicList.size() > 0) {
			musicUri = musicList.get(0);
			fileCount+= musicUri.size();
		}

		FormFile[] files = new FormFile[fileCount];
		// i runs across all four groups, so part names keep counting from the previous group. Two
		// images and one video give image0, image1 and video2, each with FileUtil.getFileType's
		// result appended.
		int i = 0;
		if(imageUri != null){
			String fileName = "image";
			for (String key : imageUri.keySet()) {
				File file = new File(imageUri.get(key));
				String fileType = FileUtil.getFileType(imageUri.get(key));
				String name = fileName + i + fileType;
				FormFile formFile = new FormFile(name, file, "image", "application/octet-stream");
				files[i] = formFile;
				i++;
			}
		}
		if(videoUri != null){
			String fileName = "video";
			for (String key : videoUri.keySet()) {
				File file = new File(videoUri.get(key));
				String fileType = FileUtil.getFileType(videoUri.get(key));
				String name = fileName + i + fileType;
				FormFile formFile = new FormFile(name, file, "video", "application/octet-stream");
				files[i] = formFile;
				i++;
			}
		}
		if (voiceUri != null) {
			String fileName = "voice";
			for (String key : voiceUri.keySet()) {
				File file = new File(voiceUri.get(key));
				String fileType = FileUtil.getFileType(voiceUri.get(key));
				String name = fileName + i + fileType;
				FormFile formFile = new FormFile(name, file, "voice",
						"application/octet-stream");
				files[i] = formFile;
				i++;
			}
		}
		if (musicUri != null) {
			String fileName = "music";
			// Every music entry also adds its artist, title and duration to params; with more than
			// one entry, the last entry's values remain.
			for (String key : musicUri.keySet()) {
				File file = new File(musicUri.get(key));
				String fileType = FileUtil.getFileType(musicUri.get(key));
				String name = fileName + i + fileType;
				FormFile formFile = new FormFile(name, file, "music",
						"application/octet-stream");
				files[i] = formFile;
				i++;
				Map<String, String> musicInfo = MusicUtil.GetMusicInfo(
						TalkBrowseActivity.this, musicUri.get(key));

				params.put("musicArtist", musicInfo.get("artist"));
				params.put("musicTitle", musicInfo.get("title"));
				params.put("musicDuration", musicInfo.get("duration"));
			}
		}

		// The upload runs on a new thread, and the UI changes it makes go back through
		// runOnUiThread.
		showLoadingDialog("正在发送，请稍后...");
		// A refused or failed upload says so and lets the user send again.
		final Runnable failed = () -> {
			ToastUtil.show(getApplicationContext(),
					"提交失败，请与管理员联系");
			findViewById(R.id.sendLayout).setEnabled(true);
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// HttpRequester.post reports whether the upload succeeded. A false result and
					// an exception both end in failed, which re-enables R.id.sendLayout.
					boolean result = HttpRequester.post(
							"https://api.talkhost.example//TalkServlet",
							params, files);
					dismissLoadingDialog();
					if (result) {
						// On success the home list is told to update, the caller gets isSended
						// true and any AddressListActvity instance is finished before this screen
						// finishes.
						runOnUiThread(() -> {
						ToastUtil.show(getApplicationContext(), "发送成功");
						CommonUtil
								.UpdateHomeTalk(
										HomeFragment.ACTION_INTENT_TEST,
										TalkBrowseActivity.this);
						Intent intent = new Intent();
						intent.putExtra("isSended", true);
						setResult(RESULT_OK, intent);
						if (AddressListActvity.getInstance() != null)
							AddressListActvity.getInstance().finish();
						finish();
						});
					} else {
						runOnUiThread(failed);
					}
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoadingDialog();
					runOnUiThread(failed);
				}
			}
		}).start();
	}

	/**
	 * 发送短信
	 * 
	 * @param phoneNumber
	 * @param message
	 */
	public void sendSMS(String phoneNumber, String message) {
		// Two one-shot receivers are registered before any part is sent, so a result broadcast is
		// not missed. The sent receiver drives send, while the delivery receiver only shows a
		// toast.
		showLoadingDialog("正在发送短信...");
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// 系统广播，标识短信是否发送成功
		PendingIntent sendIntent = PendingIntent.getBroadcast(
				TalkBrowseActivity.this, 0, sentIntent, 0);

		// 注册广播，监听短信是否发送成功
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent _intent) {
				// One result is enough: a long text sends several parts with this same intent.
				unregisterReceiver(this);
				dismissLoadingDialog();
				if (dialogInterface != null)
					dialogInterface.dismiss();
				// Only RESULT_OK goes on to send; the other listed codes show a toast and leave
				// the upload unsent.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(TalkBrowseActivity.this, "短信发送成功",
							Toast.LENGTH_SHORT).show();
					send();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(TalkBrowseActivity.this, "发送失败",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(TalkBrowseActivity.this, "发送失败，无线连接关闭",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(TalkBrowseActivity.this, "发送失败，PDU失败",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(TalkBrowseActivity.this, "发送失败，无服务",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(SENT_SMS_ACTION));

		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		// 接收到对方成功接受到短信的返回短信的广播
		PendingIntent backIntent = PendingIntent.getBroadcast(
				TalkBrowseActivity.this, 0, deliverIntent, 0);
		// 注册广播，监听对方是否成功接收短信
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent _intent) {
				// Unregisters on the first delivery report, so later parts of a split message give
				// no further toast.
				unregisterReceiver(this);
				Toast.makeText(TalkBrowseActivity.this, "收信人已经成功接收",
						Toast.LENGTH_SHORT).show();
			}
		}, new IntentFilter(DELIVERED_SMS_ACTION));

		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits text longer than one SMS into parts, and each part is sent to
		// phoneNumber with the same pending intents.
		List<String> divideContents = smsManager.divideMessage(message);
		for (String text : divideContents) {
			smsManager.sendTextMessage(phoneNumber, null, text, sendIntent,
					backIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 28 with RESULT_OK is handled, and it shows the returned data string in
		// an alert dialog.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 28:
				CommonUtil.alertDialog(this, "data", "" + data.getDataString());
				break;
			default:
				break;
			}
		}
	}
}
