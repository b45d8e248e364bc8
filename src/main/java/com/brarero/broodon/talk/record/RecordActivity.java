/*
 * Lists the stored voice recordings under year headers and per-day date markers, with a seek bar
 * and play, delete and edit controls on each row. initData loads the list through VoiceService and
 * createYearLayout rebuilds all rows. Each row gets its own Player, tracked in players so that a
 * rebuild or onDestroy can stop them all. New recordings come from RecordVoicePopupWindow and go
 * on to RecordAddActivity, which edits also use. A delete or a reported save sets isAddVoice,
 * which the back paths return as the "isAddVoice" extra with RESULT_OK.
 */
package com.brarero.broodon.talk.record;

import android.annotation.SuppressLint;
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

public class RecordActivity extends BaseActivity {
	/**
	 * Request code for RecordAddActivity, used both for new recordings and for edits.
	 */
	public static final int ADD_VOICE = 1;
	List<VoiceVO> list = new ArrayList<VoiceVO>();
	/**
	 * Set by a confirmed delete or a save reported by RecordAddActivity, and read by the two back
	 * paths.
	 */
	Boolean isAddVoice = false;
	/** The rows' players, released when the list is rebuilt or the screen goes. */
	List<Player> players = new ArrayList<Player>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		TextView tv_top_title = (TextView)findViewById(R.id.tv_top_title);
		tv_top_title.setText("语音");
		LinearLayout btn_title_left = (LinearLayout)findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isAddVoice){
					Intent intent=new Intent();
					intent.putExtra("isAddVoice", true);
					setResult(RESULT_OK, intent);
				}
				RecordActivity.this.finish();
			}
			
		});
		
		initData();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held Back key is handled; other keys and repeats go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(isAddVoice){
				Intent intent=new Intent();
				intent.putExtra("isAddVoice", true);
				setResult(RESULT_OK, intent);
			}
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	
	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	public void createYearLayout(){
		LinearLayout imageRootLayout = (LinearLayout)findViewById(R.id.imageRootLayout);
		imageRootLayout.removeAllViews();
		// Stopping must happen before clear(), or the previous rows' players could no longer be
		// reached.
		for (Player player : players) player.stop();
		players.clear();
		
		// -1 matches no calendar field, so the first entry always opens a year header and shows
		// its date.
		int oldYear = -1;
		int oldMonth = -1;
		int oldDate = -1;
		
		ArrayList<View> viewList = new ArrayList<View>();
		for(int i=0;i<list.size();i++){
			final VoiceVO recordVO = list.get(i);
			String voiceDateStr = recordVO.getCreateDate();
			Calendar calendar = Calendar.getInstance();
			Date d = null;
			// Falls back to the year-month-day pattern with Chinese separators when the hyphen
			// pattern throws.
			try {
				d = CommonUtil.formateToDate(voiceDateStr, "yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e) {
				e.printStackTrace();
				d = CommonUtil.formateToDate(voiceDateStr, "yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}
			
			// A header is added only when the year differs from the previous entry, so grouping
			// depends on the list order from VoiceService.
			if(oldYear != calendar.get(Calendar.YEAR)){
				View yearView = View.inflate(this, R.layout.image_browse_year_view,null);
				TextView yearTextView = (TextView)yearView.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR)+"年");
				viewList.add(yearView);
			}
			
			View voiceView = View.inflate(this, R.layout.voice_browse_day_view,null);
			
			// Later rows of the same day hide their date and marker but keep the space, so the
			// date shows once per day.
			if(oldMonth == calendar.get(Calendar.MONTH)
					&& oldDate == calendar.get(Calendar.DAY_OF_MONTH)){
				TextView dateTextView = (TextView)voiceView.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView)voiceView.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			}else{
				View emptyLinearLayout = voiceView.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			}
					
			TextView titleTextView = (TextView)voiceView.findViewById(R.id.titleTextView);
			titleTextView.setText(recordVO.getVoiceDesc());
				
			TextView dateTextView = (TextView)voiceView.findViewById(R.id.dateTextView);
			// Date label from IntervalUtil; the time label below shows hours and minutes
			// separately.
			String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(formatDate);
			TextView timeTextView = (TextView)voiceView.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));
			
			viewList.add(voiceView);
			
			
			//录音文件播放控制
			//音频加载进度条
		    final SeekBar musicProgress = (SeekBar) voiceView.findViewById(R.id.music_progress);
		    // Each row gets its own Player, bound to its SeekBar, and loads its file while the
		    // list is built. Every rebuild releases the old players and creates fresh ones.
		    final Player myPlayer = new Player(musicProgress);
		    // Registered right away so the next rebuild or onDestroy stops this row's player too.
		    players.add(myPlayer);
		    
		    // playUrl is called for every row while the list is built, before any play button is
		    // pressed.
		    myPlayer.playUrl(recordVO.getVoicePath());  //这里使用本地音频
		    musicProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        int progress;

		        @Override
		        public void onProgressChanged(SeekBar seekBar, int progress,
										boolean fromUser) {
		            // Converts the bar position into milliseconds: progress × duration ÷ max. For
		            // example, max 100, duration 60000 and progress 25 give 15000.
		            this.progress = progress * myPlayer.mediaPlayer.getDuration()
									/ seekBar.getMax();
		        }

		        @Override
		        public void onStartTrackingTouch(SeekBar seekBar) {
		        }

		        // The seek waits until the finger lifts and uses the last value stored by
		        // onProgressChanged, so a drag does not seek on every step.
		        @Override
		        public void onStopTrackingTouch(SeekBar seekBar) {
		            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
		            myPlayer.mediaPlayer.seekTo(progress);

		        }
		    });
		    ImageView playBtn = (ImageView)voiceView.findViewById(R.id.online_play);
		    playBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Each tap calls start on this row's player from a new background thread.
					new Thread(new Runnable() {

		    		    @Override
		    		    public void run() {
		    		        myPlayer.mediaPlayer.start();
		    		    }
		    		}).start();
				}
		    	
		    });
			  
		    ImageView tv_delete = (ImageView)voiceView.findViewById(R.id.tv_delete);
		    tv_delete.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Deleting asks for confirmation through deleteVoice before anything is
					// removed.
					deleteVoice(recordVO.getVoiceId());
				}
		    	
		    });
		    ImageView iv_edit = (ImageView)voiceView.findViewById(R.id.iv_edit);
		    iv_edit.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					editVoice(recordVO);
				}
		    	
		    });
		    
		    
			
			// Stored for the next entry's year and day comparison.
			oldYear = calendar.get(Calendar.YEAR);
			oldMonth = calendar.get(Calendar.MONTH);
			oldDate = calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		for(int i=0;i<viewList.size();i++){
			imageRootLayout.addView(viewList.get(i));
		}
		
	}
	
	//删除音视频
	public void deleteVoice(final int voiceId){
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除吗?");
		builder.setPositiveButton("确定",  
                new android.content.DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    	AppContext appContext = (AppContext)getApplicationContext();
						VoiceService.deleteVoice(appContext.getDatabase(),voiceId);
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
	//编辑音视频
	public void editVoice(VoiceVO voiceVO){
		Intent intent = new Intent(this, RecordAddActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("voiceVO", voiceVO);
		intent.putExtras(bundle);
		startActivityForResult(intent, ADD_VOICE);
	}

	@Override
	protected void onDestroy() {
		// Stops every row's player when the screen is destroyed.
		super.onDestroy();
		for (Player player : players) player.stop();
	}

	/**
	 * Reloads from the database and rebuilds the rows; called on create, after a delete and after
	 * a reported save.
	 */
	public void initData(){
		AppContext appContext = (AppContext)getApplicationContext();
		list = VoiceService.getVoiceList(appContext.getDatabase());
		createYearLayout();
	}
	

	/**
	 * Shows the recording popup at the bottom of the given view; a finished recording opens
	 * RecordAddActivity with its file as "voicePath".
	 */
	public void addVoice(View view){
		RecordVoicePopupWindow window = new RecordVoicePopupWindow(this);
		//设置layout在PopupWindow中显示的位置
		window.showAtLocation(view,  Gravity.BOTTOM, 0, 0);
		window.setVoiceListener(new RecordVoicePopupWindow.VoiceListener(){

			@Override
			public void onVoiceComplement(String filePath) {
				// An empty path opens nothing.
				if(!CommonUtil.isEmpty(filePath)){
					Intent intent = new Intent(RecordActivity.this, RecordAddActivity.class);
		    		intent.putExtra("voicePath", filePath);
		    		startActivityForResult(intent, ADD_VOICE);
				}
			}
			
		});
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == ADD_VOICE){
        	// The flag takes the returned extra's value, false when the key is absent, and only
        	// true triggers a reload.
        	isAddVoice = data.getExtras().getBoolean("isAddVoice");
        	if(isAddVoice){
        		initData();
        	}
        }
	}


}
