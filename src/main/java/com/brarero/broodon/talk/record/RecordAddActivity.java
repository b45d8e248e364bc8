/*
 * Collects a description for a voice recording and saves it, either as a new entry or as an update
 * of an existing one. A new recording arrives as the "voicePath" extra and loads in onCreate. An
 * existing one arrives as the serializable "voiceVO"; its id, description and path are filled in
 * when the window first gains focus. save writes through VoiceService and returns "isAddVoice"
 * true with RESULT_OK.
 */
package com.brarero.broodon.talk.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.talk.Player;
import com.brarero.broodon.talk.VO.VoiceVO;
import com.brarero.broodon.talk.service.VoiceService;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

public class RecordAddActivity extends BaseActivity {
	
	/**
	 * -1 means a new recording; any other value is the id being edited, and save picks saveVoice
	 * or updateVoice by it.
	 */
	int voiceId = -1;
	String voicePath;
	Player myPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_add);
		TextView tv_top_title = (TextView)findViewById(R.id.tv_top_title);
		tv_top_title.setText("");
		LinearLayout btn_title_left = (LinearLayout)findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				RecordAddActivity.this.finish();
			}
			
		});
		
		if(getIntent().hasExtra("voicePath")){
			voicePath = getIntent().getStringExtra("voicePath");
			loadVoice();
		}
		
		
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Setting voiceId inside makes later focus gains skip this block, so the edit fields and
		// player are set up once.
		if(hasFocus && voiceId == -1 && getIntent().getSerializableExtra("voiceVO") != null){
			VoiceVO voiceVO = (VoiceVO)getIntent().getSerializableExtra("voiceVO");
			voiceId = voiceVO.getVoiceId();
			EditText editText = (EditText)findViewById(R.id.voice_desc);
			editText.setText(voiceVO.getVoiceDesc());
			voicePath = voiceVO.getVoicePath();
			loadVoice();
			
		}
	}
	
	/**
	 * Binds a Player to the seek bar and plays it from a background thread on each tap; it must
	 * run after voicePath is set.
	 */
	public void loadVoice(){
		//录音文件播放控制
		//音频加载进度条
	    final SeekBar musicProgress = (SeekBar) findViewById(R.id.music_progress);
	    myPlayer = new Player(musicProgress);
	    myPlayer.playUrl(voicePath);  //这里使用本地音频
	    musicProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        int progress;

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                                      boolean fromUser) {
	            // Bar position to milliseconds: progress × duration ÷ max, so position 50 of 100
	            // on a 30000 ms file gives 15000.
	            this.progress = progress * myPlayer.mediaPlayer.getDuration()
	                    / seekBar.getMax();
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }

	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
	            myPlayer.mediaPlayer.seekTo(progress);

	        }
	    });
	    ImageView playBtn = (ImageView)findViewById(R.id.online_play);
	    playBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

	    		    @Override
	    		    public void run() {
	    		        myPlayer.mediaPlayer.start();
	    		    }
	    		}).start();
			}
	    	
	    });
		  
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player exists only after loadVoice, hence the null check.
		if (myPlayer != null) myPlayer.stop();
	}

	public void save(View view){
		EditText editText = (EditText)findViewById(R.id.voice_desc);
		// An empty description blocks saving and shows a prompt instead.
		if(CommonUtil.isEmpty(editText.getText().toString())){
			ToastUtil.show(this, "请输入语音描述!");
		}else{
			AppContext appContext = (AppContext)getApplicationContext();
			if(voiceId == -1){
				// Both paths store the current date-time, so an edited recording's date is
				// refreshed too.
				VoiceService.saveVoice(appContext.getDatabase(), voicePath, editText.getText().toString(), 0, CommonUtil.getCurrentDateTime());
			}else{
				VoiceService.updateVoice(appContext.getDatabase(), voicePath, editText.getText().toString(), 0, CommonUtil.getCurrentDateTime(),voiceId);
			}
			Intent intent=new Intent();
			// Tells RecordActivity to reload its list.
			intent.putExtra("isAddVoice", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
