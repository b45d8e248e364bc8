/*
 * Static helpers that build the views behind media thumbnails: bottom-anchored frame containers, a
 * centre-cropped thumbnail image wrapped in a LinearLayout, and delete and play overlay icons. A
 * caller stacks a thumbnail and an icon inside one frame, as TalkMessageBrowseActivity does with
 * the play icon. sendTalkBroadcast sends the talk refresh intent.
 */
package com.brarero.broodon.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import cn.changniannian.broodon.R;

import com.brarero.broodon.home.HomeFragment;

public class TalkUtil {

	   /**
	    * Default square size in pixels used by the two-argument CreateThumbnail.
	    */
	   public static final int THUMBNAIL_WIDTH = 190;
	   public static final int THUMBNAIL_HEIGHT =190;
	
	/**
	 * 初始化缩略图。
	 */
	public static FrameLayout CreateThumbnailFrameLayout(Context context) {
		FrameLayout frameLayout = new FrameLayout(context);
		// A fixed 230-pixel square. The overload below takes its size from the caller.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(230,
				230);
		fl.gravity = Gravity.BOTTOM;
		frameLayout.setLayoutParams(fl);
		return frameLayout;
	}

	public static FrameLayout CreateThumbnailFrameLayout(Context context,int width,int height) {
		FrameLayout frameLayout = new FrameLayout(context);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width,
				height);
		fl.gravity = Gravity.BOTTOM;
		frameLayout.setLayoutParams(fl);
		return frameLayout;
	}

	/**
	 * 初始化删除图片的按钮的ImageView。
	 */
	public static ImageView CreateDelImageView(Context context) {
		ImageView delImg = new ImageView(context);
		delImg.setBackgroundResource(R.drawable.ic_del_image_normal);
		FrameLayout.LayoutParams tparams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// With only horizontal gravity, the icon sits at the top-right corner of its FrameLayout,
		// over the thumbnail.
		tparams.gravity = Gravity.RIGHT;
		delImg.setLayoutParams(tparams);
		return delImg;
	}

	/**
	 * 缩略图。
	 */
	public static LinearLayout CreateThumbnail(Context context, Bitmap bitmap) {
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		// Centres the image inside its wrapper LinearLayout.
		lp.gravity = Gravity.CENTER;
		imageView.setLayoutParams(lp);
		LinearLayout imageLinearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageLp.gravity = Gravity.CENTER;
		imageLinearLayout.addView(imageView);
		return imageLinearLayout;
	}


	/**
	 * 缩略图。
	 */
	public static LinearLayout CreateThumbnail(Context context, Bitmap bitmap,int width,int height) {
		ImageView imageView = new ImageView(context);
		// bitmap may be null, which leaves the image empty until something else sets it, as
		// VideoUtil does for the browse screen.
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				width, height);
		lp.gravity = Gravity.CENTER;
		imageView.setLayoutParams(lp);
		LinearLayout imageLinearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageLp.gravity = Gravity.CENTER;
		imageLinearLayout.addView(imageView);
		return imageLinearLayout;
	}

	/**
	 * 播放按钮的ImageView。
	 */
	public static ImageView CreatePlayImageView(Context context) {
		ImageView playImg = new ImageView(context);
		playImg.setClickable(true);
		playImg.setBackgroundResource(R.drawable.play_icon);
		FrameLayout.LayoutParams tparams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centred in the frame, but the 20-pixel right margin shifts it slightly left of true
		// centre.
		tparams.gravity = Gravity.CENTER;
		tparams.rightMargin = 20;
		playImg.setLayoutParams(tparams);

		return playImg;
	}

	//发送广播更新未接收消息数。
	public static void sendTalkBroadcast(Context context) {
		// Uses the HomeFragment.ACTION_INTENT_TEST action string. The MESSAGE_GROUP extra lets
		// receivers tell this broadcast apart from others sent with the same action.
		Intent mIntent = new Intent(HomeFragment.ACTION_INTENT_TEST);
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE_GROUP", "MESSAGE_GROUP");
		mIntent.putExtras(bundle);
		context.sendBroadcast(mIntent);
	}

}
