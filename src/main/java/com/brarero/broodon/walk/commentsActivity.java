/*
 * Collects a reply text plus attached images, videos, music and a voice clip, then hands them back
 * to the activity that started this one. Each attachment arrives through onActivityResult or the
 * voice popup. It gets a thumbnail or player row in its layout, and its path goes into one of four
 * maps under a key taken from the shared counter tag. The delete button on each row carries that
 * same key, so removing the view also removes the map entry. tiao packs the text and every
 * non-empty map into the starting intent and finishes with result code 30. photoUri is kept in the
 * saved state so a camera result can still find its file.
 */
package com.brarero.broodon.walk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.controller.ActionSheet;
import com.brarero.broodon.controller.ActionSheet.ActionSheetListener;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.controller.image.ImageCompress;
import com.brarero.broodon.controller.image.PhotoUtil;
import com.brarero.broodon.notes.document.DocumentSelectActivity;
import com.brarero.broodon.talk.Player;
import com.brarero.broodon.talk.TalkUtil;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.record.RecordVoicePopupWindow;
import com.brarero.broodon.talk.videoRecord.VideoRecordActivity;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.SelectFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as both touch and click listener so the five toolbar icons share one handler that swaps
 * pressed images and one handler that runs their actions.
 */
public class commentsActivity extends BaseActivity implements OnTouchListener,OnClickListener{

	Intent intent;
	EditText editText;
	ActionSheet actionSheet;
	Uri photoUri;
	LinearLayout imageLayout;
	LinearLayout videoLayout;
	LinearLayout musicLayout;

