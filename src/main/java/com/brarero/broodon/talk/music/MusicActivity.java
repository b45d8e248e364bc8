/*
 * Lists the saved music entries as a timeline grouped by year and day, with play, stop, edit and
 * delete controls on each row. initData reads the list from the database and createYearLayout
 * rebuilds every row; a delete, or a successful add or edit, calls initData again. All rows share
 * one MediaPlayer, created in onCreate and released in onDestroy. isAddMusic records that the
 * stored list has changed, and in that case both the title-bar back button and the hardware back
 * key return RESULT_OK with the flag before finishing. New tracks go through a system audio picker
 * and then MusicAddActivity.
 */
package com.brarero.broodon.talk.music;

import android.app.Activity;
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

public class MusicActivity extends Activity {
	/**
	 * Request code for the audio picker that addMusic starts.
	 */
	public static final int SELECT_MUSIC_BY_PICK_PHOTO = 4;
	/**
	 * Request code for MusicAddActivity, used for both new and edited entries.
	 */
	public static final int ADD_MUSIC = 1;
	List<MusicVO> list=new ArrayList<MusicVO>();
	/**
	 * Set after a delete or a successful add or edit; if it stays false, going back finishes
	 * without setting a result.
	 */
	Boolean isAddMusic = false;
	/**
	 * One player serves the play and stop buttons of every row.
	 */
	MediaPlayer myPlayer;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		
		TextView title=(TextView)this.findViewById(R.id.tv_top_title);
		title.setText("音乐");
		
