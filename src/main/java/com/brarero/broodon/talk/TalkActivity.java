/*
 * Composes one message for one recipient and uploads it, either with a chosen future send time or
 * with a mood trigger. The message holds text, a salutation, a signature, images, one video, one
 * voice clip and one music file. Pickers and sub-screens are started with request codes, and their
 * results arrive in onActivityResult. That method adds a thumbnail or player row and records the
 * file path in one of five maps, keyed by the shared tag counter; each delete icon carries the
 * same tag so it can drop its own entry. Sending runs valid() and then a server check of whether
 * the recipient is registered. CheckPhone either calls send() at once or offers an SMS invite
 * whose success also leads to send(), and sendToServer() posts params and files on a worker
 * thread.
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
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.addressBook.SelectFriendActivity;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.controller.ActionSheet;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.controller.image.ImageCompress;
import com.brarero.broodon.controller.image.PhotoUtil;
import com.brarero.broodon.day.DateTimePopupWindow;
import com.brarero.broodon.day.DateTimePopupWindow.OnDateTimeSelectListener;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.notes.document.DocumentSelectActivity;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.VO.VoiceVO;
import com.brarero.broodon.talk.image.ImageSelectActivity;
import com.brarero.broodon.talk.music.MusicSelectActivity;
import com.brarero.broodon.talk.record.RecordSelectActivity;
import com.brarero.broodon.talk.record.RecordVoicePopupWindow;
import com.brarero.broodon.talk.record.RecordVoicePopupWindow.VoiceListener;
import com.brarero.broodon.talk.video.VideoSelectActivity;
import com.brarero.broodon.talk.videoRecord.VideoRecordActivity;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.FileUtil;
import com.brarero.util.SelectFileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own touch and click listener for the toolbar icons. onTouch only swaps
 * pressed images, and onClick dispatches on the view id.
 */
