/*
 * Creates or edits one video record: the user attaches a clip by recording it or picking one from
 * the device, enters a description, and saves through VideoService. Each attached clip becomes a
 * thumbnail frame inserted into videoLayout and an entry in videoUriMap, keyed by the running tag
 * counter. The frame's delete and play icons carry that tag so they can find their entry again.
 * When a VideoVO extra is present, onWindowFocusChanged preloads it and sets videoId, which makes
 * save update that id instead of inserting. A successful save returns RESULT_OK with
 * isAddVideo=true.
 */
package com.brarero.broodon.talk.video;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.controller.ActionSheet;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.talk.TalkUtil;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.service.VideoService;
import com.brarero.broodon.talk.videoRecord.VideoRecordActivity;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VideoAddActivity extends FragmentActivity implements ActionSheet.ActionSheetListener{
	Uri photoUri;
	public static final int LOGIN = 1;
	/**
	 * Request code for VideoRecordActivity, whose result carries the file path in a
	 * recordVideoPath extra.
	 */
	public static final int SELECT_PIC_BY_CAMER_VIDEO = 1;
	public static final int SELECT_PIC_BY_PICK_VIDEO = 2;
	
	LinearLayout videoLayout ;
	
	/**
	 * Maps the string form of a frame's tag to that clip's file path. save joins the values, and
	 * the frame icons look entries up by tag.
	 */
	Map<String, String> videoUriMap = new HashMap<String, String>(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_add);
		TextView topTitle = (TextView) findViewById(R.id.tv_top_title);
		topTitle.setText("视频");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoAddActivity.this.finish();
			}
		});
		
		videoLayout = (LinearLayout)findViewById(R.id.videoLayout);
	}
	
		/**
		 * Next tag to hand out. It is only ever incremented, so a removed frame's number is not
		 * reused.
		 */
		int tag = 0;
		/**
		 * Stays -1 for a new record; any other value is the id that save updates.
		 */
		int videoId = -1;
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// This runs on focus rather than in onCreate because addVideo's width and height, used
			// to size the thumbnail, are only known after layout. The videoId check keeps the
			// preload from repeating on later focus gains.
			if(hasFocus){
				if(videoId == -1 && getIntent().getSerializableExtra("videoVO") != null){
					VideoVO videoVO = (VideoVO) getIntent().getSerializableExtra("videoVO"); 
					videoId = videoVO.getVideoId();
					EditText editText = (EditText) findViewById(R.id.video_desc);
					editText.setText(videoVO.getVideoDesc());
					
					String videoPath = videoVO.getVideoPath();
					Bitmap bitmap = BitmapUtils.getVideoThumbnail(videoPath, findViewById(R.id.addVideo).getWidth(), findViewById(R.id.addVideo).getHeight(), Thumbnails.MINI_KIND);
					
					FrameLayout frameLayout = createVideoLayout(bitmap);
					// Inserts the frame before videoLayout's last child, so that child stays at
					// the end.
					videoLayout.addView(frameLayout, videoLayout.getChildCount() - 1);
					
					videoUriMap.put("" + tag, videoPath);
					tag++;
					// Once videoLayout holds more than one child the addVideo view is hidden. The
					// delete handler shows it again when the count drops to one or less.
					if(videoLayout.getChildCount() > 1){
						findViewById(R.id.addVideo).setVisibility(View.GONE);
					}
				}
			}
		}

	public void addVideoOnClick(View v) {
		this.setTheme(R.style.ActionSheetStyleIOS7);
		showActionSheet();
	}

	private ActionSheet actionSheet;

	public void showActionSheet() {
		actionSheet = ActionSheet.createBuilder(VideoAddActivity.this, getFragmentManager()).setCancelButtonTitle("取   消").setOtherButtonTitles("摄像", "从本地选择").setCancelableOnTouchOutside(true).setListener(this).show();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		Intent intent = new Intent();
		// Index 0 is the record option; any other index opens the system picker.
		if (index == 0) {
			// Replaces the empty Intent created above with an explicit one for
			// VideoRecordActivity.
			intent = new Intent(VideoAddActivity.this, VideoRecordActivity.class);
			startActivityForResult(intent, SELECT_PIC_BY_CAMER_VIDEO);
			
		} else {
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(intent, SELECT_PIC_BY_PICK_VIDEO);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == SELECT_PIC_BY_PICK_VIDEO) {
            if (data == null) {
                Toast.makeText(this, "选择视频文件出错", Toast.LENGTH_LONG).show();
                return;
            } else {
                Uri uri = data.getData();
                // Without an authority, the URI is treated as a plain file URI and its path is
                // used directly. With one, the real file path is looked up from the provider's
                // DATA column.
                String path = uri.getPath();
                if(!CommonUtil.isEmpty(uri.getAuthority())){
					//authority is not empty, using provider content
                	Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
                	// Gives up with a toast when the provider returns no cursor, no row, or no
                	// DATA column. The cursor is closed on both branches.
                	if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Video.Media.DATA) < 0) {
                		if (cursor != null) cursor.close();
                		ToastUtil.show(this, "视频没找到");
                		return;
                	} else {
                		cursor.moveToFirst();
                		path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                		cursor.close();
                		cursor = null;
                	}
                }
                
                // Sizes the thumbnail to the addVideo view so the new frame matches it.
                Bitmap bitmap = BitmapUtils.getVideoThumbnail(path, findViewById(R.id.addVideo).getWidth(), findViewById(R.id.addVideo).getHeight(), Thumbnails.MINI_KIND);
                
                FrameLayout frameLayout = createVideoLayout(bitmap);
        		videoLayout.addView(frameLayout,videoLayout.getChildCount()-1);
        		
        		// Registers the path under the current tag before incrementing it. This matches
        		// the tag that createVideoLayout has just stamped on the frame's icons.
        		videoUriMap.put("" + tag, path);
        		tag++;
        		if(videoLayout.getChildCount() > 1){
        			findViewById(R.id.addVideo).setVisibility(View.GONE);
        		}
                
            }
        } else if(resultCode == RESULT_OK && requestCode == SELECT_PIC_BY_CAMER_VIDEO){
        	if (data == null) {
                Toast.makeText(this, "录制的视频出错", Toast.LENGTH_LONG).show();
                return;
            } else {
            	// The recorder returns the path as an extra rather than as a data URI.
            	String recordViedoPath = data.getExtras().getString("recordVideoPath");
            	Log.i("recordVideoPath", recordViedoPath);
            	Bitmap bitmap = BitmapUtils.getVideoThumbnail(recordViedoPath, findViewById(R.id.addVideo).getWidth(), findViewById(R.id.addVideo).getHeight(), Thumbnails.MINI_KIND);
                
                FrameLayout frameLayout = createVideoLayout(bitmap);
        		videoLayout.addView(frameLayout,videoLayout.getChildCount()-1);
        		
        		videoUriMap.put(""+tag, recordViedoPath);
        		tag++;
        		if(videoLayout.getChildCount() > 1){
        			findViewById(R.id.addVideo).setVisibility(View.GONE);
        		}
            }
        }
		
	}
	
	/**
	 * Extracts a frame with MediaMetadataRetriever. It returns null if the path cannot be opened
	 * or no frame comes back, and the finally block releases the retriever whatever happens.
	 */
	@TargetApi(10)
	public Bitmap getVideoThumbnail(String filePath) {
	    Bitmap bitmap = null;
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    try {
	      retriever.setDataSource(filePath);
	      bitmap = retriever.getFrameAtTime();
	    }
	    catch (IllegalArgumentException ex)
	    {
	      ex.printStackTrace();
	    }
	    catch (RuntimeException ex)
	    {
	      ex.printStackTrace();
	    }
	    finally {
	      try {
	        retriever.release();
	      }
	      catch (Exception ex)
	      {
	        ex.printStackTrace();
	      }
	    }

	    return bitmap;
	  }
	
	/**
	 * Builds a frame 40 larger in each dimension than addVideo, holding a thumbnail of addVideo's
	 * size plus delete and play icons tagged with the current tag value.
	 */
	private FrameLayout createVideoLayout(Bitmap bitmap){
		int width = findViewById(R.id.addVideo).getWidth();
		int height = findViewById(R.id.addVideo).getHeight();
		// frame is padded around the thumbnail to leave room for the delete and play icons
		FrameLayout fl = TalkUtil.CreateThumbnailFrameLayout(this, width + 40, height + 40);
		LinearLayout ll = TalkUtil.CreateThumbnail(this, bitmap, width, height);
		ImageView delImg = TalkUtil.CreateDelImageView(this);
		// delImg holds the Integer tag, whose toString equals the map key "" + tag. playImg holds
		// "play,N", which is later split on the comma to recover N.
		delImg.setTag(tag);
		ImageView playImg = TalkUtil.CreatePlayImageView(this);
		playImg.setTag("play,"+tag);
		
		fl.addView(ll);
		fl.addView(delImg);
		fl.addView(playImg);
    	delImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon's parent is the frame and the frame's parent is videoLayout, so this
				// removes exactly that clip's frame.
				LinearLayout ll = (LinearLayout)v.getParent().getParent();
				FrameLayout fl = (FrameLayout)v.getParent();
				ll.removeView(fl);
				
				// Removes the matching entry and stops at once, so the iterator is not advanced
				// after the map has changed.
				Set<String> keys = videoUriMap.keySet();
				java.util.Iterator<String> it = keys.iterator();
				while(it.hasNext()){
					String key = it.next();
					if(key.equals(v.getTag().toString())){
						videoUriMap.remove(key);
						break;
					}
				}
				// Once no clip frames remain, the add button reappears.
				if(videoLayout.getChildCount() <= 1){
					findViewById(R.id.addVideo).setVisibility(View.VISIBLE);
				}
			}
		});
    	
    	playImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recovers the tag number, e.g. "play,0" gives "0".
				String tag = (((String)v.getTag()).split(","))[1];
				
				Set<String> keys = videoUriMap.keySet();
				java.util.Iterator<String> it = keys.iterator();
				// Scans the keys for that tag and opens the matching path in an external video
				// player.
				while(it.hasNext()){
					String key = it.next();
					if(key.equals(tag)){
						String videoPath = videoUriMap.get(tag);

						Uri uri = Uri.fromFile(new File(videoPath));                             
						Intent intent = new Intent(Intent.ACTION_VIEW);                  
						intent.setDataAndType(uri, "video/*");                             
						startActivity(intent);   
					}
				}
				
			}
		});
		
		
		return fl;
	}
	
	public void save(View view){
		EditText editText = (EditText) findViewById(R.id.video_desc);
		// The description is required before anything else is checked.
		if(CommonUtil.isEmpty(editText.getText().toString())){
			ToastUtil.show(this, "请输入视频描述!");
		} else {
			// Concatenates every stored path with no separator. With a single clip the result is
			// exactly that path; an empty map gives an empty string, which triggers the prompt
			// below.
			StringBuffer videoPath  = new StringBuffer();
			for(String key : videoUriMap.keySet()){
				videoPath.append(videoUriMap.get(key));
			}
			
			if(CommonUtil.isEmpty(videoPath.toString())){
				ToastUtil.show(this, "请至少选择一个视频!");
			} else {
				AppContext appContext=(AppContext)getApplicationContext();
				// An existing id means update. Both branches store the current time as the
				// record's date.
				if(videoId != -1){
					VideoService.updateVideo(appContext.getDatabase(), videoPath.toString(), editText.getText().toString(),CommonUtil.getCurrentDateTime(), videoId);
				} else {
					VideoService.saveVideo(appContext.getDatabase(), videoPath.toString(), editText.getText().toString(),CommonUtil.getCurrentDateTime());
				} 
				
				// Tells VideoActivity to reload its list.
				Intent intent = new Intent();
				intent.putExtra("isAddVideo", true);
				VideoAddActivity.this.setResult(RESULT_OK, intent);
				VideoAddActivity.this.finish();
			}  
			
		}
		
	}
}
