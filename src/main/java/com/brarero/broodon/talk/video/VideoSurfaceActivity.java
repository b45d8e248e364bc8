/*
 * Plays one video full screen in a VideoView built in code, with no layout file. onCreate reads
 * the path from the launching Intent and closes at once when it is empty; otherwise it starts
 * playback with a MediaController, the completion listener closes the screen when playback ends,
 * and onDestroy stops playback.
 */
package com.brarero.broodon.talk.video;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

/**
 * Plays the video given in the "videoPath" extra (a local path or a URL) full screen, and closes
 * when it ends.
 */
public class VideoSurfaceActivity extends Activity {

	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		// Full width and wrapped height, centred in a black frame, so a video whose aspect ratio
		// differs from the screen's shows black bands around it.
		root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		String videoPath = getIntent().getStringExtra("videoPath");
		if (CommonUtil.isEmpty(videoPath)) {
			ToastUtil.show(this, "视频没找到");
			finish();
			return;
		}
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoPath(videoPath);
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		// videoView is assigned before the empty-path exit in onCreate, so it is set here even
		// when the screen closed without playing.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