public class TalkActivity extends BaseActivity implements OnTouchListener,
		OnClickListener {
	private ImageView kaixin, kongju, beishang, youchou, sinian, jingya, fennu;
	CustomDialog dialog;
	private SeekBar musicProgress;
	private Player player;
	/**
	 * Set to 1 once a contact is picked through code 12 or code 24, and back to 0 when that
	 * contact's delete icon is tapped. While it is 0 and the launch intent has no getSendUserTel
	 * extra, browse, send and sendIsRegister copy the typed contact text into friendTel.
	 */
	int isSelectFriend = 0;
	/**
	 * Intrinsic size of the add_photo drawable, read in onCreate. Every image and video thumbnail
	 * uses this size, and its frame adds 30 to each dimension.
	 */
	int thumbnailWidth;
	int thumbnailHeight;
	/**
	 * Running counter used as the key of every uri map entry. The layout builders read it for the
	 * delete icon's tag before the caller increments it, so a tag always equals its entry's key.
	 * For example, at tag 4 a photo is stored as "4", its delete icon is tagged 4, and tag then
	 * becomes 5.
	 */
	int tag = 0;
	/**
	 * Target file for the camera capture. photograph() sets it, and the code-1 result reads it
	 * back instead of reading data.
	 */
	Uri photoUri;
	/**
	 * One player shared by every music row that createMusicLayout builds. It is created on first
	 * use and released in onDestroy.
	 */
	private MediaPlayer myPlayer;
	ActionSheet actionSheet;
	/**
	 * These maps hold a local file path under a tag string, one map per attachment kind, and
	 * browse() and sendToServer() read them. videoImageUriMap holds only the JPEG thumbnail
	 * written for a video that came back with code 5 or 6.
	 */
	Map<String, String> imageUriMap = new HashMap<String, String>();
	Map<String, String> videoUriMap = new HashMap<String, String>();
	Map<String, String> videoImageUriMap = new HashMap<String, String>();
	Map<String, String> musicUriMap = new HashMap<String, String>();
	Map<String, String> voiceUriMap = new HashMap<String, String>();
	EditText contentEditText, contactUser, signature, salutation;// 描述
	TextView moodTextView;
	Button sendButton;
	LinearLayout imageLayout, videoLayout, musicLayout;
	FrameLayout voiceLayout;
	PopupWindow popupWindow;
	/**
	 * Formatted text of the chosen send time. valid() and browseEnable() treat an empty or null
	 * value as no time, and the value is posted unchanged as the sendDateTime param.
	 */
	String sendDateTime;
	/**
	 * Friend id as text, taken from a code-12 or code-24 pick. The contact field's watcher resets
	 * it to empty when that field is cleared.
	 */
	String friendId = "";
	DateTimePopupWindow datetimePw;// 时间选择
	/**
	 * Date chosen in the picker. valid() compares it with now only while sendDateTime is
	 * non-empty, so deleting the time leaves an old Date here without effect.
	 */
	Date time = new Date();
	/**
	 * Mood trigger code "1" to "7", set by the mood popup. An empty value and "0" both count as no
	 * mood in valid() and browseEnable().
	 */
	String moodType = "";
	LinearLayout ll_selectContactUser;
	View view;

	/**
	 * Phone number that the upload and any SMS invite go to. It comes from the launch intent, from
	 * a picked contact, or from the typed contact text when neither applies.
	 */
	String friendTel;
	/**
	 * Makes the content field's indent get inserted on the first focus only.
	 */
	boolean isFirst = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is kept in view, which is later passed to hiddenKeyBoard and used as the
		// anchor for the record popup.
		view = View.inflate(this, R.layout.activity_talk_sort_new, null);
		setContentView(view);
		Drawable drawable = getResources().getDrawable(R.drawable.add_photo);
		thumbnailWidth = drawable.getIntrinsicWidth();
		thumbnailHeight = drawable.getIntrinsicHeight();
		moodTextView = (TextView) findViewById(R.id.moodTextView);
		sendButton = (Button) findViewById(R.id.sendButton);
		init();
		initGuid();
	}

	/**
	 * Shows four guide overlays in a chain when UserUtil reports the guide as due. Tapping an
	 * overlay's image hides it and reveals the next one, and the fourth only hides itself.
	 */
	private void initGuid() {
		if (UserUtil.showNian1NianGuide(this)) {
			final RelativeLayout guide1 = (RelativeLayout) findViewById(R.id.guide1);
			final RelativeLayout guide2 = (RelativeLayout) findViewById(R.id.guide2);
			final RelativeLayout guide3 = (RelativeLayout) findViewById(R.id.guide3);
			final RelativeLayout guide4 = (RelativeLayout) findViewById(R.id.guide4);
			guide1.setVisibility(View.VISIBLE);
			ImageView guide1ImageView = (ImageView) guide1
					.findViewById(R.id.guide1ImageView);
			guide1ImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					guide1.setVisibility(View.GONE);
					guide2.setVisibility(View.VISIBLE);
				}
			});
			ImageView guide2ImageView = (ImageView) guide2
					.findViewById(R.id.guide2ImageView);
			guide2ImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					guide2.setVisibility(View.GONE);
					guide3.setVisibility(View.VISIBLE);
				}
			});
			ImageView guide3ImageView = (ImageView) guide3
					.findViewById(R.id.guide3ImageView);
			guide3ImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					guide3.setVisibility(View.GONE);
					guide4.setVisibility(View.VISIBLE);
				}
			});
			ImageView guide4ImageView = (ImageView) guide4
					.findViewById(R.id.guide4ImageView);
			guide4ImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					guide4.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Wires listeners and looks up views. If the launch intent carries a phone under
	 * getSendUserTel, the contact is prefilled and locked, and the salutation and signature come
	 * from the user record or the intent.
	 */
	public void init() {
		initClickListener();
		initTouchChangeImage();
		imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
		videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
		voiceLayout = (FrameLayout) findViewById(R.id.voiceLayout);
		salutation = (EditText) this.findViewById(R.id.salutation);
		signature = (EditText) this.findViewById(R.id.signature);
		ll_selectContactUser = (LinearLayout) findViewById(R.id.ll_selectContactUser);
		contactUser = (EditText) this.findViewById(R.id.contactUser);
		contactUser.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the typed contact also clears friendId, so an id from an earlier pick
				// is not posted with a newly typed number. Every edit then rechecks whether
				// preview may be enabled.
				if (CommonUtil.isEmpty(s.toString())) {
					friendId = "";
				}
				browseEnable();
			}
		});

		contentEditText = (EditText) this.findViewById(R.id.content);
		contentEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Appends two tabs and a space as an indent on the content field's first
						// focus only. isFirst turns false afterwards, so later focus changes leave
						// the text alone.
						if (hasFocus && isFirst) {
							contentEditText.getText().append("\t\t ");
							isFirst = false;
						}
					}
				});

		contentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				browseEnable();
			}
		});

		Intent intent = getIntent();
		String sendUserTel = intent.getStringExtra("getSendUserTel");
		if (!CommonUtil.isEmpty(sendUserTel)) {
			String sendUserName = intent.getStringExtra("getSendUserName");
			contactUser.setText(sendUserName);
			contactUser.setEnabled(false);
			this.findViewById(R.id.contactUser).setEnabled(false);
			// If the sender phone equals the logged-in user's phone, the salutation becomes the
			// user's own name and the signature becomes the word for self. Otherwise both come
			// from the receive and send extras.
			if (sendUserTel.equals(UserUtil.getUser(this).getUsers()
					.getUserTel())) {
				salutation.setText(UserUtil.getUser(this).getUsers()
						.getUserName());
				signature.setText("自己");
			} else {
				String receive = intent.getStringExtra("receive");
				String send = intent.getStringExtra("send");
				salutation.setText(receive);
				signature.setText(send);
			}
			friendTel = sendUserTel;// 用来发短信
		}

		View selectButton = this.findViewById(R.id.talk_image);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectContact(v);
			}
		});

		salutation.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String s = salutation.getText().toString();
				// On focus loss, a non-empty salutation without a colon gets one appended, so
				// "Mom" becomes "Mom:". Text that already has a colon anywhere is left unchanged.
				if (!hasFocus && !CommonUtil.isEmpty(s) && !s.contains(":")) {
					salutation.getText().append(":");
				}
			}
		});
	}

	/**
	 * Routes the back area, the preview icon, send, the time and mood buttons and the two delete
	 * icons to onClick. sendButton must already be assigned when this runs.
	 */
	private void initClickListener() {
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(this);
		ImageView browseImage = (ImageView) findViewById(R.id.browseImage);
		browseImage.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);
		ImageButton sendDateTimeButton = (ImageButton) this
				.findViewById(R.id.sendDateTimeButton);
		sendDateTimeButton.setOnClickListener(this);
		ImageButton moodButton = (ImageButton) findViewById(R.id.moodButton);
		moodButton.setOnClickListener(this);

		ImageView deleteDateTime = (ImageView) findViewById(R.id.deleteDateTime);
		deleteDateTime.setOnClickListener(this);
		ImageView deleteMood = (ImageView) findViewById(R.id.deleteMood);
		deleteMood.setOnClickListener(this);

	}

	/**
	 * Built lazily on the first tap of the time button. A picked date updates both time and
	 * sendDateTime, swaps the time button for the date frame and rechecks the preview icon. The
	 * lunar callback only logs its values.
	 */
	private void initTimePopuWindow() {
		datetimePw = new DateTimePopupWindow(this, true, true);
		datetimePw
				.setOnDateTimeSelectListener(new OnDateTimeSelectListener() {
					@Override
					public void onDateTimeSelect(Date date) {
						time = date;
						findViewById(R.id.dateTimeFrameLayout).setVisibility(
								View.VISIBLE);
						ImageButton sendDateTimeButton = (ImageButton) TalkActivity.this
								.findViewById(R.id.sendDateTimeButton);
						sendDateTimeButton
								.setImageResource(R.drawable.time_seletor);
						sendDateTimeButton.setVisibility(View.GONE);

						// The formatted string is both shown on screen and posted as sendDateTime.
						// Changing this pattern therefore changes what the server receives.
						String dateTimeStr = CommonUtil.formatDate(date,
								"yyyy年MM月dd日 HH:mm");
						sendDateTime = dateTimeStr;
						TextView dateTimeTextView = (TextView) findViewById(R.id.dateTimeTextView);
						dateTimeTextView.setText("时间：" + dateTimeStr);
						browseEnable();
					}

					@Override
					public void onLunarDateTimeSelect(String _solarDate,
							String _lunarDate) {
						Log.i("_solarDate", _solarDate);
						Log.i("_lunarDate", _lunarDate);
					}

					@Override
					public void onDismiss() {

					}
				});
	}

	/**
	 * 选择日期时间弹出日历控件
	 *
	 * @param v
	 */
	public void selectDateTime(View v) {
		// Hides the keyboard first. The picker is then shown at the bottom with a y offset equal
		// to the bottom bar's height, so it sits above the bar, and its lunar part is hidden with
		// hiddenLuar.
		hiddenKeyBoard(view);
		datetimePw.showAtLocation(v, Gravity.BOTTOM, 0, this
				.findViewById(R.id.bottomBar).getHeight());
		datetimePw.hiddenLuar();
	}

	/**
	 * Builds a fresh mood popup on every tap of the mood button. Children of the first row map by
	 * index to codes "1" to "3", and children of the second row to "4" to "7"; for example, the
	 * third child of the second row sets "6". A pick shows the mood frame, hides the mood button,
	 * closes the popup and rechecks the preview icon.
	 */
	private void upPopupWindow(View view) {
		View contentView = LayoutInflater.from(TalkActivity.this).inflate(
				R.layout.up_popupwindow, null);
		final int[] location = new int[2];
		view.getLocationOnScreen(location);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		this.getWindow().setAttributes(lp);

		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.timepopwindow_anim_style);
		this.kaixin = (ImageView) view.findViewById(R.id.kaixin);
		this.kongju = (ImageView) view.findViewById(R.id.kongju);
		this.beishang = (ImageView) view.findViewById(R.id.beishang);
		this.youchou = (ImageView) view.findViewById(R.id.youchou);
		this.sinian = (ImageView) view.findViewById(R.id.sinian);
		this.jingya = (ImageView) view.findViewById(R.id.jingya);
		this.fennu = (ImageView) view.findViewById(R.id.fennu);
		final LinearLayout parent = (LinearLayout) contentView
				.findViewById(R.id.parent);
		final LinearLayout parent1 = (LinearLayout) contentView
				.findViewById(R.id.parent1);

		final ImageButton imageButton = (ImageButton) findViewById(R.id.moodButton);
		for (int i = 0; i < parent.getChildCount(); i++) {
			// j keeps a final copy of the loop index, because the anonymous listener can only
			// capture effectively final locals.
			final int j = i;
			parent.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (j) {
						case 0:
							moodType = "1";
							moodTextView.setText("当TA 恐惧 时触发");
							break;
						case 1:
							moodType = "2";
							moodTextView.setText("当TA 悲伤 时触发");
							break;
						case 2:
							moodType = "3";
							moodTextView.setText("当TA 忧愁 时触发");
							break;
						default:
							break;
					}
					findViewById(R.id.moodFrameLayout).setVisibility(View.VISIBLE);
					imageButton.setVisibility(View.GONE);
					popupWindow.dismiss();
					browseEnable();
				}
			});
		}

		for (int i = 0; i < parent1.getChildCount(); i++) {
			final int j = i;
			parent1.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (j) {
						case 0:
							moodType = "4";
							moodTextView.setText("当TA 开心 时触发");
							break;
						case 1:
							moodType = "5";
							moodTextView.setText("当TA 思念 时触发");
							break;
						case 2:
							moodType = "6";
							moodTextView.setText("当TA 惊讶 时触发");
							break;
						case 3:
							moodType = "7";
							moodTextView.setText("当TA 愤怒 时触发");
							break;
						default:
							break;
					}
					findViewById(R.id.moodFrameLayout).setVisibility(View.VISIBLE);
					popupWindow.dismiss();
					imageButton.setVisibility(View.GONE);
					browseEnable();
				}
			});
		}

		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		// Lets touches outside the popup dismiss it. The popup is shown at the bottom, above the
		// bottom bar, in the same way as the date picker.
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, this
				.findViewById(R.id.bottomBar).getHeight());

	}

	/**
	 * Each of the five toolbar icons gets this activity as both its touch and its click listener.
	 * onTouch swaps the pressed image, and onClick opens the matching picker.
	 */
	private void initTouchChangeImage() {
		ImageView note = (ImageView) findViewById(R.id.note);
		note.setOnTouchListener(this);
		note.setOnClickListener(this);
		ImageView picture = (ImageView) findViewById(R.id.picture);
		picture.setOnTouchListener(this);
		picture.setOnClickListener(this);
		ImageView video = (ImageView) findViewById(R.id.video);
		video.setOnTouchListener(this);
		video.setOnClickListener(this);
		ImageView voice = (ImageView) findViewById(R.id.voice);
		voice.setOnTouchListener(this);
		voice.setOnClickListener(this);
		ImageView music = (ImageView) findViewById(R.id.music);
		music.setOnTouchListener(this);
		music.setOnClickListener(this);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.note) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.note_btn_press));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.note_btn));
			}
		} else if (v.getId() == R.id.picture) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_picture_press));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_picture_normal));
			}

		} else if (v.getId() == R.id.video) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_video_press));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_video_normal));
			}

		} else if (v.getId() == R.id.voice) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_voice_press));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_voice_normal));
			}
		} else if (v.getId() == R.id.music) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_music_press));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.nian_icon_music_normal));
			}
		}
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still fires.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.note:
				Intent intent = new Intent(this, DocumentSelectActivity.class);
				startActivityForResult(intent, 23);
				break;
			case R.id.picture:
				if (imageLayout.getChildCount() >= 3) {
					ToastUtil.show(this, "最多选择3张图片");
				} else {
					// The action sheet theme is set immediately before the sheet is built, so the
					// sheet is created with that style.
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet();
				}
				break;
			case R.id.voice:
				if (voiceUriMap.size() >= 1) {
					ToastUtil.show(this, "只能有1段语音");
				} else {
					setTheme(R.style.ActionSheetStyleIOS7);
					addVoice();
				}
				break;
			case R.id.video:
				if (videoLayout.getChildCount() >= 1) {
					ToastUtil.show(this, "最多选择1个视频");
				} else {
					setTheme(R.style.ActionSheetStyleIOS7);
					addVideo();
				}
				break;
			case R.id.music:
				if (musicLayout.getChildCount() >= 1) {
					ToastUtil.show(this, "只能选择1个音乐");
				} else {
					setTheme(R.style.ActionSheetStyleIOS7);
					addMusic();
				}
				break;

			case R.id.sendDateTimeButton:
				if (datetimePw == null) {
					initTimePopuWindow();
				}
				selectDateTime(v);
				break;
			case R.id.deleteDateTime:
				// Only the text is cleared. time keeps its old Date, which valid() ignores while
				// sendDateTime is empty.
				this.sendDateTime = "";
				findViewById(R.id.dateTimeFrameLayout)
						.setVisibility(View.GONE);
				this.findViewById(R.id.sendDateTimeButton).setVisibility(
						View.VISIBLE);
				((ImageButton) this.findViewById(R.id.sendDateTimeButton))
						.setImageResource(R.drawable.time_seletor);
				break;
			case R.id.moodButton:
				hiddenKeyBoard(view);
				upPopupWindow(v);
				break;
			case R.id.deleteMood:
				moodType = "";
				findViewById(R.id.moodFrameLayout).setVisibility(View.GONE);
				ImageButton imageButton = (ImageButton) findViewById(R.id.moodButton);
				imageButton.setVisibility(View.VISIBLE);
				imageButton.setImageResource(R.drawable.miyu_selector);
				break;
			case R.id.sendButton:
				// The send button does not upload directly; the upload starts only through
				// CheckPhone, after the registration check.
				sendIsRegister(v);
				break;

			case R.id.btn_title_left:
				this.finish();
				break;
			case R.id.browseImage:
				this.browse();
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the preview screen with code 10 once valid() passes. Each non-empty map is wrapped in
	 * a one-element list under its own key, and empty maps are left out, so the preview gets no
	 * key rather than an empty map. A result from the preview with isSended set clears and
	 * finishes this screen.
	 */
	private void browse() {
		EditText contactUser = (EditText) this.findViewById(R.id.contactUser);
		EditText content = (EditText) this.findViewById(R.id.content);
		// With no picked friend and no sender phone from the launch intent, the typed contact text
		// is used as the phone number.
		if (this.isSelectFriend == 0 && !getIntent().hasExtra("getSendUserTel")) {
			friendTel = contactUser.getText().toString();
		}

		if (valid()) {
			Intent intent = new Intent(TalkActivity.this,
					TalkBrowseActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("contactUser", contactUser.getText()
					.toString());
			bundle.putString("friendTel", friendTel);
			bundle.putString("content", content.getText().toString());
			bundle.putString("friendId", friendId);
			bundle.putString("signature", signature.getText().toString());
			bundle.putString("salutation", salutation.getText().toString());
			bundle.putString("moodType", moodType);
			bundle.putString("sendDateTime", sendDateTime);

			List<Map<String, String>> imageUriList = new ArrayList<Map<String, String>>();
			imageUriList.add(imageUriMap);

			List<Map<String, String>> videoUriList = new ArrayList<Map<String, String>>();
			videoUriList.add(videoUriMap);

			List<Map<String, String>> voiceUriList = new ArrayList<Map<String, String>>();
			voiceUriList.add(voiceUriMap);

			List<Map<String, String>> musicUriList = new ArrayList<Map<String, String>>();
			musicUriList.add(musicUriMap);

			List<Map<String, String>> videoImageUriList = new ArrayList<Map<String, String>>();
			videoImageUriList.add(videoImageUriMap);

			if (imageUriMap.size() > 0) {
				bundle.putSerializable("imageUri",
						(Serializable) imageUriList);
			}
			if (videoUriMap.size() > 0) {
				bundle.putSerializable("videoUri",
						(Serializable) videoUriList);
			}
			if (voiceUriMap.size() > 0) {
				bundle.putSerializable("voiceUri", (Serializable) voiceUriList
				);
			}
			if (musicUriMap.size() > 0) {
				bundle.putSerializable("musicUri", (Serializable) musicUriList
				);
			}
			if (videoImageUriMap.size() > 0) {
				bundle.putSerializable("videoImageUri",
						(Serializable) videoImageUriList);
			}

			intent.putExtras(bundle);
			startActivityForResult(intent, 10);
		}
	}

	/**
	 * The sheet index follows the order of the button titles. Index 0 opens VideoRecordActivity
	 * with code 8, index 1 picks a video through SelectFileUtil, and index 2 opens
	 * VideoSelectActivity with code 32.
	 */
	private void addVideo() {
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager())
				.setCancelButtonTitle("取   消")
				.setOtherButtonTitles("拍摄", "从手机选择", "从记|记中选择")
				.setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {

			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet,
										   int index) {
				if (index == 0) {
					Intent intent = new Intent(TalkActivity.this,
							VideoRecordActivity.class);
					startActivityForResult(intent, 8);
				} else if (index == 1) {
					SelectFileUtil.getInstance().selectVideo(TalkActivity.this);
				} else if (index == 2) {
					Intent intent = new Intent(TalkActivity.this,
							VideoSelectActivity.class);
					startActivityForResult(intent, 32);
				}
			}
		});
	}

	/**
	 * Recording runs in RecordVoicePopupWindow on this screen, not through onActivityResult; its
	 * callback stores the path and fills the voice layout directly. The second choice opens
	 * RecordSelectActivity with code 33.
	 */
	private void addVoice() {
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager())
				.setCancelButtonTitle("取   消").setOtherButtonTitles("录音", "从记|记中选择")
				.setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {

			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet,
										   int index) {
				if (index == 0) {
					RecordVoicePopupWindow recordVoicePopupWindow = new RecordVoicePopupWindow(
							TalkActivity.this);
					recordVoicePopupWindow.showAtLocation(view,
							Gravity.BOTTOM, 0, 0);
					recordVoicePopupWindow
							.setVoiceListener(new VoiceListener() {
								@Override
								public void onVoiceComplement(String _voicePath) {
									// An empty path means nothing was kept, and tag stays
									// unchanged. The entry is put before createVoiceLayout, which
									// reads tag for its delete icon, and tag is increased only
									// after that, so the icon and the entry share the same key.
									if (!CommonUtil.isEmpty(_voicePath)) {
										voiceUriMap
												.put("" + tag, _voicePath);
										createVoiceLayout(_voicePath);
										tag++;
									}
								}
							});
				} else if (index == 1) {
					Intent intent = new Intent(TalkActivity.this,
							RecordSelectActivity.class);
					startActivityForResult(intent, 33);
				}
			}
		});

	}

	private void addMusic() {
		actionSheet = ActionSheet.createBuilder(TalkActivity.this,
				getFragmentManager()).setCancelButtonTitle("取   消")
				.setOtherButtonTitles("从手机中选择", "从记|记中选择")
				.setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {

			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet,
										   int index) {
				if (index == 0) {
					Intent intent = new Intent();
					intent.setType("audio/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 7);
				} else if (index == 1) {
					Intent intent = new Intent(TalkActivity.this,
							MusicSelectActivity.class);
					startActivityForResult(intent, 34);
				}
			}
		});
	}

	/**
	 * Image source sheet: the camera through photograph() (code 1), a picture through
	 * SelectFileUtil, or ImageSelectActivity (code 31).
	 */
	public void showActionSheet() {
		actionSheet = ActionSheet.createBuilder(TalkActivity.this,
				getFragmentManager()).setCancelButtonTitle("取   消")
				.setOtherButtonTitles("拍照", "从相册选择", "从记|记中选择")
				.setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {
			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet,
										   int index) {
				if (index == 0) {
					photograph();
				} else if (index == 1) {
					SelectFileUtil.getInstance().selectPicture(TalkActivity.this);// 从文件夹，打开图片库
				} else if (index == 2) {
					Intent intent = new Intent(TalkActivity.this,
							ImageSelectActivity.class);
					startActivityForResult(intent, 31);
				}
			}
		});
	}

	/**
	 * Requires mounted external storage, because the capture goes to a file from
	 * PhotoUtil.createImageFile. When no app can handle the capture intent, nothing is started and
	 * no message is shown.
	 */
	private void photograph() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			photoUri = PhotoUtil.createImageFile();// 创建用来保存照片的文件
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {// 保证得到的intent有接收者
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, // 把拍摄的照片放到指定的路径
						photoUri);
				// 这个requestCode也是接下来会传到
				// onActivityResult(int
				// requestCode, int resultCode, Intent
				// data)里面来的哦
				startActivityForResult(takePictureIntent, 1);
			}
		} else
			Toast.makeText(TalkActivity.this, "内存卡不存在",
					Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// The photo is read from photoUri, because EXTRA_OUTPUT was given to the camera.
				// The compressed copy returned by ImageCompress.scal is what gets shown and
				// uploaded.
				File scaledFile = ImageCompress.scal(photoUri, this);
				String url = scaledFile.getAbsolutePath();
				FrameLayout frameLayout = createFrameLayout(scaledFile);
				this.imageLayout.addView(frameLayout,
						this.imageLayout.getChildCount() - 1);
				imageUriMap.put("" + (tag), url);
				++tag;
			} else if (requestCode == 2 || requestCode == 3) {
				if (data == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				} else {
					Uri uri = null;
					if (requestCode == 2) {
						uri = data.getData();
					} else {
						uri = data.getData();
					}
					String url = SelectFileUtil.getInstance().getPath(this, uri);
					uri = Uri.parse(url);// url手机中实际路径
					File scaledFile = PhotoUtil.dealAlbum(this, uri);
					url = scaledFile.getAbsolutePath();
					FrameLayout frameLayout = createFrameLayout(scaledFile);
					this.imageLayout.addView(frameLayout,
							this.imageLayout.getChildCount() - 1);
					imageUriMap.put("" + (tag), url);
					++tag;
				}
			} else if (requestCode == 5 || requestCode == 6) {
				String url = "";
				if (requestCode == 5) {
					Uri uri = data.getData();
					url = SelectFileUtil.getInstance().getPath(this, uri);
				} else if (requestCode == 6) {
					Uri uri = data.getData();
					url = SelectFileUtil.getInstance().getPath(this, uri);
				}
				File videoFile = new File(url);
				if (videoFile.exists()) {
					if (videoFile.length() > 10485760) {// 1024 * 1024 * 10 = 10M
						ToastUtil.show(TalkActivity.this,
								"视频文件不能大于10M，请重新选择");
					} else {
						// Two thumbnails are made. One, at the add_photo size, is for the row. The
						// other, 300x300 at JPEG quality 80, is written as videoThumb.jpg for
						// upload.
						Bitmap bitmap = BitmapUtils.getVideoThumbnail(url,
								this.thumbnailWidth, this.thumbnailHeight,
								MediaStore.Images.Thumbnails.MICRO_KIND);
						FrameLayout frameLayout = createVideoLayout(bitmap);
						this.videoLayout.addView(frameLayout,
								this.videoLayout.getChildCount() - 1);
						// The video takes key tag and the written thumbnail takes the next value.
						// For example, tag 3 gives video "3" and thumbnail "4", and tag ends at 5.
						videoUriMap.put("" + (tag), url);
						++tag;

						BufferedOutputStream bos = null;
						try {
							Bitmap bm = BitmapUtils.getVideoThumbnail(
									url, 300, 300,
									MediaStore.Images.Thumbnails.MICRO_KIND);
							// dir is the video path up to its last slash, so the thumbnail goes
							// into the video's own folder. FileOutputStream replaces any earlier
							// videoThumb.jpg there.
							String dir = videoFile.getPath().substring(0,
									videoFile.getPath().lastIndexOf("/"));
							File myCaptureFile = new File(dir
									+ "/videoThumb.jpg");
							bos = new BufferedOutputStream(new FileOutputStream(
									myCaptureFile));
							bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							videoImageUriMap.put("" + tag,
									myCaptureFile.getAbsolutePath());
							++tag;
							bos.flush();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (bos != null) {
								try {
									bos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					ToastUtil.show(TalkActivity.this, "请重新选择！");
				}
			} else if (requestCode == 7) {
				if (data == null) {
					Toast.makeText(this, "选择音频文件", Toast.LENGTH_LONG).show();
				} else {
					// The content Uri is resolved to a file path by SelectFileUtil and shown as a
					// music row under the current tag.
					Uri uri = data.getData();
					String Path = SelectFileUtil.getInstance().getPath(this, uri);
					View musicView = this.createMusicLayout(Path);
					this.musicLayout.addView(musicView);
					musicUriMap.put("" + (tag), Path);
					++tag;
				}
			} else if (requestCode == 8) {
				if (data == null) {
					Toast.makeText(this, "录制的视频出错", Toast.LENGTH_LONG)
							.show();
				} else {
					Bundle bundle = data.getExtras();
					// The recorded path comes in the recordVideoPath extra. A null thumbnail
					// counts as a failed recording, and then nothing is stored and tag stays
					// unchanged.
					String videoPath = bundle.getString("recordVideoPath");
					if (!CommonUtil.isEmpty(videoPath)) {
						Bitmap bitmap = BitmapUtils.getVideoThumbnail(videoPath,
								this.thumbnailWidth, this.thumbnailHeight,
								MediaStore.Images.Thumbnails.MINI_KIND);
						if (bitmap != null) {
							FrameLayout frameLayout = createVideoLayout(bitmap);
							this.videoLayout.addView(frameLayout,
									this.videoLayout.getChildCount() - 1);
							videoUriMap.put("" + (tag), videoPath);
							++tag;
						} else {
							ToastUtil.show(this, "录制失败");
						}
					}
				}
			} else if (requestCode == 9) {
				if (data == null) {
					Toast.makeText(this, "语音文件没有找到", Toast.LENGTH_LONG)
							.show();
				} else {
					Bundle bundle = data.getExtras();
					// A recordVoicePath extra is shown in the music row but stored in voiceUriMap,
					// so sendToServer packs it as a voice file.
					String recordVoicePath = bundle
							.getString("recordVoicePath");
					if (!CommonUtil.isEmpty(recordVoicePath)) {
						View musicView = this.createMusicLayout(recordVoicePath);
						this.musicLayout.addView(musicView);
						voiceUriMap.put("" + (tag), recordVoicePath);
						++tag;
					}
				}
			} else if (requestCode == 10) {
				// Result of the preview screen started by browse(). If it reports isSended, the
				// form is cleared and this screen closes.
				Boolean isSended = data.getExtras().getBoolean("isSended");
				if (isSended) {
					clearUI();
					this.finish();
				}
			} else if (requestCode == 12) {
				// Result of SelectFriendActivity. A friend is marked as selected, its id and phone
				// are stored, the typed field is hidden and a chip is shown. The display name is
				// the first non-empty of friend content, nickname, user name and phone, and the
				// salutation is that name plus a colon.
				if (data != null && data.getExtras() != null) {
					FriendVO friendVO = (FriendVO) data
							.getSerializableExtra("friendVO");
					if (friendVO != null) {
						this.isSelectFriend = 1;
						this.friendId = "" + friendVO.getFriendId();
						this.friendTel = friendVO.getUserTel();
						contactUser.setVisibility(View.GONE);
						this.ll_selectContactUser.setVisibility(View.VISIBLE);

						View addContactUserView = View.inflate(TalkActivity.this,
								R.layout.add_contact_user, null);
						TextView tv_selctContactUser = (TextView) addContactUserView
								.findViewById(R.id.tv_selctContactUser);
						ImageView iv_delUser = (ImageView) addContactUserView
								.findViewById(R.id.iv_delUser);
						ll_selectContactUser.removeAllViews();
						ll_selectContactUser.addView(addContactUserView);
						if (!CommonUtil.isEmpty(friendVO.getFriendContent())) {
							tv_selctContactUser.setText(friendVO
									.getFriendContent());
							contactUser
									.setText(friendVO.getFriendContent());
							salutation.setText(friendVO.getFriendContent()
									+ ":");
						} else if (!CommonUtil.isEmpty(friendVO
								.getUserNicename())) {
							tv_selctContactUser.setText(friendVO
									.getUserNicename());
							contactUser
									.setText(friendVO.getUserNicename());
							salutation.setText(friendVO.getUserNicename()
									+ ":");
						} else if (!CommonUtil.isEmpty(friendVO.getUserName())) {
							tv_selctContactUser.setText(friendVO.getUserName());
							contactUser.setText(friendVO.getUserName());
							salutation.setText(friendVO.getUserName() + ":");
						} else {
							tv_selctContactUser
									.setText(friendVO.getUserTel());
							contactUser.setText(friendVO.getUserTel());
							salutation.setText(friendVO.getUserTel()
									+ ":");
						}
						// Removing the chip resets isSelectFriend and shows an empty typed field.
						// The emptied text then makes the contact field's watcher reset friendId.
						iv_delUser.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								isSelectFriend = 0;
								contactUser.setText("");
								contactUser.setVisibility(View.VISIBLE);
								ll_selectContactUser.setVisibility(View.GONE);
								browseEnable();
							}
						});

						browseEnable();
					}
				}
			} else if (requestCode == 23) {
				if (data != null && data.getExtras() != null) {
					DocumentVO documentVO = (DocumentVO) data
							.getSerializableExtra("documentVO");
					if (documentVO != null) {
						EditText content = (EditText) this
								.findViewById(R.id.content);
						content.getText().append(documentVO.getDocDesc());
					}
				}
			} else if (requestCode == 24) {
				if (data != null && data.getExtras() != null) {
					FriendVO friendVO = (FriendVO) data
							.getSerializableExtra("friendVO");
					if (friendVO != null) {
						// Result of Activity_talk. The number in friendContent loses its hyphens,
						// then its spaces, then a leading +86, so "+86 123-4567" becomes
						// "1234567"; the result becomes friendTel.
						friendVO.setFriendContent(friendVO.getFriendContent()
								.replaceAll("-", ""));
						friendVO.setFriendContent(friendVO.getFriendContent()
								.replaceAll(" ", ""));
						if (friendVO.getFriendContent().startsWith("+86")) {
							friendVO.setFriendContent(friendVO
									.getFriendContent().substring(3));
						}
						friendVO.setFriendContent(friendVO
								.getFriendContent().replaceAll("-", "")
								.replaceAll("/+86", ""));

						this.isSelectFriend = 1;
						this.friendId = "" + friendVO.getfId();
						// The typed field and the chip show the user name when there is one, and
						// the cleaned number otherwise. The salutation is the same text plus a
						// colon.
						if (!CommonUtil.isEmpty(friendVO.getUserName())) {
							this.contactUser.setText(friendVO.getUserName());
						} else {
							this.contactUser
									.setText(friendVO.getFriendContent());
						}
						this.friendTel = friendVO.getFriendContent();
						contactUser.setVisibility(View.GONE);
						this.ll_selectContactUser.setVisibility(View.VISIBLE);

						View addContactUserView = View.inflate(TalkActivity.this,
								R.layout.add_contact_user, null);
						TextView tv_selctContactUser = (TextView) addContactUserView
								.findViewById(R.id.tv_selctContactUser);
						ImageView iv_delUser = (ImageView) addContactUserView
								.findViewById(R.id.iv_delUser);
						if (!CommonUtil.isEmpty(friendVO.getUserName())) {
							tv_selctContactUser.setText(friendVO.getUserName());
							salutation.setText(friendVO.getUserName()
									+ ":");
						} else {
							tv_selctContactUser.setText(friendTel);
							salutation.setText(friendTel + ":");
						}
						ll_selectContactUser.removeAllViews();
						ll_selectContactUser.addView(addContactUserView);
						iv_delUser.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								isSelectFriend = 0;
								contactUser.setText("");
								contactUser.setVisibility(View.VISIBLE);
								ll_selectContactUser.setVisibility(View.GONE);
								browseEnable();
							}
						});

						browseEnable();
					}
				}
			} else if (requestCode == 31) {
				if (data != null && data.getExtras() != null) {
					ImageVO imageVO = (ImageVO) data
							.getSerializableExtra("imageVO");
					if (imageVO != null) {
						if (CommonUtil.isEmpty((contentEditText.getText()
								.toString()))) {
							contentEditText
									.setText(imageVO.getImageDesc());
						}
						// imagePath holds several paths joined by &. Empty pieces are skipped, so
						// "a.jpg&&b.jpg" gives two rows. The item's description fills the content
						// field only while that field is empty.
						String[] images = imageVO.getImagePath().split("&");
						for (int i = 0; i < images.length; i++) {
							if (!CommonUtil.isEmpty(images[i])) {
								File file = new File(images[i]);
								FrameLayout frameLayout = createFrameLayout(new File(
										images[i]));
								this.imageLayout.addView(frameLayout,
										this.imageLayout.getChildCount() - 1);
								String url = file.getAbsolutePath();
								imageUriMap.put("" + (tag), url);
								++tag;
							}
						}
					}
				}
			} else if (requestCode == 32) {
				if (data != null && data.getExtras() != null) {
					VideoVO videoVO = (VideoVO) data
							.getSerializableExtra("videoVO");
					// As with code 31, the description fills the content only while it is empty.
					// No thumbnail file is written in this branch, so videoImageUriMap gets no
					// entry for this video.
					if (CommonUtil.isEmpty((contentEditText.getText()
							.toString()))) {
						contentEditText.setText(videoVO.getVideoDesc());
					}
					String video = videoVO.getVideoPath();
					if (!CommonUtil.isEmpty(video)) {
						Bitmap bitmap = BitmapUtils.getVideoThumbnail(video,
								this.thumbnailWidth, this.thumbnailHeight,
								MediaStore.Images.Thumbnails.MICRO_KIND);
						FrameLayout frameLayout = createVideoLayout(bitmap);
						this.videoLayout.addView(frameLayout,
								this.videoLayout.getChildCount() - 1);
						videoUriMap.put("" + (tag), video);
						++tag;
					}
				}
			} else if (requestCode == 33) {
				if (data == null) {
					Toast.makeText(this, "语音文件没有找到", Toast.LENGTH_LONG)
							.show();
				} else {
					// The voice path goes into the fixed voice layout and into voiceUriMap under
					// the current tag. createVoiceLayout reads tag before it is increased.
					VoiceVO voiceVO = (VoiceVO) data
							.getSerializableExtra("voiceVO");
					if (CommonUtil.isEmpty((contentEditText.getText()
							.toString()))) {
						contentEditText.setText(voiceVO.getVoiceDesc());
					}
					String voice = voiceVO.getVoicePath();
					if (!CommonUtil.isEmpty(voice)) {
						this.createVoiceLayout(voice);
						voiceUriMap.put("" + (tag), voice);
						++tag;
					}
				}
			} else if (requestCode == 34) {
				if (data == null) {
					Toast.makeText(this, "音乐文件没有找到", Toast.LENGTH_LONG)
							.show();
				} else {
					// The music path becomes a music row under the current tag, and the
					// description fills the content only while it is empty.
					MusicVO musicVO = (MusicVO) data
							.getSerializableExtra("musicVO");
					if (CommonUtil.isEmpty((contentEditText.getText()
							.toString()))) {
						contentEditText.setText(musicVO.getMusicDesc());
					}
					String music = musicVO.getMusicPath();
					if (!CommonUtil.isEmpty(music)) {
						View musicView = this.createMusicLayout(music);
						this.musicLayout.addView(musicView);
						musicUriMap.put("" + (tag), music);
						++tag;
					}
				}
			}
		}
	}

	/**
	 * Builds one music row: an inflated item showing title and artist, a delete icon tagged with
	 * the current tag, and play and stop buttons that drive the shared myPlayer. The caller stores
	 * the path under the same tag afterwards.
	 */
	private View createMusicLayout(final String musicPath) {
		if (myPlayer == null)
			myPlayer = new MediaPlayer();

		FrameLayout frameLayout = new FrameLayout(this);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		fl.gravity = Gravity.BOTTOM;
		fl.rightMargin = 10;
		frameLayout.setLayoutParams(fl);

		View views = LayoutInflater.from(this).inflate(
				R.layout.list_show_filerecorder, null);

		ImageView delImageView = TalkUtil.CreateDelImageView(TalkActivity.this);
		delImageView.setTag(Integer.valueOf(tag));
		delImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);
				// The loop breaks right after the removal, so the iterator is never advanced after
				// the map has changed. Calling next() again would throw
				// ConcurrentModificationException.
				Iterator<String> it = musicUriMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.equals(v.getTag().toString())) {
						musicUriMap.remove(key);
						break;
					}
				}
			}
		});
		frameLayout.addView(views);
		frameLayout.addView(delImageView);

		TextView artist = (TextView) views.findViewById(R.id.artist);
		TextView title = (TextView) views.findViewById(R.id.title);
		final ImageButton plays = (ImageButton) views
				.findViewById(R.id.bt_list_play);
		final ImageButton stop = (ImageButton) views
				.findViewById(R.id.bt_list_stop);
		// The type is the text from the last dot on. ".amr" is shown as a recording with its file
		// name; other files show artist and title from MusicUtil. A path with no dot makes
		// lastIndexOf return -1, and substring then throws.
		String fileType = musicPath.substring(musicPath.lastIndexOf("."),
				musicPath.length());
		if (".amr".equals(fileType)) {
			artist.setText("录音");
			title.setText(CommonUtil.getFileNameByPath(musicPath));
		} else {
			Map<String, String> map = MusicUtil.GetMusicInfo(
					TalkActivity.this, musicPath);
			artist.setText(map.get("artist"));
			title.setText(map.get("title"));
		}

		plays.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The player is reset and loaded with this row's path on every tap, so one
					// row's play replaces whatever another row was playing. prepare() runs
					// synchronously on the UI thread.
					myPlayer.reset();
					// 为播放器设置数据文件
					myPlayer.setDataSource(musicPath);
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

		stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (myPlayer.isPlaying()) {
					myPlayer.stop();
				}
				plays.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
			}
		});

		// MediaPlayer keeps a single completion listener, so the buttons reset when playback ends
		// are those of the row built most recently.
		myPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				plays.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
			}
		});
		return frameLayout;
	}

	/**
	 * Builds one image tile from a file: it decodes the file, shows it at the add_photo size
	 * inside a frame 30 larger on each dimension, and adds a delete icon tagged with the current
	 * tag. Building a tile also makes imageDotLayout visible.
	 */
	private FrameLayout createFrameLayout(File scaledFile) {
		final View imageDotLayout = this.findViewById(R.id.imageDotLayout);
		imageDotLayout.setVisibility(View.VISIBLE);
		Bitmap scaledBitmap = BitmapFactory.decodeFile(scaledFile
				.getAbsolutePath());
		final ImageView delImg = TalkUtil.CreateDelImageView(TalkActivity.this);
		delImg.setTag(Integer.valueOf(tag));
		FrameLayout frameLayout = TalkUtil.CreateThumbnailFrameLayout(
				this, thumbnailWidth + 30, thumbnailHeight + 30);
		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this,
				scaledBitmap, thumbnailWidth, thumbnailHeight);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(delImg);
		delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);

				Iterator<String> it = imageUriMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.equals(v.getTag().toString())) {
						imageUriMap.remove(key);
						break;
					}
				}
				imageDotLayout.setVisibility(View.GONE);
			}
		});
		return frameLayout;
	}

	private FrameLayout createVideoLayout(Bitmap bitmap) {
		final View videoDotLayout = this.findViewById(R.id.videoDotLayout);
		videoDotLayout.setVisibility(View.VISIBLE);
		final ImageView delImg = TalkUtil.CreateDelImageView(TalkActivity.this);
		delImg.setTag(Integer.valueOf(tag));
		FrameLayout frameLayout = TalkUtil.CreateThumbnailFrameLayout(
				this, thumbnailWidth + 30, thumbnailHeight + 30);
		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this, bitmap,
				thumbnailWidth, thumbnailHeight);
		ImageView playImg = TalkUtil.CreatePlayImageView(TalkActivity.this);
		playImg.setTag("play," + tag);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(delImg);
		frameLayout.addView(playImg);
		delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);

				Iterator<String> it = videoUriMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.equals(v.getTag().toString())) {
						videoUriMap.remove(key);
						break;
					}
				}
				// Deleting the video clears every thumbnail entry too, so sendToServer no longer
				// packs a thumbnail file for it.
				videoImageUriMap.clear();
				videoDotLayout.setVisibility(View.GONE);
			}
		});
		playImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String videoTag = ((String) v.getTag()).split(",")[1];
				Iterator<String> it = videoUriMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.equals(videoTag)) {
						String videoPath = videoUriMap.get(videoTag);
						Uri uri = Uri.fromFile(new File(videoPath));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "video/*");
						startActivity(intent);
					}
				}
			}
		});
		return frameLayout;
	}

	/**
	 * Fills the fixed voice layout instead of creating a row. It makes the layout visible, loads
	 * the path into a new Player tied to the seek bar, shows the length from MusicUtil, and wires
	 * the play and delete icons.
	 */
	private void createVoiceLayout(String musicPath) {
		this.voiceLayout.setVisibility(View.VISIBLE);

		final View voiceDotLayout = this.findViewById(R.id.voiceDotLayout);
		voiceDotLayout.setVisibility(View.VISIBLE);

		musicProgress = (SeekBar) this.voiceLayout
				.findViewById(R.id.music_progress);
		player = new Player(musicProgress);
		player.playUrl(musicPath);
		musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

		TextView voiceLength = (TextView) this.voiceLayout
				.findViewById(R.id.voiceLength);
		voiceLength.setText(MusicUtil.GetMusicTime(player.mediaPlayer));

		ImageView playBtn = (ImageView) this.voiceLayout
				.findViewById(R.id.online_play);
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						player.mediaPlayer.start();
					}
				}).start();
			}
		});

		ImageView delImg = (ImageView) this.voiceLayout
				.findViewById(R.id.iv_delete);
		delImg.setTag(Integer.valueOf(tag));
		delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete stops and drops the player, hides the layout, and removes the map entry
				// whose key equals the delete icon's tag.
				if (player != null) {
					player.stop();
					player = null;
				}

				voiceLayout.setVisibility(View.GONE);

				Iterator<String> it = voiceUriMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.equals(v.getTag().toString())) {
						voiceUriMap.remove(key);
						break;
					}
				}
				voiceDotLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Converts the bar position to a media time in milliseconds while the bar is dragged, and
	 * seeks only when the drag ends. The product is computed as a long because it can exceed int:
	 * with max 1000 and a 3,600,000 ms track, position 1000 gives 3,600,000,000 before the
	 * division and 3,600,000 after.
	 */
	class SeekBarChangeEvent implements OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			this.progress = (int) ((long) progress
					* player.mediaPlayer.getDuration()
					/ seekBar.getMax());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
			player.mediaPlayer.seekTo(progress);
		}
	}

	/**
	 * Checks in this order and shows a toast only for the first failure: a contact (typed text or
	 * friendTel), then a send time or a mood other than "0", then non-empty content, and finally,
	 * when a time is set, that it falls in a later minute than now. A mood without a time skips
	 * the time check.
	 */
	private boolean valid() {
		boolean isValid = false;
		EditText contactUser = (EditText) this.findViewById(R.id.contactUser);
		if (CommonUtil.isEmpty(contactUser.getText().toString()) && CommonUtil
				.isEmpty(this.friendTel)) {
			ToastUtil.show(TalkActivity.this, "请添加联系人");
		} else if (CommonUtil.isEmpty(this.sendDateTime) && (CommonUtil
				.isEmpty(this.moodType) || "0".equals(this.moodType))) {
			ToastUtil.show(TalkActivity.this, "请设置发送时间或心情条件");
		} else if (CommonUtil.isEmpty(contentEditText.getText().toString())) {
			ToastUtil.show(TalkActivity.this, "请编辑描述文字");
		} else if (!CommonUtil.isEmpty(this.sendDateTime)) {
			// Both values are cut to whole minutes, so a time within the current minute fails. A
			// pick of 10:30 made at 10:30:45 gives t equal to t1 and is rejected.
			long t = (time.getTime() / (1000 * 60));
			long t1 = (new Date().getTime()) / (1000 * 60);
			if (t > t1) {
				isValid = true;
			} else {
				ToastUtil.show(TalkActivity.this, "请选择大于当前的时间");
			}
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Called after registration is confirmed or an SMS invite was sent. It runs valid() again,
	 * fills friendTel from the typed text when needed, and uploads.
	 */
	private void send() {
		if (valid()) {
			EditText contactUser = (EditText) this
					.findViewById(R.id.contactUser);
			if (this.isSelectFriend == 0 && !getIntent().hasExtra("getSendUserTel")) {
				this.friendTel = contactUser.getText().toString();
			}

			sendToServer();
		}
	}

	public void selectContact(View v) {
		showPopupWindow(v);
	}

	/**
	 * Contact source dialog. The mail-list button opens Activity_talk with code 24, the friend
	 * button opens SelectFriendActivity with code 12, and each button dismisses the dialog after
	 * starting its screen.
	 */
	private void showPopupWindow(View view) {
		// 获取LayoutInflater实例
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		dialog = new CustomDialog(this, R.style.Dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		View layout = inflater.inflate(R.layout.talk_datail_popup, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Moves the dialog window by -100 on the y axis from where its gravity places it.
		lp.y = -100;
		dialogWindow.setAttributes(lp);
		dialog.show();

		layout.findViewById(R.id.btn_mailList).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TalkActivity.this,
								Activity_talk.class);
						startActivityForResult(intent, 24);
						dialog.dismiss();
					}
				});
		layout.findViewById(R.id.btn_selfFriend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TalkActivity.this,
								SelectFriendActivity.class);
						startActivityForResult(intent, 12);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Resets the contact chip, the typed contact and the content, removes the image, video and
	 * music rows, and hides the voice layout. The uri maps, tag, mood and time are left unchanged;
	 * in the code-10 branch, finish() follows right after.
	 */
	public void clearUI() {
		LinearLayout ll_selectContactUser = (LinearLayout) this
				.findViewById(R.id.ll_selectContactUser);
		ll_selectContactUser.removeAllViews();
		ll_selectContactUser.setVisibility(View.GONE);
		EditText contactUser = (EditText) this.findViewById(R.id.contactUser);
		contactUser.setVisibility(View.VISIBLE);
		contactUser.setText("");
		EditText content = (EditText) this.findViewById(R.id.content);
		content.setText("");

		LinearLayout imageLayout = (LinearLayout) this
				.findViewById(R.id.imageLayout);
		imageLayout.removeAllViews();
		LinearLayout videoLayout = (LinearLayout) this
				.findViewById(R.id.videoLayout);
		videoLayout.removeAllViews();

		FrameLayout voiceLayout = (FrameLayout) this
				.findViewById(R.id.voiceLayout);
		voiceLayout.setVisibility(View.GONE);
		LinearLayout musicLayout = (LinearLayout) this
				.findViewById(R.id.musicLayout);
		musicLayout.removeAllViews();
	}

	/**
	 * Handles the answer to the registration check. It holds the activity through a WeakReference
	 * and returns early once the activity is gone. what -1 means the request failed; what 1
	 * carries a response string, where "0" leads to the SMS invite, "1" calls send(), and anything
	 * else shows an error. Every failure path turns the send button back on.
	 */
	static class CheckPhone extends Handler {
		WeakReference<TalkActivity> mActivity;

		CheckPhone(TalkActivity activity) {
			mActivity = new WeakReference<TalkActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final TalkActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();

			Toast toast;
			switch (msg.what) {
				case -1:
					toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
					toast.show();
					theActivity.sendButton.setEnabled(true);
					theActivity.sendButton.setBackgroundResource(R.drawable.btn_send);
					break;
				case 1:
					if ("0".equals(msg.getData().get("response"))) {// 返回不存在的情况
						CustomDialog.Builder builder = new CustomDialog.Builder(
								theActivity);
						builder.setTitle("邀请对方使用念念");
						View dialog_send_message = LayoutInflater.from(
								theActivity).inflate(
								R.layout.dialog_send_message, null);
						builder.setContentView(dialog_send_message);
						final EditText message = (EditText) dialog_send_message
								.findViewById(R.id.message);
						// The invite buttons are attached only when the inflated message field
						// already holds text. With an empty field, the user gets a toast and no
						// dialog is shown.
						if (!CommonUtil.isEmpty(message.getText()
								.toString())) {
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Kept so that the SMS sent receiver can close the
											// invite dialog once the send result arrives.
											theActivity.dialogInterface = dialog;
											theActivity
													.sendSMS(
															theActivity.friendTel,
															message.getText()
																	.toString());
										}

									});
							builder.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											theActivity.sendButton
													.setEnabled(true);
											theActivity.sendButton
													.setBackgroundResource(R.drawable.btn_send);
										}
									});

							builder.create().show();
							theActivity.hiddenRotateLoadingDataLayout();
							super.handleMessage(msg);
						} else {
							ToastUtil.show(theActivity, "请输入信息内容");
						}
					} else if ("1".equals(msg.getData().get("response"))) {// 返回存在的情况
						theActivity.send();
					} else {
						toast = Toast.makeText(theActivity, "出现异常", Toast.LENGTH_SHORT);
						toast.show();
						theActivity.sendButton.setEnabled(true);
						theActivity.sendButton.setBackgroundResource(R.drawable.btn_send);
					}
					break;
			}
		}
	}

	/**
	 * Validates and fills friendTel in the same way as send(), then asks the server whether
	 * friendTel is registered; the answer arrives in CheckPhone. Both query values go through
	 * Uri.encode, so characters such as + or spaces in a number are sent escaped.
	 */
	public void sendIsRegister(View sendIsRegister) {
		if (valid()) {
			EditText contactUser = (EditText) this
					.findViewById(R.id.contactUser);
			if (this.isSelectFriend == 0 && !getIntent().hasExtra("getSendUserTel")) {
				this.friendTel = contactUser.getText().toString();
			}

			// 判断是否为注册用户：未注册则先发短信邀请该用户再提交服务器，已注册则直接提交服务器
			RequestUtil requestUtil = new RequestUtil();

			CheckPhone checkPhone = new CheckPhone(TalkActivity.this);
			String url = "https://app.talkservice.example/userExists?userTel="
					+ Uri.encode(friendTel) + "&userId=" + Uri.encode(friendId);
			requestUtil.request(url, Request.Method.GET, null, null, checkPhone,
					TalkActivity.this);
			// The button stays disabled after this. A failed check, the invite dialog's negative
			// button or a failed upload turns it back on.
			sendIsRegister.setEnabled(false);
			this.sendButton
					.setBackgroundResource(R.drawable.btn_send_normal_icon);
		}
	}

	/**
	 * Collects the text fields into params and every stored file into a FormFile array, then posts
	 * them on a worker thread. Files are placed in the order images, video, voice, music, video
	 * thumbnail. Each name is the kind, then the index in the array, then FileUtil's type; with
	 * two images, for example, the video is named "video2" followed by its type.
	 */
	public void sendToServer() {
		EditText content = (EditText) this.findViewById(R.id.content);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("userId", "" + UserUtil.getUser(this).getUsers().getUserId());
		params.put("phone", this.friendTel);
		params.put("sendDateTime", this.sendDateTime);
		params.put("content", content.getText().toString().trim());
		params.put("mood", this.moodType);
		params.put("friendId", this.friendId);
		params.put("salutation", this.salutation.getText().toString());
		params.put("signature", this.signature.getText().toString());

		long FileSize = 0;

		// The array gets one slot per image, voice and music entry, plus two slots when any video
		// is present: one for the single video entry packed and one for a thumbnail.
		int arrLength = 0;
		if (imageUriMap != null && imageUriMap.size() > 0) {
			arrLength += imageUriMap.size();
		}
		if (videoUriMap != null && videoUriMap.size() > 0) {
			arrLength += 2;
		}
		if (voiceUriMap != null && voiceUriMap.size() > 0) {
			arrLength += voiceUriMap.size();
		}
		if (musicUriMap != null && musicUriMap.size() > 0) {
			arrLength += musicUriMap.size();
		}

		final FormFile[] files = new FormFile[arrLength];
		int indexOrder = 0;

		if (imageUriMap != null) {
			String fileName = "image";
			for (String key : imageUriMap.keySet()) {
				File file = new File(imageUriMap.get(key));
				String fileType = FileUtil
						.getFileType(imageUriMap.get(key));
				String name = fileName
						+ indexOrder
						+ fileType;
				FormFile formFile = new FormFile(name, file,
						"image", "application/octet-stream");
				files[indexOrder] = formFile;// 图片
				indexOrder++;
				FileSize += file.length();
			}
		}

		if (videoUriMap != null) {
			String fileName = "video";
			for (String key : videoUriMap.keySet()) {
				File file = new File(videoUriMap.get(key));
				String fileType = FileUtil
						.getFileType(videoUriMap.get(key));
				String name = fileName
						+ indexOrder
						+ fileType;
				FormFile formFile = new FormFile(name, file,
						"video", "application/octet-stream");
				files[indexOrder] = formFile;// 视频
				indexOrder++;
				FileSize += file.length();
				// The break packs only the first video entry, even if videoUriMap held more.
				break;
			}
		}

		if (voiceUriMap != null) {
			String fileName = "voice";
			for (String key : voiceUriMap.keySet()) {
				File file = new File(voiceUriMap.get(key));
				String fileType = FileUtil
						.getFileType(voiceUriMap.get(key));
				String name = fileName
						+ indexOrder
						+ fileType;
				FormFile formFile = new FormFile(name, file,
						"voice", "application/octet-stream");
				files[indexOrder] = formFile;// 语音
				indexOrder++;
				FileSize += file.length();
			}
		}

		if (musicUriMap != null) {
			String fileName = "music";
			for (String key : musicUriMap.keySet()) {
				File file = new File(musicUriMap.get(key));
				String fileType = FileUtil
						.getFileType(musicUriMap.get(key));
				String name = fileName
						+ indexOrder
						+ fileType;
				FormFile formFile = new FormFile(name, file,
						"music", "application/octet-stream");
				files[indexOrder] = formFile;// 音乐
				indexOrder++;
				// Music metadata goes into params under fixed keys, so with several music entries
				// the last one's values would remain. onClick allows only one music row.
				Map<String, String> musicInfo = MusicUtil.GetMusicInfo(
						TalkActivity.this, musicUriMap.get(key));
				params.put("musicArtist", musicInfo.get("artist"));
				params.put("musicTitle", musicInfo.get("title"));
				params.put("musicDuration", musicInfo.get("duration"));
				FileSize += file.length();
			}
		}

		if (videoImageUriMap != null) {
			String fileName = "videoThumb.jpg";
			for (String key : videoImageUriMap.keySet()) {
				File file = new File(videoImageUriMap.get(key));
				FormFile formFile = new FormFile(fileName, file,
						"videoThumb", "application/octet-stream");
				files[indexOrder] = formFile;// 视频封面
				indexOrder++;
				FileSize += file.length();
			}
		}

		showLoadingDialog("正在发送，请稍后...");
		// A refused or failed upload says so and lets the user send again.
		final Runnable failed = () -> {
			ToastUtil.show(getApplicationContext(),
					"提交失败，请与管理员联系");
			TalkActivity.this.sendButton.setEnabled(true);
			TalkActivity.this.sendButton
					.setBackgroundResource(R.drawable.btn_send);
			TalkActivity.this.dismissLoadingDialog();
		};
		// 上传文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String SERVER_URL = "https://app.talkservice.example//TalkServlet";// 请求URL
					boolean result = HttpRequester.post(SERVER_URL, params, files);// 提交
					dismissLoadingDialog();
					if (result) {
						// The toast and the screen's views are handled on the UI thread.
						runOnUiThread(() -> {
						ToastUtil.show(getApplicationContext(), "发送成功");
						TalkActivity.this.dismissLoadingDialog();
						CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST,
								TalkActivity.this);

						Intent intent = new Intent();
						intent.putExtra("isSended", true);
						// Returns isSended to the caller; this is the same extra that this screen
						// reads from the preview's code-10 result.
						TalkActivity.this.setResult(RESULT_OK, intent);
						TalkActivity.this.finish();
						});
					} else {
						runOnUiThread(failed);
					}
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(failed);
				}
			}
		}).start();
	}

	// 发送短信
	DialogInterface dialogInterface;

	/**
	 * Sends the invite text and calls send() once the platform reports the SMS as sent. One
	 * receiver is registered for the sent broadcast and one for the delivered broadcast, and each
	 * unregisters itself on its first broadcast. When the sent result arrives, the loading dialog
	 * and the invite dialog close, and any failure code only shows a toast.
	 */
	public void sendSMS(String phoneNumber, String message) {
		// ---sends an SMS message to another device---
		showLoadingDialog("正在发送短信...");
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		PendingIntent sendIntent = PendingIntent.getBroadcast(this, 0,
				sentIntent, 0);
		// 注册发送短信广播接收器
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent _intent) {
				// One result is enough: a long text sends several parts with this same intent.
				unregisterReceiver(this);
				TalkActivity.this.dismissLoadingDialog();
				if (dialogInterface != null) {
					dialogInterface.dismiss();
				}

				// getResultCode() holds the result the platform set on the sent broadcast. Only
				// RESULT_OK goes on to send(), so after a failure nothing is uploaded.
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						Toast.makeText(TalkActivity.this, "短信发送成功",
								Toast.LENGTH_SHORT).show();
						send();
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Toast.makeText(TalkActivity.this, "发送失败",
								Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Toast.makeText(TalkActivity.this, "发送失败，无服务",
								Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Toast.makeText(TalkActivity.this, "发送失败，PDU失败",
								Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Toast.makeText(TalkActivity.this, "发送失败，无线连接关闭",
								Toast.LENGTH_SHORT).show();

						break;
				}
			}
		}, new IntentFilter(SENT_SMS_ACTION));

		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		PendingIntent backIntent = PendingIntent.getBroadcast(this, 0,
				deliverIntent, 0);
		// 注册短信送达广播接收器
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent _intent) {
				unregisterReceiver(this);
				Toast.makeText(TalkActivity.this, "收信人已经成功接收",
						Toast.LENGTH_SHORT).show();
			}
		}, new IntentFilter(DELIVERED_SMS_ACTION));

		// ---Get the default instance of the SmsManager---
		SmsManager smsManager = SmsManager.getDefault();
		List<String> divideContents = smsManager.divideMessage(message);
		// Long text is split into parts, and each part is sent with the same intents; the
		// receivers act on the first report only.
		for (String text : divideContents) {
			smsManager.sendTextMessage(phoneNumber, null, text, sendIntent,
					backIntent);
		}
	}

	/**
	 * Makes the preview icon clickable only when there is a contact (friendTel or typed text),
	 * non-empty content, and a time or a mood other than "0". These are valid()'s rules without
	 * the future-time test, and the pressed image is set only when the icon becomes clickable.
	 */
	public void browseEnable() {
		ImageView browseImage = (ImageView) this
				.findViewById(R.id.browseImage);
		if (CommonUtil.isEmpty(this.friendTel) && CommonUtil.isEmpty(contactUser.getText().toString())) {
			browseImage.setClickable(false);
		} else {
			EditText content = (EditText) this.findViewById(R.id.content);

			if (CommonUtil.isEmpty(content.getText().toString())) {
				browseImage.setClickable(false);
			} else {
				if (CommonUtil.isEmpty(this.sendDateTime) && (CommonUtil.isEmpty(this.moodType) || "0"
						.equals(this.moodType))) {
					browseImage.setClickable(false);
				} else {
					browseImage.setClickable(true);
					browseImage.setImageResource(R.drawable.yulang_press_icon);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (myPlayer != null && myPlayer.isPlaying()) {
			myPlayer.stop();
			myPlayer.release();
		}
		if (myPlayer != null) {
			myPlayer.release();
		}

		if (player != null) {
			player.stop();
			player = null;
		}

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		// Closes any loading dialog still showing when the screen comes back to the front.
		super.onResume();
		this.dismissLoadingDialog();
	}
}
