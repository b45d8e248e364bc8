/*
 * Creates or edits one music entry: it shows a track's title and artist, lets the track be played,
 * and stores it with a description. A new entry arrives as a 'musicPath' extra read in onCreate,
 * and an edited one as a 'musicVO' extra read on the first window focus, which also sets musicId.
 * loadMusic fills the track views and wires playback from musicPath. save inserts a row when
 * musicId is -1 and updates the row otherwise.
 */
package com.brarero.broodon.talk.music;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.service.MusicService;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.io.IOException;
import java.util.Map;

public class MusicAddActivity extends Activity {
	MediaPlayer myPlayer;
	String musicPath;
	String title;
	String artist;
	/**
	 * -1 marks a new entry; the edit path replaces it with the stored id, and that keeps
	 * onWindowFocusChanged from loading the entry again.
	 */
	int musicId = -1;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_add);

		TextView title = (TextView) this.findViewById(R.id.tv_top_title);
		title.setText("");

		LinearLayout btn_title_left = (LinearLayout) this
				.findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myPlayer.stop();
				finish();
			}
		});
		if (myPlayer == null) {
			myPlayer = new MediaPlayer();
		}
		// 新增音乐：使用传入的音乐文件路径
		if (getIntent().hasExtra("musicPath")) {
			musicPath = getIntent().getStringExtra("musicPath");
			loadMusic();
		}
	}

	public void loadMusic() {
		TextView artistTextView = (TextView) findViewById(R.id.artist);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		final ImageButton plays = (ImageButton) findViewById(R.id.bt_list_play);
		final ImageButton stop = (ImageButton) findViewById(R.id.bt_list_stop);
		// Title and artist are read from the 'title' and 'artist' keys and kept in fields so that
		// save can store them.
		Map<String, String> map = MusicUtil.GetMusicInfo(this, musicPath);
		artist = map.get("artist");
		title = map.get("title");
		artistTextView.setText(artist);
		titleTextView.setText(title);

		plays.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// reset drops the previous source, so the same path can be played again after
					// stop.
					myPlayer.reset();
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

		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myPlayer.isPlaying()) {
					myPlayer.stop();
				}
				plays.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
			}
		});

		// A single completion listener for the screen switches the buttons back when the track
		// ends.
		myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				plays.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 编辑音乐
		if (hasFocus && musicId == -1 && getIntent().getSerializableExtra("musicVO") != null) {
			MusicVO musicVO = (MusicVO) getIntent().getSerializableExtra(
					"musicVO");
			musicId = musicVO.getMusicId();		
			EditText editText = (EditText) this
					.findViewById(R.id.music_desc);
			editText.setText(musicVO.getMusicDesc());
			musicPath = musicVO.getMusicPath();
			loadMusic();
		}
	}

	public void save(View view) {
		EditText editText = (EditText) this.findViewById(R.id.music_desc);
		// An empty description stops the save with a toast, and nothing is written.
		if (CommonUtil.isEmpty(editText.getText().toString())) {
			ToastUtil.show(this, "请输入音乐描述!");
			return;
		}
		AppContext appContext = (AppContext) getApplicationContext();
		// Both the insert and the update pass the current date and time along with the path,
		// description, title and artist.
		if (musicId == -1) {
			MusicService.saveMusic(appContext.getDatabase(), musicPath,
					editText.getText().toString(), title, artist,  CommonUtil.getCurrentDateTime());
		} else {
			MusicService.updateMusic(appContext.getDatabase(), musicPath,
					editText.getText().toString(), title, artist, CommonUtil.getCurrentDateTime(), musicId);
		}				
		Intent intent = new Intent();
		// The caller reads this flag to decide whether to reload its list.
		intent.putExtra("isAddMusic", true);
		setResult(RESULT_OK, intent);
		myPlayer.stop();
		finish();		
	}

	@Override
	protected void onDestroy() {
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
