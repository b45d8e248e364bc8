/*
 * Creates one MediaPlayer in the constructor and reuses it: playUrl resets and prepares it for
 * each source, and stop releases it for good. A Runnable posted to a main-thread Handler rereads
 * the position once a second and moves the seek bar, while the buffering callback fills the seek
 * bar's secondary progress. The ticking flag alone starts and ends that loop.
 */
package com.brarero.broodon.talk;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import com.brarero.broodon.util.RequestUtil;

/**
 * Wraps a MediaPlayer for a voice or music file, local or on the server. playUrl prepares without
 * starting; callers start and pause through play()/pause() or the public mediaPlayer. While a seek
 * bar is given, its progress follows the playback once a second.
 */
public class Player implements MediaPlayer.OnBufferingUpdateListener {

	public MediaPlayer mediaPlayer;

	private SeekBar skbProgress;
	/**
	 * Bound to the main looper so the seek bar is always updated on the UI thread, whichever
	 * thread built the Player.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean ticking;

	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			// Once stop has cleared ticking or the player, the runnable returns without reposting
			// itself, which ends the loop.
			if (!ticking || mediaPlayer == null) {
				return;
			}
			try {
				if (mediaPlayer.isPlaying() && skbProgress != null) {
					int duration = mediaPlayer.getDuration();
					if (duration > 0) {
						long position = mediaPlayer.getCurrentPosition();
						// position is a long, so the product cannot overflow an int. Example:
						// 30000 ms into 120000 ms with a max of 100 gives 25.
						skbProgress.setProgress((int) (position * skbProgress.getMax() / duration));
					}
				}
			} catch (IllegalStateException e) {
				// Calls on a player in an unsuited state throw IllegalStateException; the tick
				// logs it and still reposts.
				e.printStackTrace();
			}
			handler.postDelayed(this, 1000);
		}
	};

	public Player(SeekBar skbProgress) {
		this.skbProgress = skbProgress;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
	}

	/**
	 * Sets the source (a server URL goes to the configured server) and prepares it, without
	 * starting.
	 */
	public void playUrl(String url) {
		try {
			// reset returns the player to its idle state, so a new source can be set after an
			// earlier one.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(RequestUtil.serverUrl(url));
			// prepare is synchronous and returns only when the source is ready or has failed; a
			// failure is only logged.
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The tick loop starts once per Player, on the first playUrl made while a seek bar is set;
		// later calls leave the running loop alone.
		if (skbProgress != null && !ticking) {
			ticking = true;
			handler.postDelayed(updateProgress, 1000);
		}
	}

	public void play() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	/**
	 * Stops and releases the player; it cannot be used afterwards.
	 */
	public void stop() {
		ticking = false;
		handler.removeCallbacks(updateProgress);
		if (mediaPlayer != null) {
			try {
				// stop on a player that was never prepared throws IllegalStateException, so it is
				// caught and release still runs.
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (skbProgress != null) {
			// percent runs from 0 to 100. Example: with a max of 1000 and 40 percent, the
			// secondary progress becomes 400.
			skbProgress.setSecondaryProgress(skbProgress.getMax() * percent / 100);
		}
	}
}
