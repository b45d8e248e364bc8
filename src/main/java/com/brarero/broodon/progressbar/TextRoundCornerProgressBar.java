/*
 * Paints a pill-shaped bar itself in onDraw and hosts one centred TextView as its only child for
 * the label. setProgress and setMax store their values and invalidate, and onDraw turns them into
 * a filled width. A view's onDraw runs before its children are drawn, so the label always sits on
 * top of the bar.
 */
package com.brarero.broodon.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

/**
 * A progress bar with round ends and a text in its middle (e.g. "exp/max" on the profile).
 */
public class TextRoundCornerProgressBar extends LinearLayout {
	private int max = 100;
	private int progress = 0;
	private TextView textView;
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public TextRoundCornerProgressBar(Context context) {
		super(context);
		init(context);
	}

	public TextRoundCornerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// LinearLayout skips onDraw by default; without this call the bar would never be painted
		// and only the text would show.
		setWillNotDraw(false);
		setGravity(Gravity.CENTER);
		backgroundPaint.setColor(getResources().getColor(R.color.white_level_2));
		progressPaint.setColor(getResources().getColor(R.color.titlebar_color));
		textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	/** Text shown in the middle of the bar. */
	public void setProgressText(String text) {
		textView.setText(text);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		// A radius of half the height makes both ends full semicircles.
		float radius = height / 2f;
		rect.set(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
		// When max or progress is zero or below, only the background is drawn.
		if (max > 0 && progress > 0) {
			// Progress above max is capped. Example: with width 200 and max 100, progress 30 fills
			// 60 pixels, and progress 150 fills all 200.
			float filled = width * Math.min(progress, max) / (float) max;
			clipPath.reset();
			// Clipping the fill to the same rounded rect rounds its left end; its right edge stays
			// straight until the fill reaches the rounded end.
			clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
			int saved = canvas.save();
			canvas.clipPath(clipPath);
			canvas.drawRect(0, 0, filled, height, progressPaint);
			// Restoring drops the clip before the children are drawn, so the label is not cut by
			// it.
			canvas.restoreToCount(saved);
		}
	}
}
