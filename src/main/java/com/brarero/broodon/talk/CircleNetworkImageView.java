/*
 * Overrides only onDraw: it clips the canvas to a circle and then lets NetworkImageView draw as
 * usual, so the loading, default and error images are all shown round.
 */
package com.brarero.broodon.talk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView drawn as a circle (avatars): the image is clipped to the largest circle
 * that fits the view.
 */
public class CircleNetworkImageView extends NetworkImageView {
	private final Path clipPath = new Path();

	public CircleNetworkImageView(Context context) {
		super(context);
	}

	public CircleNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// At zero size, for example before layout, nothing is drawn.
		if (width == 0 || height == 0) {
			return;
		}
		clipPath.reset();
		// Example: a 100 by 60 view gets a circle of radius 30 centred at (50, 30), so the parts
		// beyond it on both sides are cut off.
		clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		int saved = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		// Restoring after drawing keeps the clip from affecting anything drawn later on this
		// canvas.
		canvas.restoreToCount(saved);
	}
}
