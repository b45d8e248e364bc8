/*
 * Records a camera clip of at most ten seconds into a new MP4 file while showing the camera
 * preview on this SurfaceView. Creating the surface opens the camera and starts the preview.
 * record() ends any earlier session, creates the file, reopens the camera, hands it to a
 * MediaRecorder and starts a one-second tick. The tick counts seconds and, at the limit, calls
 * stop() and the listener's no-argument onRecordFinish(). The tick, surface destruction and failed
 * starts all tear down through stop().
 */
package com.brarero.broodon.talk.videoRecord;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview that records a video clip into a file. record() starts recording and a timer
 * that counts seconds; at the maximum length the recording stops and the listener's
 * onRecordFinish() is called.
 */
public class VideoRecordView extends SurfaceView implements SurfaceHolder.Callback {

	/** Longest clip, in seconds. */
	private static final int MAX_RECORD_TIME = 10;

	private Camera mCamera;
	private MediaRecorder mMediaRecorder;
	private File mVecordFile;
	private int mTimeCount;
	private OnRecordFinishListener mOnRecordFinishListener;
	/**
	 * Bound to the main looper, so the tick and the listener callback it makes run on the UI
	 * thread whichever thread calls record().
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Counts the recorded seconds; ends the recording at MAX_RECORD_TIME. */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mTimeCount++;
			// record() resets the count to 0 and posts the first tick after 1000 ms, so the tenth
			// tick, about ten seconds in, sees 10 and ends the clip; getTimeCount() then reads 10
			// until the next record().
			if (mTimeCount >= MAX_RECORD_TIME) {
				stop();
				if (mOnRecordFinishListener != null) {
					mOnRecordFinishListener.onRecordFinish();
				}
			} else {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public interface OnRecordFinishListener {
		void onRecordFinish(String recordVideoPath);

		void onRecordFinish();
	}

	public VideoRecordView(Context context) {
		this(context, null);
	}

	public VideoRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		setKeepScreenOn(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			initCamera();
		} catch (Exception e) {
			// A failure here is only logged, leaving the view without a preview; record() opens
			// the camera again itself.
			Log.e("videoRecord", "camera: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	/** Opens the back camera and shows its preview on this view. */
	private void initCamera() throws IOException {
		if (mCamera != null) {
			freeCameraResource();
		}
		// Camera.open() with no argument opens the first back-facing camera and returns null when
		// there is none, which is turned into an IOException.
		mCamera = Camera.open();
		if (mCamera == null) {
			throw new IOException("no camera");
		}
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewDisplay(getHolder());
		mCamera.startPreview();
	}

	/** Releases the camera. */
	private void freeCameraResource() {
		if (mCamera != null) {
			mCamera.stopPreview();
			// lock() takes the camera back from MediaRecorder, which got it through unlock() in
			// initRecord, before it is released.
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
	}

	/** Creates the file the clip is written to. */
	private void createRecordFile() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator
				+ getContext().getPackageName() + File.separator + "video");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// createTempFile puts generated characters between "recording" and ".mp4", so each clip
		// gets a new file under <external storage>/<package name>/video.
		mVecordFile = File.createTempFile("recording", ".mp4", dir);
	}

	/** Sets up the recorder on the unlocked camera and starts it. */
	private void initRecord() throws IOException {
		mMediaRecorder = new MediaRecorder();
		// The camera must be unlocked before setCamera can hand it to MediaRecorder. The calls
		// after it keep MediaRecorder's required order: sources, then output format, then size,
		// bit rate and encoders, then the output file, prepare() and start().
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setPreviewDisplay(getHolder().getSurface());
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setVideoSize(640, 480);
		mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
		// Marks the file as turned 90 degrees, the same turn setDisplayOrientation(90) gives the
		// preview.
		mMediaRecorder.setOrientationHint(90);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setOutputFile(mVecordFile.getAbsolutePath());
		mMediaRecorder.prepare();
		mMediaRecorder.start();
	}

	/**
	 * Starts recording into a new file and the second counter.
	 */
	public void record(OnRecordFinishListener onRecordFinishListener) throws IOException {
		mOnRecordFinishListener = onRecordFinishListener;
		// Ends any clip in progress before the new file is made; initCamera then reopens the
		// camera this freed.
		stop();
		createRecordFile();
		try {
			initCamera();
			initRecord();
		} catch (IOException e) {
			// Releases whatever was opened before the failure, so a later record() can open the
			// camera again; the file already created stays on disk.
			stop();
			throw e;
		} catch (RuntimeException e) {
			stop();
			throw e;
		}
		mTimeCount = 0;
		mHandler.postDelayed(mTick, 1000);
	}

	/** Stops the counter and the recording and releases the camera; safe to call at any time. */
	public void stop() {
		mHandler.removeCallbacks(mTick);
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				// stopped before any data was written
				Log.e("videoRecord", "stop: " + e.getMessage());
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		freeCameraResource();
	}

	/** The file of the latest recording, or null before the first one. */
	public File getmVecordFile() {
		return mVecordFile;
	}

	/** Seconds recorded so far. */
	public int getTimeCount() {
		return mTimeCount;
	}
}