		LinearLayout btn_title_left = (LinearLayout) this.findViewById(R.id.btn_title_left);	
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAddMusic ) {
					Intent intent = new  Intent();
					intent.putExtra("isAddMusic", true);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		if (myPlayer == null) {
			myPlayer = new MediaPlayer();	
		}		
		initData();		
	}
	
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Only the first back-key event is handled, so holding the key does not repeat the finish;
        // other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { 
        	if (isAddMusic) {
				Intent intent = new  Intent();
				intent.putExtra("isAddMusic", true);
				setResult(RESULT_OK, intent);    		
        	}
        	finish();
            return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }        
    }
    
	public void initData(){									
		AppContext appContext = (AppContext) getApplicationContext();
		list =MusicService.getMusicList(appContext.getDatabase());	
		createYearLayout();								
	}

	public void createYearLayout(){
		LinearLayout musicRootLayout = (LinearLayout) findViewById(R.id.musicRootLayout);
		musicRootLayout.removeAllViews();
		// Starting at -1 gives the first row a year header and a visible date label.
		int year=-1;
		int month=-1;
		int date=-1;
		ArrayList<View> viewList = new ArrayList<View>();						
		
		for(int i=0;i<list.size();i++){
			final MusicVO musicVO=list.get(i);			
		
			String musicDateStr = musicVO.getCreateDate();			
			Calendar calendar = Calendar.getInstance();
			Date d;
			// On any exception the dash pattern falls back to the 年/月/日 pattern; a failure inside
			// the fallback propagates out of this method.
			try {
			    d = CommonUtil.formateToDate(musicDateStr, "yyyy-MM-dd HH:mm:ss");
			    calendar.setTime(d);
			} catch (Exception e1) {
			    e1.printStackTrace();
			    d = CommonUtil.formateToDate(musicDateStr, "yyyy年MM月dd日 HH:mm:ss");
			    calendar.setTime(d);
			}
			// A year header is added only when the year differs from the previous row's.
			if (year != calendar.get(Calendar.YEAR)){
				View yearLayout = View.inflate(this,R.layout.image_browse_year_view,null);
				TextView yearTextView = (TextView) yearLayout.findViewById(R.id.yearTextView);					
				yearTextView.setText((calendar.get(Calendar.YEAR))+"年");
				viewList.add(yearLayout);				
			}
															
			View dayLayout=View.inflate(this,R.layout.music_browse_day_view,null);
			// A row with the same month and day as the previous one hides its date label and dot;
			// a row that starts a new day shows the spacer instead.
			if (month == calendar.get(Calendar.MONTH) && date == calendar.get(Calendar.DATE)){
				TextView dateTextView=(TextView)dayLayout.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView)dayLayout.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			} else {
				View emptyLinearLayout = dayLayout.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);	
			}							
					
			TextView descTextView=(TextView)dayLayout.findViewById(R.id.descTextView);
			descTextView.setText(musicVO.getMusicDesc());					
					
			TextView dateTextView=(TextView)dayLayout.findViewById(R.id.dateTextView);
			String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(formatDate);
					
			TextView timeTextView=(TextView)dayLayout.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");			
			timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));							
			viewList.add(dayLayout);
					
			TextView titleTextView=(TextView)dayLayout.findViewById(R.id.title);
			titleTextView.setText(musicVO.getMusicTitle());
			
			TextView artistTextView=(TextView)dayLayout.findViewById(R.id.artist);
			artistTextView.setText(musicVO.getMusicArtist());
			
	        final ImageButton plays = (ImageButton) dayLayout.findViewById(R.id.bt_list_play);
	        final ImageButton stop = (ImageButton) dayLayout.findViewById(R.id.bt_list_stop);
	        
			plays.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					try {
						// reset returns the shared player to idle and drops the previous track, so
						// starting one row cuts off any other; the completion listener set next
						// replaces the one left by the earlier row.
						myPlayer.reset();
						myPlayer.setDataSource(musicVO.getMusicPath());
						// The entry that plays gets its buttons back when its track ends.
						myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
								plays.setVisibility(View.VISIBLE);
								stop.setVisibility(View.GONE);
							}
						});
						if( !myPlayer.isPlaying()){
							myPlayer.prepare();
		                    myPlayer.start();		                    
		                } else {
		                    myPlayer.pause();
		                }				            
						// Play hides itself and shows stop; if setDataSource or prepare throws an
						// IOException, this swap is skipped and the error is only logged.
						plays.setVisibility(View.GONE);
						stop.setVisibility(View.VISIBLE);						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			
			stop.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){ 
					// The player is stopped only if it is playing, but the buttons are swapped
					// back in either case.
					if (myPlayer.isPlaying()) {
						myPlayer.stop();
					}
					plays.setVisibility(View.VISIBLE);
					stop.setVisibility(View.GONE);
				}
			});
			
			ImageView tv_delete = (ImageView)dayLayout.findViewById(R.id.tv_delete);
			tv_delete.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Deletion is by id and asks for confirmation first.
					deleteMusic(musicVO.getMusicId());
				}
			});
			
			ImageView iv_edit = (ImageView)dayLayout.findViewById(R.id.iv_edit);
			iv_edit.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					editMusic(musicVO);
				}
			});						
			year=calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DATE);
		}								
		for(int j=0;j<viewList.size();j++){
			musicRootLayout.addView(viewList.get(j));
		}			
	}
	
	public void addMusic(View view) {
		Intent intent = new Intent();
		intent.setType("audio/*"); 
        intent.setAction(Intent.ACTION_GET_CONTENT); 
        // The chosen file comes back in onActivityResult under SELECT_MUSIC_BY_PICK_PHOTO.
        startActivityForResult(intent, SELECT_MUSIC_BY_PICK_PHOTO);
	}
	
	public void deleteMusic(final int musicId) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除吗?");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppContext appContext = (AppContext) getApplicationContext();
				MusicService.deleteMusic(appContext.getDatabase(), musicId);
				// After deleting, the rows are rebuilt and the flag is set so the caller is told
				// when this screen closes.
				initData();
				isAddMusic=true;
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
	
	public void editMusic(MusicVO musicVO) {
		Intent intent = new Intent(MusicActivity.this,MusicAddActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("musicVO",musicVO);
    	intent.putExtras(bundle);
    	startActivityForResult(intent, ADD_MUSIC);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == SELECT_MUSIC_BY_PICK_PHOTO) {//选择音乐文件
			// A RESULT_OK that carries no data only shows a toast asking for a file.
			if(data == null){
				Toast.makeText(this, "选择音乐文件", Toast.LENGTH_LONG).show();
			} else {
				Uri uri = data.getData();				
				// The content Uri is turned into a file path, which MusicAddActivity receives as
				// the 'musicPath' extra.
				String musicPath = SelectFileUtil.getInstance().getPath(this, uri);
				Intent intent = new Intent(MusicActivity.this,MusicAddActivity.class);
				intent.putExtra("musicPath", musicPath);
				startActivityForResult(intent, ADD_MUSIC);
								
			}
		} else if (resultCode == RESULT_OK && requestCode == ADD_MUSIC) {//新增或编辑音乐
			// The flag is taken from the result, and when it is true the rows are rebuilt from the
			// database.
			isAddMusic = data.getExtras().getBoolean("isAddMusic");
			if(isAddMusic){	
				initData();
			}
		}
	}
   
    @Override
    protected void onDestroy() {    	
        // A player that is still playing is stopped before it is released.
        if (myPlayer != null && myPlayer.isPlaying()) {
        	myPlayer.stop();
        	myPlayer.release();
     	}        
        if (myPlayer != null) {
        	myPlayer.release();        	
        }        
		super.onDestroy();
	}
    
}
