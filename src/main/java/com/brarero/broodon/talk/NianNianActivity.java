/*
 * Lets the user compose a letter with a salutation, body and signature, attach images, a video, a
 * voice clip or music, and optionally pick a delivery time or a mood trigger, then uploads it.
 * Each attachment's path goes into one of the five URI maps under a key from the shared tag
 * counter, and its thumbnail or player row goes into the matching layout; delete icons carry the
 * same key so the row and the entry are removed together. Sending runs checkPreview, asks the
 * server whether the recipient phone is registered, may offer an SMS invite, and then sendToServer
 * posts form fields and files on a worker thread. Preview hands the same state to
 * TalkBrowseActivity and closes this screen if that screen reports the letter as sent.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.controller.ActionSheet;
import com.brarero.broodon.controller.ActionSheet.ActionSheetListener;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.controller.image.ImageCompress;
import com.brarero.broodon.controller.image.PhotoUtil;
import com.brarero.broodon.day.DateTimePopupWindow;
import com.brarero.broodon.day.DateTimePopupWindow.OnDateTimeSelectListener;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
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
import com.brarero.broodon.util.Tools;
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
 * Clicks on the header, toolbar and removable time and mood rows all arrive in onClick keyed by
 * view id, and every picker or recorder answers through onActivityResult keyed by request code, so
 * a new attachment source needs a branch in both places.
 */
public class NianNianActivity extends BaseActivity implements OnClickListener {
	private LinearLayout back;
	private RelativeLayout preview;
	private RelativeLayout multimedia;
	private ImageView deleteDateTime;
	private View view;
	private EditText salutation;	//称呼
	private EditText signature;		//署名
	private EditText content;		//内容
	private Button sendButton;
	private ImageView sinian;
	private ImageButton mood;
	private ImageButton note;
	private ImageButton picture;
	private ImageButton music;
	private ImageButton timeBtn;
	private ImageButton voice;		
	private ImageButton video;
	private ImageView deleteMood;
	private ImageView kaixin;
	private ImageView kongju;
	private ImageView beishang;	
	private ImageView youchou;
	private ImageView jingya;
	private ImageView fennu;
	private PopupWindow popupWindow;
	private TextView dateTimeTextView;
	private TextView moodTextView;
	private RelativeLayout dateTimeFrameLayout;
	private RelativeLayout moodFrameLayout;
	private RelativeLayout sendDateTimeButton;
	private RelativeLayout moodButton;
	private FrameLayout voiceLayout;	//录音视图
	/**
	 * Created on the first press of the time button and reused afterwards, so the listener is
	 * attached once.
	 */
	DateTimePopupWindow datetimePw;
	private ActionSheet actionSheet;
	private LinearLayout imageLayout;
	private LinearLayout videoLayout;
	private LinearLayout musicLayout;
	/**
	 * One MediaPlayer shared by every music row built in createMusicLayout; each play press resets
	 * it onto that row's path, and onDestroy releases it.
	 */
	private MediaPlayer myPlayer = null;
	private SeekBar musicProgress = null;
	/**
	 * Backs the single voice row; a new Player replaces it each time createVoiceLayout fills the
	 * row, and it is stopped and set to null when that row is deleted or the activity is
	 * destroyed.
	 */
	private Player player;
	/**
	 * Output location handed to the camera in photograph and read back under request code 1, so it
	 * has to keep its value until the camera returns.
	 */
	Uri photoUri;
	/**
	 * Shared key counter for all five URI maps. Each new item is stored under the current value as
	 * a string and the counter then advances, so keys never repeat within one screen, even across
	 * different maps. Thumbnail and delete views copy the same number into their view tag before
	 * the increment.
	 */
	int tag = 0;
	/**
	 * Date chosen in the time popup; checkPreview compares it with the clock only while
	 * sendDateTime is non-empty, so a stale value here does nothing once the time row is cleared.
	 */
	private Date time = new Date();
	String friendId = "";
	/**
	 * Formatted delivery time shown in the time row; an empty string means no time was chosen.
	 */
	String sendDateTime="";
	/**
	 * Mood code from "1" to "7" set by the mood popup; an empty string means no mood trigger.
	 */
	String moodType = "";
	/**
	 * senduser, recevieUser and contentStr hold the trimmed signature, salutation and body;
	 * setStrings refreshes them on every checkPreview call, so they are only current right after a
	 * check.
	 */
	String senduser = "";
	String recevieUser = "";
	String contentStr = "";
	/**
	 * Recipient phone used by the registration check, the SMS invite and the upload; initData
	 * fills it from a different source for each state value.
	 */
	String friendTel = "";
	/**
	 * Stays true until the body field first gains focus, so the indent is inserted only once per
	 * screen.
	 */
	boolean isFirst = true;
	/**
	 * Intrinsic size of the add_photo drawable, read in onCreate and used for every image and
	 * video thumbnail.
	 */
	int thumbnailWidth;
	int thumbnailHeight;
	/**
	 * Invite dialog remembered by its positive button so the SMS sent-receiver can close it once a
	 * send report arrives.
	 */
	private DialogInterface dialogInterface;
	
