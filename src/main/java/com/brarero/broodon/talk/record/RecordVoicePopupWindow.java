/*
 * Bottom sheet version of the recording screen that reports the file to a listener instead of
 * returning a result. The constructor inflates the layout and init wires the buttons: record
 * toggles between idle and recording, play opens the file, complete passes the path to the
 * VoiceListener and closes, and cancel deletes the file and closes. While recording,
 * updateMicStatus reposts itself every 200 ms to set the button image from the input level.
 * dismiss frees the recorder, so every way of closing ends a running recording.
 */
package com.brarero.broodon.talk.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;

public class RecordVoicePopupWindow extends PopupWindow {

	private Context context;
	private View view;
	private MediaRecorder myRecorder;
	private ImageButton record_image_btn;
	private TextView record_desc;
	private Button play_btn;
	private ImageButton complete_btn;
	private ImageButton cancle_btn;
	/**
	 * Set by each start and read by play, complete and cancel; it stays null until the first
	 * start.
	 */
	private String fileAbsolutePath;// 文件路径

	/**
	 * -1 means idle and 0 means recording.
	 */
	int started = -1;
	private int BASE = 600;
	private int SPACE = 200;// 间隔取样时间

	private final Handler mHandler = new Handler();
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	/**
	 * May be null, in which case complete only closes the sheet.
	 */
	private VoiceListener voiceListener;

	/**
	 * Full width, content height; a background drawable is set together with outside touch so a
	 * tap outside closes the sheet.
	 */
	public RecordVoicePopupWindow(Context context) {
		super(context);
		this.context = context;
		this.setWidth(LayoutParams.MATCH_PARENT);// 设置宽度
		this.setHeight(LayoutParams.WRAP_CONTENT);// 设置高度
		this.setBackgroundDrawable(new BitmapDrawable());// 设置弹出窗口的背景
		this.setOutsideTouchable(true);// 触摸弹出框外部，弹出框消失
		this.setAnimationStyle(R.style.timepopwindow_anim_style);

		view = LayoutInflater.from(this.context).inflate(
				R.layout.record_voice_layout, null);

		// init runs before setContentView because it looks the buttons up in the inflated view.
		init();

		this.setContentView(view);// 设置弹出窗口的布局
	}

	private void init() {
		record_image_btn = (ImageButton) view
				.findViewById(R.id.record_image_btn);
		record_desc = (TextView) view.findViewById(R.id.record_desc);
		play_btn = (Button) view.findViewById(R.id.play_btn);
		complete_btn = (ImageButton) view.findViewById(R.id.complete_btn);
		cancle_btn = (ImageButton) view.findViewById(R.id.cancle_btn);

		myRecorder = new MediaRecorder();
		myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		myRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		record_image_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (started == -1) {

					// Each start builds a new recorder from scratch, so a released one is never
					// reused.
					myRecorder = new MediaRecorder();
					myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
					myRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

					start();
					// start nulls the recorder on failure, so the sheet stays idle.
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
								// caught so that release still runs.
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
				openFile(new File(fileAbsolutePath));
			}
		});

		complete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != voiceListener) {
					// The path may be null if nothing was recorded; RecordSelectActivity ignores
					// empty paths.
					voiceListener.onVoiceComplement(fileAbsolutePath);
				}

				dismiss();
			}
		});

		cancle_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the file from the last start is removed; dismiss releases the recorder.
				if (!CommonUtil.isEmpty(fileAbsolutePath)) {
					// The file is deleted before dismiss, even if it is still being recorded to.
					File file = new File(fileAbsolutePath);
					if (file.exists()) {
						file.delete();
					}
				}

				dismiss();
			}
		});

	}

	/**
	 * The file is named after the current time to the second plus ".amr"; prepare must follow
	 * setOutputFile, and on failure the recorder is released and nulled.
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
		// The folder is built from the context's package name; mkdirs also creates missing parent
		// folders.
		File recordDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + context.getPackageName() + File.separator
				+ "voice" + File.separator);
		if (!recordDir.exists()) {
			recordDir.mkdirs();
		}
		return recordDir;
	}

	/** 更新话筒状态 */
	private void updateMicStatus() {
		if (myRecorder != null) {
			// Integer division by 600 with 20 * log10: an amplitude of 1800 gives ratio 3, 9 dB,
			// step 2.
			int ratio = myRecorder.getMaxAmplitude() / BASE;
			int db = 0;// 分贝
			if (ratio > 1) {
				db = (int) (20 * Math.log10(ratio));
			}
			System.out.println("分贝值：" + db + "     " + Math.log10(ratio));
			// Steps 4, 5 and higher all show the last image.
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
			// Reposting stops once dismiss or a stop nulls the recorder.
			mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
		}
	}

	/**
	 * Opens through the stored context; FLAG_ACTIVITY_NEW_TASK lets this work even if that context
	 * is not an activity.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		/* 设置intent的data和Type属性 */
		intent.setDataAndType(Uri.fromFile(f), type);
		/* 跳转 */
		context.startActivity(intent);
	}

	private String getMIMEType(File f) {
		String type = "";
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

	/** Closing the sheet, also by a touch outside it, stops a running recording and frees the microphone. */
	@Override
	public void dismiss() {
		// The recorder is released after the window closes; it is released without stop, so a
		// recording in progress just ends there.
		super.dismiss();
		if (null != myRecorder) {
			myRecorder.release();
			myRecorder = null;
		}
	}

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void setVoiceListener(VoiceListener voiceListener) {
		this.voiceListener = voiceListener;
	}

	/**
	 * Called with the last file path when complete is pressed, just before the sheet closes.
	 */
	public interface VoiceListener {
		void onVoiceComplement(String filePath);
	}

}
