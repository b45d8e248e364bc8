/*
 * Records microphone audio to an AMR file on a full screen, then plays it back or returns its
 * path. One button switches between idle and recording: a start builds or reuses a MediaRecorder,
 * writes to a new timestamped file and begins a loop that sets the button image from the input
 * level every 200 ms. A stop releases the recorder, which ends that loop. The complete button
 * returns the last file path as "recordVoicePath" with RESULT_OK.
 */
package com.brarero.broodon.talk.record;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import java.io.File;
import java.text.SimpleDateFormat;

public class RecordVoiceActivity extends Activity {

	private MediaRecorder myRecorder;
	private ImageButton record_image_btn;
	private TextView record_desc;
	private Button play_btn;
	private Button complete_btn;
	private String fileAbsolutePath;// 文件路径

	/**
	 * -1 means idle and 0 means recording; no other value is set.
	 */
	int started = -1;
	/**
	 * Divisor for the raw amplitude in updateMicStatus; SPACE is the delay in milliseconds between
	 * level checks.
	 */
	private int BASE = 600;
	private int SPACE = 200;// 间隔取样时间

	private final Handler mHandler = new Handler();
	/**
	 * Posted to mHandler to call updateMicStatus again.
	 */
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_voice);

		((TextView) findViewById(R.id.tv_top_title)).setText("");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RecordVoiceActivity.this.finish();
			}
		});

		record_image_btn = (ImageButton) findViewById(R.id.record_image_btn);
		record_desc = (TextView) findViewById(R.id.record_desc);
		play_btn = (Button) findViewById(R.id.play_btn);
		complete_btn = (Button) findViewById(R.id.complete_btn);

		// Source, format and encoder are set here so the first tap only needs an output file.
		myRecorder = new MediaRecorder();
		myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		myRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		record_image_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (started == -1) {
					// 上次录音结束时录音器已释放，需重新创建
					if (null == myRecorder) {
						myRecorder = new MediaRecorder();
						myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
						myRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					}
					start();
					// start nulls the recorder when it fails, so the screen stays idle and the
					// buttons keep their state.
					if (null == myRecorder) return;
					started = 0;
					record_desc.setText("点击停止录音");
					play_btn.setEnabled(false);
					complete_btn.setEnabled(false);
				} else {
					if (null != myRecorder) {
						if (started == 0) {
							try {
								// stop throws a RuntimeException when nothing was captured; it is
								// caught so that release and the idle reset still run.
								myRecorder.stop();
							} catch (RuntimeException e) {
								// stopped before any audio was captured
								e.printStackTrace();
							}
							myRecorder.release();
							myRecorder = null;
							started = -1;
							record_desc.setText("点击录音");
							play_btn.setEnabled(true);
							complete_btn.setEnabled(true);
							record_image_btn
									.setImageResource(R.drawable.record_icon_loading_0001);
						}
					}
				}
			}
		});

		play_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the file from the most recent start in another app.
				openFile(new File(fileAbsolutePath));
			}
		});

		complete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The path is that of the last start, even if that recording was stopped right
				// away.
				intent.putExtra("recordVoicePath", fileAbsolutePath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

	}

	/**
	 * Names the file after the current time down to the second, fourteen digits plus ".amr", so
	 * two starts in the same second share one file.
	 */
	private void start() {
		File fileDir = createRecordDir();

		try {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String date = sDateFormat.format(System.currentTimeMillis());
			File saveFilePath = new File(fileDir, date + ".amr");
			fileAbsolutePath = saveFilePath.getAbsolutePath();
			myRecorder.setOutputFile(saveFilePath.getAbsolutePath());

			saveFilePath.createNewFile();
			// prepare must follow setOutputFile. A failure here releases the recorder, and the
			// caller then stays idle.
			myRecorder.prepare();
			myRecorder.start();
			updateMicStatus();

		} catch (Exception e) {
			e.printStackTrace();
			myRecorder.release();
			myRecorder = null;
		}
	}

	/** 创建文件目录 */
	private File createRecordDir() {
		// Records go into a "voice" folder named after the package on external storage; mkdirs
		// creates missing parents.
		File recordDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + getPackageName() + File.separator + "voice"
				+ File.separator);
		if (!recordDir.exists()) {
			recordDir.mkdirs();
		}
		return recordDir;
	}

	/** 更新话筒状态 */
	private void updateMicStatus() {
		if (myRecorder != null) {
			// Integer division, so amplitudes below 1200 give a ratio of at most 1 and 0 dB. For
			// example 6000 / 600 = 10, and 20 * log10(10) = 20 dB.
			int ratio = myRecorder.getMaxAmplitude() / BASE;
			int db = 0;// 分贝
			if (ratio > 1) {
				db = (int) (20 * Math.log10(ratio));
			}
			System.out.println("分贝值：" + db + "     " + Math.log10(ratio));
			// Each 4 dB is one image step: 20 dB gives 5, 6 dB gives 1; steps 4, 5 and above all
			// show the same image.
			switch (db / 4) {
			case 0:
				record_image_btn
						.setImageResource(R.drawable.record_icon_loading_0001);
				break;
			case 1:
				record_image_btn
						.setImageResource(R.drawable.record_icon_loading_0002);
				break;
			case 2:
				record_image_btn
						.setImageResource(R.drawable.record_icon_loading_0003);
				break;
			case 3:
				record_image_btn
						.setImageResource(R.drawable.record_icon_loading_0004);
				break;
			case 4:
				record_image_btn
						.setImageResource(R.drawable.record_icon_loading_0005);
				break;
			case 5:
				record_image_btn
						.setImageResource(R.drawable.record_icon_loading_0005);
				break;
			default:
				record_image_btn
						.setImageResource(R.drawable.record_icon_loading_0005);
				break;
			}
			// The loop only posts again while a recorder exists, so releasing and nulling it ends
			// the loop at the next check.
			mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording still running when the screen goes is stopped and the microphone freed.
		if (null != myRecorder) {
			myRecorder.release();
			myRecorder = null;
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK plus ACTION_VIEW let any app that handles the file's type open it.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		/* 设置intent的data和Type属性 */
		intent.setDataAndType(Uri.fromFile(f), type);
		/* 跳转 */
		startActivity(intent);
	}

	private String getMIMEType(File f) {
		String type = "";
		// The extension is everything after the last dot, lowercased; a name with no dot is used
		// whole.
		String fileName = f.getName();
		/* 取得扩展名 */
		String end = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();

		/* 依扩展名的类型决定MimeType */
		if (end.equals("mp3") || end.equals("aac") || end.equals("amr")
				|| end.equals("mpeg") || end.equals("mp4")) {
			type = "audio";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg")) {
			type = "image";
		} else {
			type = "*";
		}
		type += "/";
		return type;
	}

}