	/**
	 * Path maps keyed by tag text. videoImageUriMap holds the thumbnail file written for videos
	 * picked under request codes 5 and 6, stored under the key after the video's own key.
	 */
	Map<String, String> imageUriMap = new HashMap<String, String>();
	Map<String, String> videoUriMap = new HashMap<String, String>();
	Map<String, String> videoImageUriMap = new HashMap<String, String>();
	Map<String, String> musicUriMap = new HashMap<String, String>();
	Map<String, String> voiceUriMap = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.activity_niannian, null);
		setContentView(view);
		
		// The drawable is read only for its intrinsic width and height, which become the thumbnail
		// size passed to TalkUtil for every image and video tile.
		Drawable d = getResources().getDrawable(R.drawable.add_photo);
		thumbnailWidth = d.getIntrinsicWidth();
		thumbnailHeight = d.getIntrinsicHeight();
		
		// init has to run first because setListener and initData dereference the view fields it
		// fills; initGuid only shows overlays when the user setting allows it.
		init();
		setListener();
		initGuid();
		initData();
	}
	
	/**
	 * Looks up every view once and keeps it in a field; the mood image views are found through the
	 * inflated root view rather than the activity.
	 */
	private void init() {
		back = (LinearLayout) findViewById(R.id.btn_title_left);
		imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
		videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		voiceLayout = (FrameLayout) findViewById(R.id.voiceLayout);
		musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
		preview = (RelativeLayout) findViewById(R.id.rl_right);
		sendDateTimeButton = (RelativeLayout) findViewById(R.id.sendDateTimeButton);
		moodButton = (RelativeLayout) findViewById(R.id.moodButton);
		multimedia = (RelativeLayout) findViewById(R.id.rl_multimedia);
		salutation = (EditText) findViewById(R.id.salutation);
		content = (EditText) findViewById(R.id.content);
		signature = (EditText) findViewById(R.id.signature);
		sendButton = (Button) findViewById(R.id.sendButton);
		dateTimeFrameLayout = (RelativeLayout) findViewById(R.id.dateTimeFrameLayout);
		moodFrameLayout = (RelativeLayout) findViewById(R.id.moodFrameLayout);
		dateTimeTextView = (TextView) findViewById(R.id.dateTimeTextView);
		moodTextView = (TextView) findViewById(R.id.moodTextView);
		deleteDateTime = (ImageView) findViewById(R.id.deleteDateTime);
		deleteMood = (ImageView) findViewById(R.id.deleteMood);
		mood = (ImageButton) findViewById(R.id.mood);
		note = (ImageButton) findViewById(R.id.note);
		picture = (ImageButton) findViewById(R.id.picture);
		music = (ImageButton) findViewById(R.id.music);
		timeBtn = (ImageButton) findViewById(R.id.time);
		voice = (ImageButton) findViewById(R.id.voice);
		video = (ImageButton) findViewById(R.id.video);
		
		kaixin = (ImageView) view.findViewById(R.id.kaixin);
		kongju = (ImageView) view.findViewById(R.id.kongju);
		beishang = (ImageView) view.findViewById(R.id.beishang);
		youchou = (ImageView) view.findViewById(R.id.youchou);
		sinian = (ImageView) view.findViewById(R.id.sinian);
		jingya = (ImageView) view.findViewById(R.id.jingya);
		fennu = (ImageView) view.findViewById(R.id.fennu);
	}
	
	/**
	 * All listed views share this activity's onClick; the three text fields get focus listeners
	 * that change the toolbar and the field text.
	 */
	private void setListener() {
		back.setOnClickListener(this);
		mood.setOnClickListener(this);
		note.setOnClickListener(this);
		video.setOnClickListener(this);
		voice.setOnClickListener(this);
		picture.setOnClickListener(this);
		music.setOnClickListener(this);
		timeBtn.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		preview.setOnClickListener(this);
		deleteDateTime.setOnClickListener(this);
		sendDateTimeButton.setOnClickListener(this);
		moodButton.setOnClickListener(this);
		deleteMood.setOnClickListener(this);
		
		// Whenever the body gains focus the media toolbar appears. On the very first focus the
		// body also gets a leading indent of two tabs and a space; isFirst then turns false so
		// refocusing never adds a second indent.
		content.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					multimedia.setVisibility(View.VISIBLE);
				}
				if (hasFocus && isFirst) {
					content.getText().append("\t\t ");
					isFirst = false;
				}
			}
		});
		
		// On losing focus a non-empty salutation without a colon gets one appended: typing "abc"
		// becomes "abc:", while "abc:" or an empty field is left as it is.
		salutation.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String text = salutation.getText().toString();
				if (!hasFocus && !CommonUtil.isEmpty(text) && !text.contains(":")) {
					salutation.getText().append(":");
				}
			}
		});
	
		// The media toolbar is hidden while the signature has focus and shown again when focus
		// leaves it.
		signature.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					multimedia.setVisibility(View.GONE);
				} else {
					multimedia.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * The state extra decides who writes to whom: 0 uses a friend record's name, phone and id; 1
	 * takes the phone from the friend's content field and sends no friend id; 3 reuses the receive
	 * and senduser extras passed through Tools.addColon and Tools.reduceColon; 5 writes to the
	 * current user with their own phone. Any other state leaves the fields at their defaults.
	 */
	private void initData() {
		UserVO my = UserUtil.getUser(this).getUsers();
		// This local shadows the field of the same name; the field itself is only set later, by
		// setStrings, from the signature box.
		String senduser = Tools.getUserName(my);
		int state = getIntent().getExtras().getInt("state");
		FriendVO friend = (FriendVO) getIntent().getSerializableExtra("send");
		switch (state) {
		case 0:
			salutation.setText(Tools.getFriendName(friend)+":");
			signature.setText(senduser);
			friendTel = friend.getUserTel();
			friendId = "" + friend.getFriendId();
			break;
		case 1:
			friendTel = friend.getFriendContent();
			friendId = "";
			salutation.setText(friend.getUserName()+":");
			signature.setText(senduser);
			break;
		case 3:
			friendTel = friend.getUserTel();
			friendId = "" + friend.getFriendId();
			String your = Tools.addColon(getIntent().getExtras().getString("receive"));
			salutation.setText(your);
			String me = Tools.reduceColon(getIntent().getExtras().getString("senduser"));
			signature.setText(me);
			break;
		case 5: //自己写
			salutation.setText(senduser + ":");
			signature.setText(senduser);
			friendTel = my.getUserTel();
			friendId = "";
			break;
		default:
			break;
		}
	}
	
	/**
	 * Media buttons first enforce their limits and return with a toast if the limit is reached;
	 * the others open popups, clear a choice, send, preview or close.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note:		//笔记
			Intent intent = new Intent(this,DocumentSelectActivity.class);
			startActivityForResult(intent, 23);
			break;
		case R.id.picture:		//图片
			// The image limit counts the children of the image row, while the voice limit below
			// counts map entries and the video and music limits count their rows' children.
			if (imageLayout.getChildCount() >= 3) {
				ToastUtil.show(this,"最多选择3张图片");
				break;
			}
			setTheme(R.style.ActionSheetStyleIOS7);
			showActionSheet();
			break;
		case R.id.voice:	//语音
			if (voiceUriMap.size() >= 1) {
				ToastUtil.show(this,"只能有1段语音");
				break;
			}
			
			setTheme(R.style.ActionSheetStyleIOS7);
			addVoice();				
			break;
		case R.id.video:	//视频
			if (videoLayout.getChildCount() >= 1) {
				ToastUtil.show(this,"最多选择1个视频");
				break;
			}
			setTheme(R.style.ActionSheetStyleIOS7);
			addVideo();
			break;
		case R.id.music:	//音乐
			if (musicLayout.getChildCount() >= 1) {
				ToastUtil.show(this,"只能选择1个音乐");
				break;
			}
			setTheme(R.style.ActionSheetStyleIOS7);
			addMusic();
			break;
		case R.id.time:		//时间
			// The date-time popup is built once here and shown again on later presses.
			if (datetimePw == null) {
				initTimePopuWindow();
			}
			selectDateTime(v);
			break;
		case R.id.deleteDateTime:	//删除时间
			// Clearing the string is enough: checkPreview skips the time check when it is empty,
			// and sendToServer stamps the current time if no mood is chosen either.
			sendDateTime = "";
			dateTimeFrameLayout.setVisibility(View.INVISIBLE);
			break;
			
		case R.id.mood:		//心情
			hiddenKeyBoard(view);
			upPopupWindow(v);
			break;
		case R.id.deleteMood:		//删除心情
			moodType = "";
			moodFrameLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.sendButton:		//发送
			// The send button never uploads directly; it goes through the recipient registration
			// check first.
			sendIsRegister(v);
			break;
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.rl_right:	
			// Preview opens only when the same checks that guard sending pass; browse runs them
			// once more before building its bundle.
			if (checkPreview()) {
				browse();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Validates, then asks the server whether friendTel with friendId belongs to a registered
	 * user. Both values are URI-encoded so characters such as '+' in a phone number survive the
	 * query string. The reply is delivered to a CheckPhone handler. The passed view is disabled,
	 * while the background change goes to sendButton, which is the same view when called from
	 * onClick.
	 */
	public void sendIsRegister(View view){
		if (checkPreview()) {
			RequestUtil requestUtil = new RequestUtil();
			CheckPhone cp = new CheckPhone(this);
			String url = "https://api.letters.example/userExists?userTel="+ Uri.encode(friendTel) + "&userId=" + Uri.encode(friendId);
			requestUtil.request(url, Request.Method.GET, null, null, cp, NianNianActivity.this);
			// The send button stays disabled until a failed check, a "否" (no) answer or an upload
			// failure re-enables it.
			view.setEnabled(false);
			sendButton.setBackgroundResource(R.drawable.btn_send_normal_icon);
		}
	}
	//判断是否注册类
	static class CheckPhone extends Handler {
		/**
		 * Holds the activity weakly so a pending reply does not keep a closed screen alive; when
		 * the activity is already gone the message is dropped before any dialog or view work.
		 */
		WeakReference<NianNianActivity> mActivity;
		CheckPhone(NianNianActivity activity) {
			mActivity = new WeakReference<NianNianActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final NianNianActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			// what 1 carries the server reply under the key "response"; what -1 means the request
			// itself failed.
			switch (msg.what) {
			case 1:
				// The reply value decides the path. "0" offers an SMS invite, "1" sends at once,
				// and anything else shows an error and re-enables the button.
				if ("0".equals(msg.getData().get("response"))) {
					// The invite dialog carries a message box. Its positive button stores the
					// dialog so the SMS sent-receiver can close it and then texts friendTel; only
					// a successful SMS report goes on to send() and the upload.
					CustomDialog.Builder builder = new CustomDialog.Builder(
							theActivity);
					builder.setTitle("邀请对方使用念念");
					View dialog_send_message = LayoutInflater.from(theActivity).inflate(R.layout.dialog_send_message, null);
					builder.setContentView(dialog_send_message);
					final EditText message = (EditText) dialog_send_message.findViewById(R.id.message);
					if (CommonUtil.isEmpty(message.getText().toString())) {
						ToastUtil.show(theActivity, "请输入信息内容");
						break;
					}
					
					builder.setPositiveButton("是",new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									theActivity.dialogInterface = dialog;
									theActivity.sendSMS(theActivity.friendTel, message.getText().toString());
								}
							});
					// Declining closes the dialog and restores the send button without uploading
					// anything.
					builder.setNegativeButton("否",new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
							theActivity.sendButton.setEnabled(true);
							theActivity.sendButton.setBackgroundResource(R.drawable.btn_send);
						}
					});
					builder.create().show();
					theActivity.hiddenRotateLoadingDataLayout();
					super.handleMessage(msg);
				}else if("1".equals(msg.getData().get("response"))){
					// Registered recipient: send() validates once more and starts the upload.
					theActivity.send();
				}else{
					Toast.makeText(theActivity, "出现异常",
							Toast.LENGTH_SHORT).show();
					theActivity.sendButton.setEnabled(true);
					theActivity.sendButton.setBackgroundResource(R.drawable.btn_send);
				}
				break;
			// Connection failure: after the toast the send button is restored so the user can try
			// again.
			case -1:
				Toast toast = Toast.makeText(theActivity, "连接服务器异常",
						Toast.LENGTH_SHORT);
				toast.show();
				theActivity.sendButton.setEnabled(true);
				theActivity.sendButton.setBackgroundResource(R.drawable.btn_send);
				break;
			}
		}
	}
	
	/**
	 * Passes the trimmed texts and current choices to TalkBrowseActivity, with the salutation
	 * under both contactUser and salutation. Each map is wrapped in a one-element list cast to
	 * Serializable, and a key is added only when its map has entries, so the preview sees absent
	 * keys for media that was not attached. The answer comes back under request code 10.
	 */
	private void browse(){
		if (checkPreview()) {

			Intent intent = new Intent(this, TalkBrowseActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("contactUser", recevieUser);
			bundle.putString("friendTel", friendTel);
			bundle.putString("content", contentStr);
			bundle.putString("friendId", friendId);
			bundle.putString("signature", senduser);
			bundle.putString("salutation", recevieUser);
			bundle.putString("moodType", moodType);
			bundle.putString("sendDateTime", sendDateTime);
			List<Map<String, String>> imageUri = new ArrayList<Map<String, String>>();
			imageUri.add(imageUriMap);
			List<Map<String, String>> videoUri = new ArrayList<Map<String, String>>();
			videoUri.add(videoUriMap);
			List<Map<String, String>> voiceUri = new ArrayList<Map<String, String>>();
			voiceUri.add(voiceUriMap);
			List<Map<String, String>> musicUri = new ArrayList<Map<String, String>>();
			musicUri.add(musicUriMap);
			List<Map<String, String>> videoImageUri = new ArrayList<Map<String, String>>();
			videoImageUri.add(videoImageUriMap);
			if (imageUriMap.size() > 0) {
				bundle.putSerializable("imageUri", (Serializable) imageUri);
			}
			if (videoUriMap.size() > 0) {
				bundle.putSerializable("videoUri", (Serializable) videoUri);
			}
			if (voiceUriMap.size() > 0) {
				bundle.putSerializable("voiceUri", (Serializable) voiceUri);
			}
			if (musicUriMap.size() > 0) {
				bundle.putSerializable("musicUri", (Serializable) musicUri);
			}
			if (videoImageUriMap.size() > 0) {
				bundle.putSerializable("videoImageUri",
						(Serializable) videoImageUri);
			}
			intent.putExtras(bundle);
			startActivityForResult(intent, 10);
		}
	}	
	
	/**
	 * Option 0 records a new clip in VideoRecordActivity (answer code 8), option 1 hands picking
	 * to SelectFileUtil, and option 2 opens VideoSelectActivity (answer code 32). Cancel and
	 * outside taps do nothing.
	 */
	private void addVideo() {
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager())
				.setCancelButtonTitle("取   消")
				.setOtherButtonTitles("拍摄","从手机选择", "从记|记中选择")
				.setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) { }

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				if (index == 0) {
					Intent intent = new Intent(NianNianActivity.this,VideoRecordActivity.class);
					startActivityForResult(intent, 8);
				} else if(index == 1){
					SelectFileUtil.getInstance().selectVideo(NianNianActivity.this);
				} else if (index == 2) {
					Intent intent = new Intent(NianNianActivity.this,VideoSelectActivity.class);
					startActivityForResult(intent,32);
				}
			}
		});
	}
	/**
	 * Option 0 opens the recording popup at the bottom; a non-empty recorded path is stored under
	 * the current tag and shown in the voice row before the tag advances, so the row's delete icon
	 * and the map key agree. Option 1 opens RecordSelectActivity, answered under code 33.
	 */
	private void addVoice() {
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager()).setCancelButtonTitle("取   消").setOtherButtonTitles("录音","从记|记中选择").setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) { }
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				if (index == 0) {
					final RecordVoicePopupWindow recordVoicePopupWindow = new RecordVoicePopupWindow(NianNianActivity.this);
					recordVoicePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
					recordVoicePopupWindow.setVoiceListener(new VoiceListener() {
						@Override
						public void onVoiceComplement(String path) {
							if (!CommonUtil.isEmpty(path)) {
								voiceUriMap.put(tag + "", path);
								createVoiceLayout(path);
								tag++;
							}
						}
					});
				} else if (index == 1) {
					Intent intent = new Intent(NianNianActivity.this,RecordSelectActivity.class);
					startActivityForResult(intent,33);
				}
			}
		});
	}
	/**
	 * Option 0 asks the system for any audio content (answer code 7); option 1 opens
	 * MusicSelectActivity (answer code 34).
	 */
	private void addMusic() {
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager()).setCancelButtonTitle("取   消").setOtherButtonTitles("从手机中选择", "从记|记中选择").setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) { }
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				if (index == 0) {
					Intent intent = new Intent();
					intent.setType("audio/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 7);
				} else if (index == 1) {
					Intent intent = new Intent(NianNianActivity.this,MusicSelectActivity.class);
					startActivityForResult(intent,34);
				}
			}
		});
	}
	/**
	 * Option 0 takes a photo through the camera (answer code 1), option 1 uses SelectFileUtil's
	 * picture picker, and option 2 opens ImageSelectActivity (answer code 31).
	 */
	public void showActionSheet() {
		actionSheet = ActionSheet.createBuilder(this, getFragmentManager()).setCancelButtonTitle("取   消").setOtherButtonTitles("拍照","从相册选择", "从记|记中选择").setCancelableOnTouchOutside(true).show();
		actionSheet.setActionSheetListener(new ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) { }
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				if (index == 0) { 
					photograph();
				} else if (index == 1) {// 如果点击的是“从相册中选择”，则调用系统相册
					SelectFileUtil.getInstance().selectPicture(NianNianActivity.this);
				} else if (index == 2) {
					Intent intent = new Intent(NianNianActivity.this,ImageSelectActivity.class);
					startActivityForResult(intent,31);
				}
			}
		});
	}
	
	/**
	 * Builds a fresh full-width mood popup on every call. Tiles in the first row map by position
	 * to codes 1 to 3 and tiles in the second row to 4 to 7; for example the second tile of the
	 * second row has j 1 and sets "5". Each tap sets moodType and the label text, reveals the mood
	 * row and closes the popup.
	 */
	@SuppressWarnings("deprecation")
	private void upPopupWindow(View anchor) {
		View contentView = LayoutInflater.from(NianNianActivity.this).inflate(R.layout.up_popupwindow, null);
		
		int[] location = new int[2];  
		anchor.getLocationOnScreen(location);  
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();  
		getWindow().setAttributes(lp);  
		
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.timepopwindow_anim_style);		

		LinearLayout parent = (LinearLayout) contentView.findViewById(R.id.parent);
		LinearLayout parent1 = (LinearLayout) contentView.findViewById(R.id.parent1);
		// j copies i because the listener runs later and must keep this tile's own index; a tile
		// beyond the handled positions changes nothing but still closes the popup.
		for (int i = 0; i < parent.getChildCount(); i++) {
			final int j = i;
			parent.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(j) {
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
					}
					setViewVisible();
					popupWindow.dismiss();
				}
			});
		}
		for (int i = 0; i < parent1.getChildCount(); i++) {
			final int j = i;
			parent1.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(j) {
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
					}
					setViewVisible();
					popupWindow.dismiss();
				}
			});
		}
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// An empty background is set together with outside touchability so a tap outside the popup
		// can close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置好参数之后再show
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0,
				this.findViewById(R.id.bottomBar).getHeight());
	}

	/**
	 * Reveals the mood row, then passes the mood name that Tools.getMood gives for the current
	 * code to showTip.
	 */
	private void setViewVisible() {
		moodFrameLayout.setVisibility(View.VISIBLE);
		showTip(Tools.getMood(moodType));
		
	}
	
	/**
	 * The explanation dialog appears only when UserUtil.showMoodType allows it for this context;
	 * the message embeds the mood name passed in, and the button just closes the dialog.
	 */
	public void showTip(String type) {
		if(UserUtil.showMoodType(this)){
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle("温馨提示");
			builder.setMessage("当对方进入探索里的悄悄话，点击" + type + "时就会收到。");
			builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * A chosen date is kept in time for the future-time check and formatted to year, month, day,
	 * hour and minute for both sendDateTime and the label, so seconds never reach the sent string.
	 */
	private void initTimePopuWindow() {
		datetimePw = new DateTimePopupWindow(this, true, true);
		datetimePw.setOnDateTimeSelectListener(new OnDateTimeSelectListener() {
			@Override
			public void onDateTimeSelect(Date date) {
				time = date;
				dateTimeFrameLayout.setVisibility(View.VISIBLE);
				String dateTimeStr = CommonUtil.formatDate(date,"yyyy年MM月dd日 HH:mm");
				sendDateTime = dateTimeStr;
				dateTimeTextView.setText("时间："+dateTimeStr);
			}
			// Lunar picks are only logged; they set neither the time field nor the label.
			@Override
			public void onLunarDateTimeSelect(String _solarDate,String _lunarDate) {
				Log.i("_solarDate",_solarDate);
				Log.i("_lunarDate",_lunarDate);
			}
			@Override
			public void onDismiss() { }
		});
	}
	/**
	 * Relies on datetimePw already existing, which onClick ensures. The keyboard is hidden, the
	 * popup is shown above the bottom bar by that bar's height, and hiddenLuar is called on it
	 * after showing.
	 */
	public void selectDateTime(View v) {
		hiddenKeyBoard(view); //隐藏键盘
		datetimePw.showAtLocation(v, Gravity.BOTTOM, 0,findViewById(R.id.bottomBar).getHeight());
		datetimePw.hiddenLuar();
	}
	
	/**
	 * Refreshes the trimmed texts through setStrings, then reports only the first problem found:
	 * missing salutation, body or signature, then a chosen time not in a later minute than now.
	 * Times compare in whole minutes, so picking 10:05 at 10:05:40 fails while 10:06 passes. With
	 * no time chosen the check passes.
	 */
	public boolean checkPreview() {
		setStrings();	
		if (CommonUtil.isEmpty(recevieUser)) {
			ToastUtil.showShort(this, "您还未输入称呼");
			
		} else if (CommonUtil.isEmpty(contentStr)) {
			ToastUtil.showShort(this, "您还未输入内容");
			
		} else if (CommonUtil.isEmpty(senduser)) {
			ToastUtil.showShort(this, "您还未输入署名");
			
		} else if (!CommonUtil.isEmpty(sendDateTime)) {
			long selectDateTime = time.getTime()/(60*1000);
			long currentDateTime = new Date().getTime()/(60*1000);
			if (selectDateTime > currentDateTime) {
				return true;
			}
			ToastUtil.showShort(this, "请选择大于当前的时间");
			
		} else { //时间选中为空
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validation and preview use these trimmed copies; sendToServer sends the body from contentStr
	 * but takes the salutation and signature untrimmed from their boxes.
	 */
	public void setStrings() {
		senduser = signature.getText().toString().trim();
		recevieUser = salutation.getText().toString().trim();
		contentStr = content.getText().toString().trim();
	}
	
	/**
	 * 获取回调值
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera result: a canceled capture adds nothing; otherwise the photo written to photoUri
		// is scaled by ImageCompress into a file, shown as a tile and stored under the current
		// tag.
		if (requestCode == 1) {
			if (resultCode != RESULT_OK) return;
			File file = ImageCompress.scal(photoUri, this);
			String url = file.getAbsolutePath();
			FrameLayout frameLayout = createFrameLayout(file);
			// Index getChildCount() - 1 puts the tile before the row's last child; in an empty row
			// the index is -1, which ViewGroup treats as appending at the end.
			imageLayout.addView(frameLayout,imageLayout.getChildCount() - 1);
			imageUriMap.put(tag + "", url);
			tag++;
		} else if (requestCode == 2 || requestCode == 3) {
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			Uri uri = null;
			if (requestCode == 2) {
				uri = data.getData();
			} else if (requestCode == 3) {
				uri = data.getData();
			}
			String thePath = SelectFileUtil.getInstance().getPath(this, uri);
			uri = Uri.parse(thePath);
			File file = PhotoUtil.dealAlbum(NianNianActivity.this, uri);
			String url = file.getAbsolutePath();
			FrameLayout frameLayout = createFrameLayout(file);
			imageLayout.addView(frameLayout,imageLayout.getChildCount() - 1);
			imageUriMap.put(tag + "", url);
			tag++;
		} else if (requestCode == 5 || requestCode == 6 ) {
			if (data == null) return;
			String path = "";
			if (requestCode == 5) {
				Uri uri = data.getData();
				path = SelectFileUtil.getInstance().getPath(this, uri);
			} else if (requestCode == 6) {
				Uri uri = data.getData();
				path = SelectFileUtil.getInstance().getPath(this, uri);
			}
			
			final File videoFile = new File(path);
			if (videoFile.exists()) {
				if (videoFile.length() > 10*1024*1024) {
					ToastUtil.show(this, "视频文件不能大于10M，请重新选择");
				}else{
					// The row thumbnail and the video path take the current tag; then a 300 by 300
					// thumbnail is written and stored under the next tag. With tag 4 the video
					// becomes key "4", the thumbnail key "5", and tag ends at 6.
					Bitmap bitmap = BitmapUtils.getVideoThumbnail(path, thumbnailWidth, thumbnailHeight, MediaStore.Images.Thumbnails.MINI_KIND);
					FrameLayout frameLayout = createVideoLayout(bitmap);
					videoLayout.addView(frameLayout,videoLayout.getChildCount() - 1);
					videoUriMap.put(tag + "", path);
					tag++;
					
					BufferedOutputStream bos = null;
					try {
						Bitmap thumbnail = BitmapUtils.getVideoThumbnail(path,300, 300, MediaStore.Images.Thumbnails.MINI_KIND);
						// dir is the text before the last '/', so the thumbnail is written as
						// videoThumb.jpg in the video's own folder; a later pick from the same
						// folder writes to that same file name.
						String dir = videoFile.getPath().substring(0,videoFile.getPath().lastIndexOf("/"));
						File f = new File(dir + "/videoThumb.jpg");
						bos = new BufferedOutputStream(new FileOutputStream(f));
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						videoImageUriMap.put(tag + "", f.getAbsolutePath());
						tag++;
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
				ToastUtil.show(this, "请重新选择！");
			}
		} else if(requestCode == 8) {
			if (data == null) {
				Toast.makeText(this, "录制的视频出错", Toast.LENGTH_LONG).show();
				return;
			}
			String recordViedoPath = data.getExtras().getString("recordVideoPath");
			if (!CommonUtil.isEmpty(recordViedoPath)) {
				Bitmap bitmap = BitmapUtils.getVideoThumbnail(recordViedoPath, thumbnailWidth, thumbnailHeight, MediaStore.Images.Thumbnails.MINI_KIND);
				if(bitmap != null){
					FrameLayout frameLayout = createVideoLayout(bitmap);
					videoLayout.addView(frameLayout,videoLayout.getChildCount()-1);
					videoUriMap.put(tag+"", recordViedoPath);
					tag++;
				}else{
					ToastUtil.show(this, "录制失败");
				}
			}
			
		} else if(requestCode == 32) {
			if (data == null || data.getExtras() == null) return;
			VideoVO videoVO = (VideoVO) data.getSerializableExtra("videoVO");
			if (CommonUtil.isEmpty(content.getText().toString())) {
				content.setText(videoVO.getVideoDesc());
			}
			String video = videoVO.getVideoPath();
			if (!CommonUtil.isEmpty(video)) {
				Bitmap bitmap = BitmapUtils.getVideoThumbnail(video,thumbnailWidth, thumbnailHeight, MediaStore.Images.Thumbnails.MINI_KIND);
				FrameLayout frameLayout = createVideoLayout(bitmap);
				videoLayout.addView(frameLayout,videoLayout.getChildCount() - 1);
				videoUriMap.put(tag + "", video);
				tag++;
			}
		} else if (requestCode == 7) {
			if (data == null) {
				Toast.makeText(this, "选择音频文件", Toast.LENGTH_LONG).show();
				return;
			}
			Uri uri = data.getData();
			String MusicPath = SelectFileUtil.getInstance().getPath(this, uri);
			View musicView = createMusicLayout(MusicPath);
			musicLayout.addView(musicView);
			musicUriMap.put(tag + "", MusicPath);
			tag++;
		} else if(requestCode == 34) {
			if (data == null) {
				Toast.makeText(this, "音乐文件没有找到", Toast.LENGTH_LONG).show();
				return;
			}
			MusicVO musicVO = (MusicVO) data.getSerializableExtra("musicVO");
			if(CommonUtil.isEmpty(content.getText().toString())){
				content.setText(musicVO.getMusicDesc());
			}
			String music = musicVO.getMusicPath();
			if(!CommonUtil.isEmpty(music)){
				View musicView = createMusicLayout(music);
				musicLayout.addView(musicView);
				musicUriMap.put(tag+"", music);
				tag++;
			}
		} else if(requestCode == 9){
			if (data == null) {
				Toast.makeText(this, "语音文件没有找到", Toast.LENGTH_LONG).show();
				return;
			}
			String voice = data.getExtras().getString("recordVoicePath");
			if (!CommonUtil.isEmpty(voice)) {
				View musicView = createMusicLayout(voice);
				musicLayout.addView(musicView);
				voiceUriMap.put(tag + "", voice);
				tag++;
			}
		} else if(requestCode == 33){
			if (data == null) {
				Toast.makeText(this, "语音文件没有找到", Toast.LENGTH_LONG).show();
				return;
			}
			VoiceVO	voiceVO = (VoiceVO) data.getSerializableExtra("voiceVO");
			if (CommonUtil.isEmpty(content.getText().toString())) {
				content.setText(voiceVO.getVoiceDesc());
			}
			String voice = voiceVO.getVoicePath();
			if (!CommonUtil.isEmpty(voice)) {
				createVoiceLayout(voice);
				voiceUriMap.put(tag + "", voice);
				tag++;
			}
		} else if (requestCode == 10) {
			if (data != null && Boolean.valueOf(data.getExtras().getBoolean("isSended"))) {
				clearUI();
				finish();	
			}
		} else if(requestCode == 23){
			if (data == null || data.getExtras() == null) return;
			DocumentVO documentVO = (DocumentVO) data.getSerializableExtra("documentVO");
			if (documentVO != null) {
				((EditText) findViewById(R.id.content)).getText().append(documentVO.getDocDesc());
			}
		} else if (requestCode == 31) {
			if (data == null || data.getExtras() == null) return;
			ImageVO imageVO = (ImageVO) data.getSerializableExtra("imageVO");
			if(imageVO != null){
				if (CommonUtil.isEmpty(content.getText().toString())) {
					content.setText(imageVO.getImageDesc());
				}
				String[] imageArray = imageVO.getImagePath().split("&");
				if (imageUriMap != null && ((imageUriMap.size() + imageArray.length) > 3)) {
					imageUriMap.clear();
					imageLayout.removeAllViews();
				} 
				for (int i = 0; i < imageArray.length; i++) {
					String image = imageArray[i];
					if (!CommonUtil.isEmpty(image)) {
						File file = new File(image);
						FrameLayout frameLayout = createFrameLayout(new File(image));
						imageLayout.addView(frameLayout,imageLayout.getChildCount() - 1);
						String url = file.getAbsolutePath();
						imageUriMap.put(tag + "", url);
						tag++;
					}
				}
				
			}
			
		}
	}
	
	/**
	 * Builds one music row from the recorder layout plus a delete icon tagged with the current
	 * tag, which the caller uses as the map key. Captions come from the path, and the play and
	 * stop buttons swap visibility as playback starts and ends.
	 */
	private View createMusicLayout(final String path) {
		// Created for the first row only; every later row reuses this same player.
		if (myPlayer == null) {
			myPlayer = new MediaPlayer();
		}
		FrameLayout frameLayout = new FrameLayout(this);
		LayoutParams fl = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		fl.gravity = Gravity.CENTER_VERTICAL | Gravity.BOTTOM;
		fl.rightMargin = 10;
		frameLayout.setLayoutParams(fl);

		final View views = LayoutInflater.from(this).inflate(R.layout.list_show_filerecorder, null);

		ImageView delImageView = TalkUtil.CreateDelImageView(this);
		delImageView.setTag(tag);
		delImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon's parent is the row frame and its grandparent the music LinearLayout,
				// so removing the frame removes the whole row; the tag text then names the key, so
				// tag 3 removes key "3".
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);
				for (Iterator<String> iter = musicUriMap.keySet().iterator(); iter.hasNext();) {
					String element = iter.next();
					// The loop stops right after removing because the entry is removed through the
					// map, not the iterator, and advancing the iterator after that would throw
					// ConcurrentModificationException.
					if (element.equals(v.getTag().toString())) {
						musicUriMap.remove(element);
						break;
					}
				}
			}
		});

		frameLayout.addView(views);
		frameLayout.addView(delImageView);
		TextView artist = (TextView) views.findViewById(R.id.artist);
		TextView title = (TextView) views.findViewById(R.id.title);
		final ImageButton plays = (ImageButton) views.findViewById(R.id.bt_list_play);
		final ImageButton stop = (ImageButton) views.findViewById(R.id.bt_list_stop);
		
		// The extension runs from the last '.' to the end, so "a/b/rec.amr" gives ".amr" and takes
		// the recording caption; the path has to contain a dot.
		String fileType = path.substring(path.lastIndexOf("."),path.length());
		if (".amr".equals(fileType)) {
			artist.setText("录音");
			title.setText(CommonUtil.getFileNameByPath(path));
		}else{
			Map<String, String> musicMap = MusicUtil.GetMusicInfo(this, path);
			artist.setText(musicMap.get("artist"));
			title.setText(musicMap.get("title"));
		}

		plays.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The shared player is reset and given this row's path on every press, so
					// pressing play on another row switches tracks; prepare runs synchronously on
					// the UI thread.
					myPlayer.reset();
					myPlayer.setDataSource(path);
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
				// Stop only calls stop when something is playing, but always swaps the buttons
				// back.
				if (myPlayer.isPlaying()) {
					myPlayer.stop();
				}
				plays.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
			}
		});

		// A MediaPlayer keeps a single completion listener, so each new row replaces it and only
		// the newest row's buttons are reset when playback ends.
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
	 * Makes an image tile 30 larger than the thumbnail in each direction, with a delete icon
	 * tagged with the current tag; callers have to store the path under that same tag before
	 * advancing it. Deleting removes the tile and its entry and hides the image dot view.
	 */
	private FrameLayout createFrameLayout(final File file) {
		final View imageDotLayout = findViewById(R.id.imageDotLayout);
		imageDotLayout.setVisibility(View.VISIBLE);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		ImageView delImg = TalkUtil.CreateDelImageView(this);
		delImg.setTag(tag);
		FrameLayout frameLayout = TalkUtil.CreateThumbnailFrameLayout(this,thumbnailWidth + 30, thumbnailHeight + 30);
		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this,bitmap, thumbnailWidth, thumbnailHeight);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(delImg);
		delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);
				// Same lookup as the music row: the tag text names the key, and the loop breaks
				// right after removal so the iterator is not advanced again.
				for (Iterator<String> iter = imageUriMap.keySet().iterator(); iter.hasNext();) {
					String element = iter.next();
					if (element.equals(v.getTag().toString())) {
						imageUriMap.remove(element);
						break;
					}
				}
				imageDotLayout.setVisibility(View.GONE);
			}
		});

		return frameLayout;
	}
	/**
	 * Video tile built like the image tile plus a play icon tagged "play," followed by the current
	 * tag. Deleting removes the tile and its video entry and also clears every stored video
	 * thumbnail.
	 */
	private FrameLayout createVideoLayout(Bitmap bitmap) {
		final View videoDotLayout = findViewById(R.id.videoDotLayout);
		videoDotLayout.setVisibility(View.VISIBLE);
		ImageView delImg = TalkUtil.CreateDelImageView(this);
		delImg.setTag(tag);
		FrameLayout frameLayout = TalkUtil.CreateThumbnailFrameLayout(this,thumbnailWidth + 30, thumbnailHeight + 30);
		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this,bitmap, thumbnailWidth, thumbnailHeight);
		ImageView playImg = TalkUtil.CreatePlayImageView(this);
		playImg.setTag("play"+","+tag);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(delImg);
		frameLayout.addView(playImg);
		delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);
				for (Iterator<String> iter = videoUriMap.keySet().iterator(); iter.hasNext();) {
					String element = iter.next();
					if (element.equals(v.getTag().toString())) {
						videoUriMap.remove(element);
						break;
					}
				}
				videoImageUriMap.clear();
				videoDotLayout.setVisibility(View.GONE);
			}
		});
		playImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String videoString = (String) v.getTag();
				String [] video = videoString.split(",");
				String tag = video[1];
				for (Iterator<String> iter = videoUriMap.keySet().iterator(); iter.hasNext();) {
					String element = iter.next();
					if (element.equals(tag)) {
						String videoPath = videoUriMap.get(tag);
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
	 * Reuses the single voice row already in the layout instead of creating views. A new Player is
	 * built on the row's seek bar and given the path, the length label is read from its
	 * mediaPlayer, and the play, seek and delete listeners are set again each time.
	 */
	private void createVoiceLayout(final String path) {
		voiceLayout.setVisibility(View.VISIBLE);
		final View voiceDotLayout = findViewById(R.id.voiceDotLayout);
		voiceDotLayout.setVisibility(View.VISIBLE);	
		musicProgress = (SeekBar)voiceLayout.findViewById(R.id.music_progress);
		player = new Player(musicProgress);
		player.playUrl(path);
				
		musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());	
		TextView voiceLength = (TextView)voiceLayout.findViewById(R.id.voiceLength);
		voiceLength.setText(MusicUtil.GetMusicTime(player.mediaPlayer));
		ImageView playBtn = (ImageView)voiceLayout.findViewById(R.id.online_play);
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						player.mediaPlayer.start();					
					}})
				.start();
			}
		});
		
		ImageView delImg = (ImageView) voiceLayout.findViewById(R.id.iv_delete); 
		// The delete icon takes the tag the caller uses as this voice's key.
		delImg.setTag(tag);
		
		delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player is stopped and dropped before the row hides, and the matching key is
				// removed from voiceUriMap.
				if (player != null) {
					player.stop();
					player = null;
				}
				
				voiceLayout.setVisibility(View.GONE);
				for (Iterator<String> iter = voiceUriMap.keySet().iterator(); iter.hasNext();) {
					String element = iter.next();
					if (element.equals(v.getTag().toString())) {
						voiceUriMap.remove(element);
						break;
					}
				}
				voiceDotLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Seeks only when the user lifts their finger, using the target remembered from the last
	 * position change.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Converts bar position to milliseconds: max 100, position 25 and a duration of 80,000
			// ms give 20,000 ms. The long cast keeps the product from overflowing int, since 1,000
			// × 3,000,000 would exceed 2,147,483,647.
			this.progress = (int) ((long) progress * player.mediaPlayer.getDuration() / seekBar.getMax());
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			player.mediaPlayer.seekTo(progress);
		}
	}
	
	/**
	 * Empties the contact chooser, the body and every media row; the URI maps keep their entries,
	 * and the only caller finishes the activity right after.
	 */
	public void clearUI() {
		LinearLayout ll_selectContactUser = (LinearLayout)findViewById(R.id.ll_selectContactUser);
		ll_selectContactUser.removeAllViews();
		ll_selectContactUser.setVisibility(View.GONE);
		EditText contactUser = (EditText)findViewById(R.id.contactUser);
		contactUser.setVisibility(View.VISIBLE);
		contactUser.setText("");
		((EditText) findViewById(R.id.content)).setText("");
		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
		LinearLayout videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		FrameLayout voiceLayout = (FrameLayout) findViewById(R.id.voiceLayout);
		LinearLayout musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
		voiceLayout.setVisibility(View.GONE);
		imageLayout.removeAllViews();
		videoLayout.removeAllViews();
		musicLayout.removeAllViews();
	}

	/** 拍照功能 **/
	private void photograph() {
		// Only with mounted external storage. photoUri is created before launch and passed as
		// EXTRA_OUTPUT, so the camera writes there and request code 1 reads it back; when no app
		// can take pictures nothing happens.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			//隐式启动拍照程序
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoUri = PhotoUtil.createImageFile();
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(takePictureIntent, 1);
			}
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}
	

	
	/**
	 * Validating again also refreshes the trimmed texts that sendToServer reads, since the user
	 * may have edited them during the server check or the SMS invite.
	 */
	private void send() {
		if (checkPreview())
			sendToServer();
	}
	/** 短信发送功能 */
	public void sendSMS(String phoneNumber, String message) {
		// Shows a loading dialog, registers one-shot receivers for the sent and delivered
		// broadcasts, then sends the text in parts. A sent report of RESULT_OK continues with
		// send(); each listed failure code shows its own toast.
		showLoadingDialog("正在发送短信...");		
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";// 短信发送的动作
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// Both PendingIntents use request code 0 and no flags; their different action strings keep
		// the two broadcasts apart.
		PendingIntent sendIntent = PendingIntent.getBroadcast(this, 0,sentIntent, 0);
		//注册发送状态监听
		BroadcastReceiver sendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent _intent) {
				// One result is enough: a long text sends several parts with this same intent.
				unregisterReceiver(this);
				NianNianActivity.this.dismissLoadingDialog();
				if(NianNianActivity.this.dialogInterface != null){
					NianNianActivity.this.dialogInterface.dismiss();
				}
				
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(NianNianActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
					send();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(NianNianActivity.this, "发送失败，无线连接关闭",Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(NianNianActivity.this, "发送失败，PDU失败",Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(NianNianActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(NianNianActivity.this, "发送失败，无服务",Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		// Both receivers are registered before any part goes out, so no report can arrive before
		// something is listening.
		registerReceiver(sendReceiver,new IntentFilter(SENT_SMS_ACTION));
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		PendingIntent backIntent = PendingIntent.getBroadcast(this, 0,deliverIntent, 0);
		BroadcastReceiver deliverReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent _intent) {
				unregisterReceiver(this);
				Toast.makeText(NianNianActivity.this, "收信人已经成功接收",Toast.LENGTH_SHORT).show();
			}
		};
		registerReceiver(deliverReceiver, new IntentFilter(DELIVERED_SMS_ACTION));
		SmsManager smsManager = SmsManager.getDefault();
		// Long text is split by divideMessage, and each part is sent with the same sent and
		// delivered PendingIntents; the receivers act on the first report only.
		List<String> list = smsManager.divideMessage(message);
		for (String msgText : list) {
			smsManager.sendTextMessage(phoneNumber, null, msgText, sendIntent, backIntent);
		}
	}
	
	/** 发送主体 */
	public void sendToServer() {
		// 如果时间和心情都选中空
		String sendDateTime = this.sendDateTime; // now is sent; the field stays empty for a retry
		// With neither a time nor a mood chosen the letter is stamped with the current minute, in
		// the same format the picker uses.
		if (CommonUtil.isEmpty(sendDateTime) && CommonUtil.isEmpty(moodType)) {
			sendDateTime = CommonUtil.formatDate(new Date(System.currentTimeMillis()),"yyyy年MM月dd日 HH:mm");
		}
		Map<String, String> params = new HashMap<String, String>(); // 添加文本参数

		// Form fields: sender id, recipient phone and friend id, the send time, the trimmed body,
		// the mood code, and the salutation and signature as typed.
		params.put("userId", UserUtil.getUser(this).getUsers().getUserId() + "");
		params.put("phone", friendTel);
		params.put("sendDateTime", sendDateTime); 
		params.put("content", contentStr); // 内容
		params.put("mood", moodType); // 心情
		params.put("friendId", friendId); // 接收人ID
		params.put("salutation", salutation.getText().toString()); // 称呼
		params.put("signature", signature.getText().toString()); // 署名
		
		
		// The array is sized before filling: one slot per image, voice and music entry, and two
		// for video to cover the clip and its thumbnail. Two images, a video and one voice give 2
		// + 2 + 1 = 5 slots.
		int fileCount = 0;
		long filesize = 0;
		if (imageUriMap != null && imageUriMap.size() > 0) {
			fileCount += imageUriMap.size();
		}
		if (videoUriMap != null && videoUriMap.size() > 0) {
			fileCount += 2;
		}
		if (voiceUriMap != null && voiceUriMap.size() > 0) {
			fileCount += voiceUriMap.size();
		}
		if (musicUriMap != null && musicUriMap.size() > 0) {
			fileCount += musicUriMap.size();
		}
		FormFile[] files = new FormFile[fileCount];

		// i runs through images, video, voice, music and thumbnails in that order and also numbers
		// the file names, so two images and a video become image0, image1 and video2, each
		// followed by what FileUtil.getFileType returns for its path.
		int i = 0;
		if (imageUriMap != null) {
			String fileName = "image";
			for (Iterator<String> iter = imageUriMap.keySet().iterator(); iter
					.hasNext();) {
				String element = iter.next();
				File file = new File(imageUriMap.get(element));
				
				String fileType = FileUtil.getFileType(imageUriMap.get(element));
				String name = fileName + i + fileType;
				FormFile img = new FormFile(name, file, "image","application/octet-stream");
				files[i] = img;
				i++;
				filesize += file.length();
			}
		}
		if (videoUriMap != null) {
			String fileName = "video";
			for (Iterator<String> iter = videoUriMap.keySet().iterator(); iter
					.hasNext();) {
				String element = iter.next();
				File file = new File(videoUriMap.get(element));
				
				String fileType = FileUtil.getFileType(videoUriMap.get(element));
				String name = fileName + i + fileType;
				FormFile video = new FormFile(name, file, "video","application/octet-stream");
				files[i] = video;
				i++;
				filesize += file.length();
				// Only the first video entry is added, matching the single slot reserved for the
				// clip.
				break;
			}
		}
		if (voiceUriMap != null) {
			String fileName = "voice";
			for (Iterator<String> iter = voiceUriMap.keySet().iterator(); iter
					.hasNext();) {
				String element = iter.next();
				File file = new File(voiceUriMap.get(element));
				
				String fileType = FileUtil.getFileType(voiceUriMap.get(element));
				String name = fileName + i + fileType;
				
				FormFile voice = new FormFile(name, file, "voice","application/octet-stream");
				files[i] = voice;
				i++;
				filesize += file.length();
				
			}
		}
		if (musicUriMap != null) {
			String fileName = "music";
			for (Iterator<String> iter = musicUriMap.keySet().iterator(); iter
					.hasNext();) {
				String element = iter.next();
				File file = new File(musicUriMap.get(element));
				
				String fileType = FileUtil.getFileType(musicUriMap.get(element));
				String name = fileName + i + fileType;
				
				FormFile music = new FormFile(name, file, "music","application/octet-stream");
				files[i] = music;
				i++;
				// Music metadata is sent as plain fields; with more than one music entry the last
				// one iterated overwrites the others.
				Map<String, String> musicMessage = MusicUtil.GetMusicInfo(this, musicUriMap.get(element));
				params.put("musicArtist", musicMessage.get("artist"));
				params.put("musicTitle", musicMessage.get("title"));
				params.put("musicDuration", musicMessage.get("duration"));
				
				filesize += file.length();
			}
		}
		if (videoImageUriMap != null) {
			// Every thumbnail is sent under the name videoThumb.jpg and the field name videoThumb.
			String fileName = "videoThumb.jpg";
			for (Iterator<String> iter = videoImageUriMap.keySet().iterator(); iter.hasNext();) {
				String element = iter.next();
				File file = new File(videoImageUriMap.get(element));
				FormFile videoImage = new FormFile(fileName, file, "videoThumb","application/octet-stream");
				files[i] = videoImage;
				i++;
				filesize += file.length();
			}
		}
		showLoadingDialog("正在发送，请稍后...");
		// A refused or failed upload says so and lets the user send again.
		final Runnable failed = () -> {
			ToastUtil.show(getApplicationContext(), "提交失败，请与管理员联系");
			sendButton.setEnabled(true);
			sendButton.setBackgroundResource(R.drawable.btn_send);
			NianNianActivity.this.dismissLoadingDialog();
		};
		// The upload runs off the main thread; the toasts and views below are handled on the UI
		// thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					String url = "https://api.letters.example//TalkServlet";
					// Blocking multipart post of fields and files; a false result and an exception
					// both end in the failed runnable.
					boolean result = HttpRequester.post(url, params, files);

					NianNianActivity.this.dismissLoadingDialog();
					// On success, after the toast, the home talk list is told to update, the
					// address list screen is closed if one is open, and this screen finishes.
					if (result) {
						runOnUiThread(() -> {
						ToastUtil.showShort(getApplicationContext(), "发送成功");
						NianNianActivity.this.dismissLoadingDialog();
						CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, NianNianActivity.this);
						if (AddressListActvity.getInstance() != null)
							AddressListActvity.getInstance().finish();
						NianNianActivity.this.finish();
						});
					} else {
						runOnUiThread(failed);
					}

				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(failed);
				}
			}
		}).start();
	}
	
	/**
	 * When UserUtil.showNian1NianGuide allows it, three overlays appear one after another: tapping
	 * each one's image hides it and shows the next, and the third tap just hides the last.
	 */
	private void initGuid(){
		if (UserUtil.showNian1NianGuide(this)) {
			final RelativeLayout guide1 = (RelativeLayout) findViewById(R.id.guide1);
			final RelativeLayout guide2 = (RelativeLayout) findViewById(R.id.guide2);
			final RelativeLayout guide3 = (RelativeLayout) findViewById(R.id.guide3);
			guide1.setVisibility(View.VISIBLE);
			ImageView guide1ImageView = (ImageView) guide1.findViewById(R.id.guide1ImageView);
			guide1ImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					guide1.setVisibility(View.GONE);
					guide2.setVisibility(View.VISIBLE);
				}
			});
			
			ImageView guide2ImageView = (ImageView) guide2.findViewById(R.id.guide2ImageView);
			guide2ImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					guide2.setVisibility(View.GONE);
					guide3.setVisibility(View.VISIBLE);
				}
			});
			ImageView guide3ImageView = (ImageView) guide3.findViewById(R.id.guide3ImageView);
			guide3ImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					guide3.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * A playing shared player is stopped before release, and the voice Player is stopped and
	 * dropped, before the superclass tears the activity down.
	 */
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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Any loading dialog still showing is closed whenever this screen comes back to the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		dismissLoadingDialog();
	}
}
