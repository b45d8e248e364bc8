/*
 * Lists the stored music entries under year headers and per-day date markers, lets the user
 * preview any entry, and hands the chosen entry back to the caller. initData loads the list from
 * the database through MusicService, and createYearLayout rebuilds every row from it. A single
 * MediaPlayer is shared by all rows and reset for each play, so only one entry sounds at a time.
 * Deleting an entry, or a save reported by MusicAddActivity, sets isAddMusic. Both back paths then
 * return that flag with RESULT_OK so the caller can reload. Adding runs the system audio picker,
 * then MusicAddActivity, and comes back through onActivityResult.
 */
package com.brarero.broodon.talk.music;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.service.MusicService;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;
import com.brarero.util.SelectFileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MusicSelectActivity extends BaseActivity  {
	
	/**
	 * Request code for MusicAddActivity, used for both adding and editing; onActivityResult
	 * matches it to decide whether to reload the list.
	 */
	public static final int ADD_MUSIC = 1;
	/**
	 * Request code for the system audio picker started by addMusic.
	 */
	public static final int SELECT_MUSIC_BY_PICK_PHOTO = 4;
	/**
	 * The one player every row uses; created in onCreate, stopped on each way out of the screen
	 * and released in onDestroy.
	 */
	MediaPlayer myPlayer ;
	List<MusicVO> list = new ArrayList<MusicVO>();
	/**
	 * Becomes true after a delete or a reported save; the back button and title button turn it
	 * into the "isAddMusic" result extra.
	 */
	Boolean isAddMusic = false;
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		TextView tv_top_title = (TextView)findViewById(R.id.tv_top_title);
		tv_top_title.setText("音乐");
		findViewById(R.id.addFrameLayout).setVisibility(View.GONE);
		LinearLayout btn_title_left = (LinearLayout)findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only a changed list sets a result here; otherwise the caller gets the default
				// result.
				if(isAddMusic){
					Intent intent=new Intent();
					intent.putExtra("isAddMusic", true);
					setResult(RESULT_OK, intent);
				}
				myPlayer.stop();
				MusicSelectActivity.this.finish();
			}
			
		});
		if(myPlayer == null){
			myPlayer = new MediaPlayer();
		}
		initData();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held Back key is handled; repeats and other keys go to the
		// superclass, and returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(isAddMusic){
				Intent intent=new Intent();
				intent.putExtra("isAddMusic", true);
				setResult(RESULT_OK, intent);
			}
			myPlayer.stop();
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Reloads the whole list and redraws it; called on create, after a confirmed delete and after
	 * MusicAddActivity reports a save.
	 */
	public void initData(){
		AppContext appContext = (AppContext)getApplicationContext();
		list = MusicService.getMusicList(appContext.getDatabase());
		createYearLayout();
	}
	
	@SuppressLint("SimpleDateFormat")
	public void createYearLayout(){
		LinearLayout musicRootLayout = (LinearLayout)findViewById(R.id.musicRootLayout);
		// The method runs again after each change, so the old rows are cleared first.
		musicRootLayout.removeAllViews();
		
		// -1 matches no real calendar field, so the first entry always gets a year header and a
		// visible date.
		int oldYear = -1;
		int oldMonth = -1;
		int oldDate = -1;
		
		ArrayList<View> viewList = new ArrayList<View>();
		for(int i=0;i<list.size();i++){
			final MusicVO musicVO = list.get(i);
			String musicDateStr = musicVO.getCreateDate();
			Calendar calendar = Calendar.getInstance();
			Date d = null;
			// The hyphen pattern is tried first; if it throws, the year-month-day pattern with
			// Chinese separators is tried outside the try block.
			try {
				d = CommonUtil.formateToDate(musicDateStr, "yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e1) {
				e1.printStackTrace();
				d = CommonUtil.formateToDate(musicDateStr, "yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}
			
			if(oldYear != calendar.get(Calendar.YEAR)){
				View yearView = View.inflate(this, R.layout.image_browse_year_view,null);
				TextView yearTextView = (TextView)yearView.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR)+"年");
				viewList.add(yearView);
			}
			
			View musicView = View.inflate(this, R.layout.music_browse_day_select,null);
			
			// Same month and day as the previous row: the date label and its marker become
			// INVISIBLE, so they keep their space and only the first row of a day shows the date.
			if(oldMonth == calendar.get(Calendar.MONTH)
					&& oldDate == calendar.get(Calendar.DAY_OF_MONTH)){
				TextView dateTextView = (TextView)musicView.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView)musicView.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			}else{
				// The first row of a day shows the spacer block instead.
				View emptyLinearLayout = musicView.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			}
			TextView descTextView = (TextView)musicView.findViewById(R.id.descTextView);
			descTextView.setText(musicVO.getMusicDesc());
				
			TextView dateTextView = (TextView)musicView.findViewById(R.id.dateTextView);
			// The date label comes from IntervalUtil using the parsed time, while the time label
			// separately shows hours and minutes.
			String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(formatDate);
			TextView timeTextView = (TextView)musicView.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));
			
			// Rows are collected here and attached to the root layout after the loop.
			viewList.add(musicView);
			
			TextView titleTextView = (TextView)musicView.findViewById(R.id.title);
			titleTextView.setText(musicVO.getMusicTitle());
			
			TextView artistTextView = (TextView)musicView.findViewById(R.id.artist);
			artistTextView.setText(musicVO.getMusicArtist());
			
			final ImageButton plays = (ImageButton) musicView.findViewById(R.id.bt_list_play);
			final ImageButton stop = (ImageButton) musicView.findViewById(R.id.bt_list_stop);
			
			//点击播放
			plays.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					try {
						// reset puts the shared player back to idle whatever it was doing, which
						// is required before a new data source can be set.
						myPlayer.reset();
						myPlayer.setDataSource(musicVO.getMusicPath());
						//播放完成后显示开始按钮: the row that plays gets its buttons back
						myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							public void onCompletion(MediaPlayer mp){
								plays.setVisibility(View.VISIBLE);
								stop.setVisibility(View.GONE);
							}
						});
						if (!myPlayer.isPlaying()) {	
								// prepare is synchronous and blocks the UI thread until the file
								// is ready.
								myPlayer.prepare();
								myPlayer.start();
						}else{
								myPlayer.pause();
						}
						// The row shows its stop button while its file plays.
						plays.setVisibility(View.GONE);
						stop.setVisibility(View.VISIBLE);
					} catch (IOException e) {
						// A failure from setDataSource or prepare is only logged, and the buttons
						// keep their previous state.
						e.printStackTrace();
					}		
				}					
			});
			//点击停止
			stop.setOnClickListener(new View.OnClickListener(){
					
					public void onClick(View arg0){
						// stop is called only while playing; either way the row returns to showing
						// play.
						if(myPlayer.isPlaying()){
							myPlayer.stop();
						}	
						plays.setVisibility(View.VISIBLE);
						stop.setVisibility(View.GONE);
						
					}			
			});
			
			// Remembered for the comparison with the next entry.
			oldYear = calendar.get(Calendar.YEAR);
			oldMonth = calendar.get(Calendar.MONTH);
			oldDate = calendar.get(Calendar.DAY_OF_MONTH);
			
			final ImageView radioImageView = (ImageView)musicView.findViewById(R.id.radioImageView);
			radioImageView.setTag(i);
			radioImageView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Choosing an entry returns it as the serializable "musicVO" extra with
					// RESULT_OK, which replaces any "isAddMusic" result, then stops playback and
					// closes.
					radioImageView.setImageResource(R.drawable.gs);
					Intent retData = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("musicVO", musicVO);
					retData.putExtras(bundle);
					setResult(RESULT_OK,retData);
					myPlayer.stop();
					finish();
				}
				
			});
		}
		
		for(int i=0;i<viewList.size();i++){
			musicRootLayout.addView(viewList.get(i));
		}
	}
	//添加音乐
	public void addMusic(View view){
		Intent intent = new Intent();
		intent.setType("audio/*"); 
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, MusicSelectActivity.SELECT_MUSIC_BY_PICK_PHOTO);
	}
	
	//删除音乐
	public void deleteMusic(final int musicId){
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除吗?");
		builder.setPositiveButton("确定",  
                new android.content.DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    	AppContext appContext = (AppContext)getApplicationContext();
                		MusicService.deleteMusic(appContext.getDatabase(),musicId);
                		initData();
                		isAddMusic = true;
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
	//编辑音乐
	public void editMusic(MusicVO musicVO){
		Intent intent = new Intent(this, MusicAddActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("musicVO", musicVO);
		intent.putExtras(bundle);
		startActivityForResult(intent, ADD_MUSIC);
	}
	
	@SuppressLint("InflateParams")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == MusicSelectActivity.SELECT_MUSIC_BY_PICK_PHOTO) {
            // An OK result without data only shows a prompt to choose a music file.
            if(data == null){
            	Toast.makeText(this, "选择音乐文件",Toast.LENGTH_LONG).show();
            	return;
            }
            Uri uri = data.getData();
            // The content Uri is turned into a file path by SelectFileUtil and passed to
            // MusicAddActivity as "musicPath".
            String path = SelectFileUtil.getInstance().getPath(this, uri);
    		Intent intent = new Intent(this,MusicAddActivity.class);
    		intent.putExtra("musicPath", path);
    		startActivityForResult(intent, ADD_MUSIC);
    		
        }else if(resultCode == RESULT_OK && requestCode == ADD_MUSIC){
        	// The flag takes the value of the returned extra; getBoolean yields false when the key
        	// is absent.
        	isAddMusic = data.getExtras().getBoolean("isAddMusic");
        	if(isAddMusic){
        		initData();
        	}
        }
	}
	/**
	 * Frees the shared player, stopping it first when it is still playing.
	 */
	@Override
	protected void onDestroy() {
		if(myPlayer!=null && myPlayer.isPlaying()==true){
			myPlayer.stop();
			myPlayer.release();
		}
		if(myPlayer != null){
			myPlayer.release();
		}
		super.onDestroy();
	}
	
	

}