	/**
	 * One counter supplies keys for all four maps and is bumped after each stored attachment, so
	 * keys are unique across maps: an image added first gets "0", a video added next gets "1".
	 * Delete and play views are tagged with the value tag had when they were built, which is the
	 * key stored right after.
	 */
	int tag=0;
	/**
	 * Attachment paths keyed by the string form of tag; tiao sends a map only when it has entries.
	 */
	Map<String,String> imageUriMap = new HashMap<String, String>();
	Map<String,String> videoUriMap = new HashMap<String, String>();
	Map<String,String> musicUriMap = new HashMap<String, String>();
	Map<String,String> voiceUriMap = new HashMap<String, String>();
	private MediaPlayer myPlayer;
	private SeekBar musicProgress;
	private Player player;
	FrameLayout voiceLayout;
	/**
	 * Created as a field, so it posts to the thread that builds the activity; used only to delay
	 * the scroll after a tap on the text box.
	 */
	private Handler mHandler = new Handler();
	private ScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		// Restored here because request 1 in onActivityResult reads photoUri; if the activity was
		// recreated while the camera was open, the field would otherwise be null.
		if (savedInstanceState != null) photoUri = savedInstanceState.getParcelable("photoUri");
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);

		editText=(EditText) findViewById(R.id.comment_area);
		editText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Enter key events are consumed by returning true; actionId is not checked, and
				// everything else returns false so default handling runs.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					return true;
				}
				return false;
			}
		});
		editText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The scroll is posted 100 ms later rather than run at once, so layout changes
				// from the tap can settle before the view jumps to its bottom; mScrollView is
				// assigned later in onCreate, but before any tap can arrive.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100);
			}
		});
		tv_top_title.setText("回帖");

		mScrollView =(ScrollView)findViewById(R.id.comment_scroll);
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		findViewById(R.id.bnt_send_comment).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Non-empty text is required to send; attachments alone do not let the reply
				// through.
				if(!CommonUtil.isEmpty(editText.getText().toString())){
					tiao();
				}else{
					ToastUtil.show(commentsActivity.this, "评论不能为空");
				}
			}
		});
		//媒体控件
		 imageLayout = (LinearLayout)findViewById(R.id.imageLayout);
		 videoLayout = (LinearLayout)findViewById(R.id.videoLayout);
		 musicLayout = (LinearLayout)findViewById(R.id.musicLayout);
		 voiceLayout = (FrameLayout) findViewById(R.id.voiceLayout);
		initTouchChangeImage();
	}
	
	
	/**
	 * Writes onto the intent that started this activity rather than a new one. Each map is wrapped
	 * in a one-element list and added only when non-empty, so a reply without images has no
	 * "imageUri" extra at all. The text box is cleared before finishing.
	 */
	public  void tiao(){
		String ed = editText.getText().toString();
		editText.setText("");
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		intent.putExtra("ed", ed);
		//create list
		List<Map<String,String>> imageUriList = new ArrayList<Map<String,String>>();
		imageUriList.add(imageUriMap);
		List<Map<String,String>> videoUriList = new ArrayList<Map<String,String>>();
		videoUriList.add(videoUriMap);
		List<Map<String,String>> voiceUriList = new ArrayList<Map<String,String>>();
		voiceUriList.add(voiceUriMap);
		List<Map<String,String>> musicUriList = new ArrayList<Map<String,String>>();
		musicUriList.add(musicUriMap);
		//bundle setList
		if(imageUriMap.size() > 0 ){	
			bundle.putSerializable("imageUri",(Serializable) imageUriList );
		}
		if(videoUriMap.size() > 0 ){	
			bundle.putSerializable("videoUri",(Serializable) videoUriList );
		}
		if(voiceUriMap.size() > 0 ){	
			bundle.putSerializable("voiceUri",(Serializable) voiceUriList );
		}
		if(musicUriMap.size() > 0 ){	
			bundle.putSerializable("musicUri",(Serializable) musicUriList );
		}
		intent.putExtras(bundle);
		// The result code is 30, not RESULT_OK.
		setResult(30, intent);
		commentsActivity.this.finish();
	}
	/**
	 * Wires all five icons to this activity; onClick acts only on note, picture and voice, so
	 * video and music taps fall through to the default branch.
	 */
	private void initTouchChangeImage(){
		ImageView note =(ImageView)findViewById(R.id.note);
		note.setOnTouchListener(this);
		note.setOnClickListener(this);
		
		ImageView picture =(ImageView)findViewById(R.id.picture);
		picture.setOnTouchListener(this);
		picture.setOnClickListener(this);
		ImageView video =(ImageView)findViewById(R.id.video);
		video.setOnTouchListener(this);
		video.setOnClickListener(this);
		ImageView voice =(ImageView)findViewById(R.id.voice);
		voice.setOnTouchListener(this);
		voice.setOnClickListener(this);
		ImageView music =(ImageView)findViewById(R.id.music);
		music.setOnTouchListener(this);
		music.setOnClickListener(this);

	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId()==R.id.note){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.note_btn_press));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.note_btn));
			}
		}else if(v.getId()==R.id.picture){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_picture_press));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_picture_normal));
			}
		}else if(v.getId()==R.id.video){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_video_press));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_video_normal));
			}
		}
		else if(v.getId()==R.id.voice){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_voice_press));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_voice_normal));
			}
		}else if(v.getId()==R.id.music){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_music_press));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.nian_icon_music_normal));
			}
		}

		// Returning false leaves the event unconsumed, so the click listener still fires after the
		// pressed image is shown.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.note:
			Intent intent = new Intent(this,DocumentSelectActivity.class);
			startActivityForResult(intent, 23);
			break;
		case R.id.picture:
			//选择图片来源
			if(imageLayout.getChildCount()>=3){
				ToastUtil.show(this,"最多选择3张图片");
				return ;
			}
			setTheme(R.style.ActionSheetStyleIOS7);
			showActionSheet();
			break;
		case R.id.voice:
			// The check is on voiceUriMap, whose entry is removed by the voice delete button,
			// which frees the slot again.
			if(voiceUriMap.size()>=1){
				ToastUtil.show(this,"只能有1段语音");
				return ;
			}
			RecordVoicePopupWindow recordVoicePopupWindow = new RecordVoicePopupWindow(commentsActivity.this);
			recordVoicePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			recordVoicePopupWindow.setVoiceListener(new RecordVoicePopupWindow.VoiceListener() {
				@Override
				public void onVoiceComplement(String uri) {
					// An empty path from the popup is ignored and does not use up a tag value.
					if(!CommonUtil.isEmpty(uri)){
						voiceUriMap.put(""+tag,uri);
						createVoiceLayout(uri);
						tag++;
					}
				}
			});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Index 0 opens VideoRecordActivity with request 8; any other button index opens the video
	 * picker from SelectFileUtil.
	 */
	private void addVideo() {
		actionSheet = ActionSheet.createBuilder(commentsActivity.this, getFragmentManager())
				.setCancelButtonTitle("取   消")
				.setOtherButtonTitles("拍摄", "从手机选择")
				.setCancelableOnTouchOutside(true)
				.show();
		actionSheet.setActionSheetListener(new ActionSheetListener() {
			
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				if(index==0){
					Intent intent = new Intent(commentsActivity.this,VideoRecordActivity.class);
					startActivityForResult(intent, 8);
				}else{
					SelectFileUtil.getInstance().selectVideo(commentsActivity.this);
				}
			}
			
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
				
			}
		});
	 }
	
	public void showActionSheet(){
		 actionSheet = ActionSheet.createBuilder(commentsActivity.this, getFragmentManager())
				.setCancelButtonTitle("取   消")
				.setOtherButtonTitles("拍照", "从相册选择")
				.setCancelableOnTouchOutside(true)
				.show();
		 actionSheet.setActionSheetListener(new ActionSheetListener() {
			
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// Index 0 goes to photograph (request 1); any other index opens the picture
				// picker.
				if(index==0){
					photograph();
				}else{
					SelectFileUtil.getInstance().selectPicture(commentsActivity.this);
				}
			}
			
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
				
			}
		});
	 }
	
	/** 拍照 */
	private void photograph() {
		// photoUri is created before the resolve check, and the camera starts only when some app
		// answers ACTION_IMAGE_CAPTURE. With EXTRA_OUTPUT set, the image is written to photoUri,
		// and request 1 reads it from there rather than from the returned data.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			photoUri = PhotoUtil.createImageFile();
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(takePictureIntent, 1);
			}
		} else {
			Toast toast = Toast.makeText(commentsActivity.this, "内存卡不存在",
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	private View createMusicLayout(final String musicPath){
		// One MediaPlayer is shared by every music row and is created lazily for the first row.
		if(myPlayer==null)
			myPlayer = new MediaPlayer();
		FrameLayout frameLayout = new FrameLayout(this);
		FrameLayout.LayoutParams fl=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);  
		fl.gravity=Gravity.BOTTOM;
		frameLayout.setLayoutParams(fl);
		@SuppressLint("InflateParams") final View views=LayoutInflater.from(this).inflate(  
                R.layout.list_show_filerecorder, null); 
		final ImageView delImageView=TalkUtil.CreateDelImageView(this);
		delImageView.setTag(tag);
		delImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout ll=(LinearLayout)v.getParent().getParent();
				FrameLayout fl = (FrameLayout)v.getParent();
				ll.removeView(fl);
				// The loop breaks right after remove; calling it.next() after the map has changed
				// would throw ConcurrentModificationException. The view's tag is an Integer, so
				// its toString is compared with the string key.
				Iterator it = musicUriMap.keySet().iterator();
			 	while(it.hasNext()){
			 		String key = (String) it.next();
			 		if(key.equals(v.getTag().toString())){
			 			musicUriMap.remove(key);
			 			break;
			 		}
			 	}
					
			}
		});
		frameLayout.addView(views);
		frameLayout.addView(delImageView);
		 final TextView artist=(TextView) views.findViewById(R.id.artist);
		 final TextView title=(TextView) views.findViewById(R.id.title);
		 final ImageButton plays=(ImageButton) views.findViewById(R.id.bt_list_play);
		 final ImageButton stop=(ImageButton) views.findViewById(R.id.bt_list_stop);
		//在TextView中显示音乐名和作者名
			 String fileType = musicPath.substring(musicPath.lastIndexOf("."), musicPath.length());
		      if(".amr".equals(fileType)){
					 artist.setText("录音");
					 title.setText(CommonUtil.getFileNameByPath(musicPath));
		      }else{
		    	  Map<String, String>map=MusicUtil.GetMusicInfo(this,musicPath);
				  artist.setText(map.get("artist"));
				  title.setText(map.get("title"));
		      }
		      

		plays.setOnClickListener(new OnClickListener() {
			
	    	@Override
			public void onClick(View arg0) {
	    		try {		
	    			// reset plus setDataSource on each tap lets the shared player switch to this
	    			// row's file; after reset the player is not playing, so the prepare-and-start
	    			// branch is the one taken, and prepare blocks until ready.
	    			myPlayer.reset();
	                myPlayer.setDataSource(musicPath);
	               if(!myPlayer.isPlaying()){
	            	   myPlayer.prepare();
	            	   myPlayer.start();
	               } else{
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
				// After stop the player must be reset before reuse, which the play handler always
				// does first.
				if(myPlayer.isPlaying()){
					myPlayer.stop();
				}
				plays.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);				
			}
		});
		//播放完成时
		
		myPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				plays.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);	
			}
		});
		return frameLayout;
	}
	
	private FrameLayout createFrameLayout(File scaledFile){
		ImageView addImage = (ImageView) findViewById(R.id.addImage);
		int width=addImage.getWidth();
		int height=addImage.getHeight();
		Bitmap scaledBitmap = BitmapFactory.decodeFile(scaledFile.getAbsolutePath());
		
		// The frame is 40 px larger than addImage in each dimension, e.g. 100×80 gives 140×120;
		// getWidth and getHeight return 0 before addImage has been laid out.
		FrameLayout frameLayout = TalkUtil.CreateThumbnailFrameLayout(this,width+40,height+40);
		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this,scaledBitmap,width,height);			
		ImageView delImg=TalkUtil.CreateDelImageView(this);
		delImg.setTag(tag);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(delImg);
		delImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout ll=(LinearLayout)v.getParent().getParent();
				FrameLayout fl = (FrameLayout)v.getParent();
				ll.removeView(fl);
					Iterator it = imageUriMap.keySet().iterator();
				 	while(it.hasNext()){
				 		String key = (String) it.next();
				 		if(key.equals(v.getTag().toString())){
				 			imageUriMap.remove(key);
				 			break;
				 		}
				 	}
			}
		});
		return frameLayout;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so the camera round trip survives recreation.
		outState.putParcelable("photoUri", photoUri);
	}

	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Only RESULT_OK is handled; a cancelled camera or picker leaves the maps and tag
	        // unchanged.
	        if(resultCode == Activity.RESULT_OK){
	        	if(requestCode == 1){
	        		File scaledFile = ImageCompress.scal(photoUri, this);
	        		String url = scaledFile.getAbsolutePath();
	        		// The thumbnail's delete key is the current tag. It is inserted just before
	        		// the last existing child of imageLayout, so that child stays last: with two
	        		// children the thumbnail goes to index 1. The path is then stored under the
	        		// same key and tag is bumped.
	        		FrameLayout frameLayout = createFrameLayout(scaledFile);
					// 将图片layout添加到ScrollView里面的图片存放布局中
					imageLayout.addView(frameLayout, imageLayout.getChildCount() - 1);
					//将绝对路径存放在全局变量
					imageUriMap.put(""+tag, url);
					tag ++ ;
	        	}else if(requestCode == 2  || requestCode == 3){
	        		//检查数据获取是否成功
	        		if(data==null){
	        			Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
	        		}else{
		        		// Codes 2 and 3 are handled the same way: the returned Uri is resolved to
		        		// a file path and parsed back into a Uri for PhotoUtil.dealAlbum.
		        		Uri uri = null;
		        		if(requestCode == 2){
		        			uri = data.getData(); 
		        			Log.d("tag", "uri=" + uri);
		        		}else{
		        			uri = data.getData();
		        			Log.d("tag", "uri=" + uri);
		        		}
		        		String thePath = SelectFileUtil.getInstance().getPath(this, uri);
		        		uri = Uri.parse(thePath);
			        		File scaledFile = PhotoUtil.dealAlbum(this, uri);
			        		String url = scaledFile.getAbsolutePath();
			            		FrameLayout frameLayout = createFrameLayout(scaledFile);
								// 将图片layout添加到ScrollView里面的图片存放布局中
								imageLayout.addView(frameLayout, imageLayout.getChildCount() - 1);
								//将绝对路径存放在全局变量
								imageUriMap.put(""+tag, url);
								tag ++;
	        		}
	        	}else if(requestCode==5 || requestCode==6){
	        		// Codes 5 and 6 both resolve a file path from the returned Uri; the thumbnail
	        		// is requested at addImage's size in MINI_KIND.
	        		String path = "";
		            if(requestCode == 5){
		    			Uri uri = data.getData();  
		        		Log.d("tag", "uri=" + uri);
		                path = SelectFileUtil.getInstance().getPath(this, uri);
		    		}
		    		else if (requestCode == 6){
		    			Uri uri = data.getData();  
		        		Log.d("tag", "uri=" + uri);
		                path = SelectFileUtil.getInstance().getPath(this, uri);
		    		}
		    		Bitmap bitmap = BitmapUtils.getVideoThumbnail(path,findViewById(R.id.addImage).getWidth(),findViewById(R.id.addImage).getHeight(), 
		    				MediaStore.Images.Thumbnails.MINI_KIND); 
		    		FrameLayout frameLayout = createVideoLayout(bitmap);
					// 将视频缩略图layout添加到ScrollView里面的视频存放布局中
					videoLayout.addView(frameLayout, videoLayout.getChildCount() - 1);
					//将绝对路径存放在全局变量
					videoUriMap.put(""+tag, path);
					tag ++ ;
	        	}else if(requestCode == 7){
	        		// The music row is appended at the end of musicLayout with no index, unlike
	        		// images and videos.
	        		if(data==null)
	        			Toast.makeText(this, "选择音频文件", Toast.LENGTH_LONG).show();
	        		else {
	        			Uri uri = data.getData();
	    	            String musicPath = SelectFileUtil.getInstance().getPath(this, uri);
	    	            View musicView=createMusicLayout(musicPath);
	    	            musicLayout.addView(musicView);
	    	            musicUriMap.put(""+tag, musicPath);
	    	            tag ++ ;
					}
	        	}else if (requestCode == 8) {
					if (data == null)
						Toast.makeText(this, "录制的视频出错", Toast.LENGTH_LONG).show();
					else {
						// The path comes from the "recordVideoPath" extra; only a non-null
						// thumbnail counts as success, and an empty path is ignored without a
						// message.
						String recordViedoPath = data.getExtras().getString("recordVideoPath");
						if(!CommonUtil.isEmpty(recordViedoPath)){
							Bitmap bitmap = BitmapUtils.getVideoThumbnail(recordViedoPath, 
									findViewById(R.id.addImage).getWidth(),
									findViewById(R.id.addImage).getHeight(), 
									MediaStore.Images.Thumbnails.MINI_KIND);
							if (bitmap != null) {
								FrameLayout frameLayout = createVideoLayout(bitmap);
								// 将视频缩略图layout添加到ScrollView里面的视频存放布局中
								videoLayout.addView(frameLayout, videoLayout.getChildCount() - 1);
								// 将绝对路径存放在全局变量
								videoUriMap.put("" + tag, recordViedoPath);
								tag++;
							}else{
								ToastUtil.show(this, "录制失败");
							}
						}
						
					}
				} else if (requestCode == 9) {
					if (data == null)
						Toast.makeText(this, "语音文件没有找到", Toast.LENGTH_LONG).show();
					else {
						// The recorded voice is shown as a music row in musicLayout but stored in
						// voiceUriMap, so it is sent as "voiceUri" and counts toward the one-clip
						// voice limit.
						String recordVoicePath = data.getExtras().getString("recordVoicePath");
						if(!CommonUtil.isEmpty(recordVoicePath)){
							View musicView = createMusicLayout(recordVoicePath);
							musicLayout.addView(musicView);
							voiceUriMap.put("" + tag, recordVoicePath);
							tag++;
						}
					}
				}else if (requestCode == 23 && data!=null) {
					if(data.getExtras()!=null){
						DocumentVO documentVO = (DocumentVO)data.getSerializableExtra("documentVO");
						if(documentVO!=null){
							EditText content = (EditText)findViewById(R.id.comment_area);
							if(CommonUtil.isEmpty(content.getText().toString())){
								content.setText(documentVO.getDocDesc());
							}else{
								content.setText(content.getText().toString()+documentVO.getDocDesc());
							}
						}
					}
				}
	        }
	 }
	 /**
	  * Builds the same thumbnail frame as createFrameLayout plus a play icon; the play tag is
	  * prefixed with "play," so it differs from the delete tag.
	  */
	 private FrameLayout createVideoLayout(Bitmap bitmap) {
		ImageView addImage = (ImageView) findViewById(R.id.addImage);
		int width = addImage.getWidth();
		int height = addImage.getHeight();
		FrameLayout frameLayout = TalkUtil.CreateThumbnailFrameLayout(this, width + 40, height + 40);
		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this, bitmap, width, height);
		ImageView delImg = TalkUtil.CreateDelImageView(this);
		delImg.setTag(tag);
		ImageView playImg = TalkUtil.CreatePlayImageView(this);
		playImg.setTag("play,"+tag);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(delImg);
		frameLayout.addView(playImg);
		delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) v.getParent().getParent();
				FrameLayout fl = (FrameLayout) v.getParent();
				ll.removeView(fl);
				if (videoLayout.getChildCount() <= 1) {
				}
		
				Iterator it = videoUriMap.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (key.equals(v.getTag().toString())) {
						videoUriMap.remove(key);
						break;
					}
				}
			}
		});
		playImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String tag =((String) v.getTag()).split(",")[1];
				Iterator it = videoUriMap.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (key.equals(tag)) {
						 String videoPath=videoUriMap.get(tag);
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
	 * Converts bar position to milliseconds as progress × duration / max, multiplied as long to
	 * avoid int overflow: 50 × 200000 / 100 = 100000 ms. Only the last value is applied, when the
	 * finger lifts, and both steps need a live player.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			this.progress = (int) ((long) progress * player.mediaPlayer.getDuration() / seekBar.getMax());
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			player.mediaPlayer.seekTo(progress);
		}
	}
	/**
	 * A single fixed voiceLayout holds the clip instead of a generated row, matching the one-clip
	 * limit in onClick; each call builds a new Player bound to the layout's seek bar.
	 */
	private void createVoiceLayout(String musicPath) {
		voiceLayout.setVisibility(View.VISIBLE);
		musicProgress = (SeekBar)voiceLayout.findViewById(R.id.music_progress);
		player = new Player(musicProgress);
		player.playUrl(musicPath);
		musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		TextView voiceLength=(TextView)voiceLayout.findViewById(R.id.voiceLength);
		voiceLength.setText(MusicUtil.GetMusicTime(player.mediaPlayer));
		ImageView playBtn = (ImageView)voiceLayout.findViewById(R.id.online_play);
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// start on the player's MediaPlayer is called from a new background thread on each
				// tap.
				new Thread(new Runnable() {
					@Override
					public void run() {
						player.mediaPlayer.start();
					}
				}).start();
			}
		});
		 ImageView delImg =(ImageView)voiceLayout.findViewById(R.id.iv_delete);
		 // Stops and drops the player, hides the layout and removes the clip's key, which frees
		 // the voice slot for a new recording.
		 delImg.setTag(tag);
		 delImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(player!=null){
						player.stop();
						player=null;
					}
					voiceLayout.setVisibility(View.GONE);	
				 	Iterator it = voiceUriMap.keySet().iterator();
				 	while(it.hasNext()){
				 		String key = (String) it.next();
				 		if(key.equals(v.getTag().toString())){
				 			voiceUriMap.remove(key);
				 			break;
				 		}
				 	}
				}
			});
	}
}
