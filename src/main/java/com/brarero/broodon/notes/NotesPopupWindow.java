/*
 * Bottom-style option menu that is full width and as tall as its content, built from the
 * notes_options layout. Each of six option views starts its own activity on the host Activity and
 * then dismisses the popup. The host window is dimmed to half opacity as soon as the popup is
 * constructed, not when it is shown. The onDismiss callback sets it back to full opacity, so every
 * dismissal undoes the dimming. The measured content size is exposed so callers can position the
 * popup before showing it.
 */
package com.brarero.broodon.notes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.changniannian.broodon.R;

import com.brarero.broodon.day.DayMainActivity;
import com.brarero.broodon.notes.document.DocumentActivity;
import com.brarero.broodon.talk.image.ImageActivity;
import com.brarero.broodon.talk.music.MusicActivity;
import com.brarero.broodon.talk.record.RecordActivity;
import com.brarero.broodon.talk.video.VideoActivity;

public class NotesPopupWindow extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {

	private Activity context;

    private View view;

    /**
     * Only stored by setOnoptionsSelectListener.
     */
    private OnOptionsSelectListener optionsSelectListener;
	public NotesPopupWindow(Activity context) {
		super(context);
		this.context = context;
		view = View.inflate(context, R.layout.notes_options, null);
		// 设置宽
		setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		// 设置高
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// Measuring with zero specs (unspecified mode) gives the content its natural size, which
		// getPopupWidth and getPopupHeight read before the popup has ever been laid out on screen.
		view.measure(0, 0);
		// 设置背景颜色
		setBackgroundDrawable(new BitmapDrawable());
		// 设置点击窗口外边窗口消失
		setOutsideTouchable(true);
		// 设置窗口获得焦点
		setFocusable(true);
		setAnimationStyle(R.style.timepopwindow_anim_style);
		// Changes the host Activity's window straight away, so a popup built but never shown or
		// dismissed leaves the screen dimmed.
		backgroundAlpha(0.5f);
		// 当窗口消失，恢复背景颜色
		setOnDismissListener(this);
		setContentView(view);
		view.findViewById(R.id.day).setOnClickListener(this);
		view.findViewById(R.id.image).setOnClickListener(this);
		view.findViewById(R.id.video).setOnClickListener(this);
		view.findViewById(R.id.document).setOnClickListener(this);
		view.findViewById(R.id.voice).setOnClickListener(this);
		view.findViewById(R.id.music).setOnClickListener(this);
	}

	public int getPopupWidth() {
		return view.getMeasuredWidth();
	}

	public int getPopupHeight(){
		return view.getMeasuredHeight();
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here start nothing, but the popup is still dismissed below.
		switch (v.getId()) {

		case R.id.image:
			Intent intent = new Intent(context, ImageActivity.class);
			context.startActivity(intent);

			break;
		case R.id.voice:
			Intent intent_voice = new Intent(context, RecordActivity.class);
			context.startActivity(intent_voice);
			
			break;

		case R.id.video:
			Intent intent_video = new Intent(context, VideoActivity.class);
			context.startActivity(intent_video);
			
			break;

		case R.id.music:
			Intent intent_music = new Intent(context, MusicActivity.class);
			context.startActivity(intent_music);
			
			break;

		case R.id.day:
			Intent dayIntent = new Intent(context, DayMainActivity.class);
			context.startActivity(dayIntent);
			
			break;
		case R.id.document:
			Intent documentIntent = new Intent(context, DocumentActivity.class);
			context.startActivity(documentIntent);
			
			break;
		}
		// Runs for every click, after any startActivity, and triggers onDismiss, which restores
		// the background alpha.
		dismiss();
	}

	/**
	 * 当窗口消失，恢复背景颜色
	 */
	@Override
	public void onDismiss() {
		backgroundAlpha(1f);
	}

	public interface OnOptionsSelectListener {
		void onOptionsSelect(Intent intent);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
		this.optionsSelectListener = optionsSelectListener;
	}

	/**
	 * 设置窗口的背景透明度
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Alters the whole Activity window's alpha, so 0.5f makes everything behind the popup half
		// transparent and 1f makes it opaque again.
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		context.getWindow().setAttributes(lp);
	}
}
