/*
 * Builds thumbnail URLs for images and videos by rewriting the last path segment under a fixed
 * base address. It also picks gender-based placeholder drawables for Volley image loading. Both
 * URL helpers return an empty string for empty input.
 */
package com.brarero.broodon.util;

import android.widget.ImageView;

import cn.changniannian.broodon.R;

import com.android.volley.toolbox.ImageLoader;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.util.CommonUtil;

public class ImageUtil {
	
	/**图片--->略缩图URL*/
	public static String getImageThumb(String imgUrl) {
		if(CommonUtil.isEmpty(imgUrl)){ return "";}
		// Splitting at the last slash keeps the directory and prefixes the file name, so
		// "a/b/c.jpg" gives the base plus "a/b/thumb_c.jpg". With no slash the index is -1, so the
		// whole string becomes the name.
		String imgNameURL=imgUrl.substring(0, imgUrl.lastIndexOf("/") + 1);
		String imgName=imgUrl.substring(imgUrl.lastIndexOf("/") + 1,	imgUrl.length());
		return "https://app.example/"+ imgNameURL+"thumb_"+imgName;

	}
	
	/**视频--->略缩图URL*/
	public static String getImageVideoThumb(String videoUrl) {
		if(CommonUtil.isEmpty(videoUrl)){return "";}
		// The video's file name is dropped, and "videoThumb.jpg" in the same directory is used
		// instead.
		String videoNameURL=videoUrl.substring(0, videoUrl.lastIndexOf("/") + 1);
		String imgName="videoThumb.jpg";
		return "https://app.example/"+ videoNameURL+imgName;

	}
	/**
	 *后台加载图片默认图
	 */
	public static ImageLoader.ImageListener defoult(int pers_gender,ImageView mImg){
		ImageLoader.ImageListener listener  ;
		// 1 为男性，其余为女性
		if(!CommonUtil.isEmpty(""+pers_gender)&&pers_gender!=1){
			 listener = ImageLoader.getImageListener(mImg,
					  R.drawable.list_thumbnail_loading_ss_female2, R.drawable.list_thumbnail_loading_ss_female2);
		}else{
			 listener = ImageLoader.getImageListener(mImg,
					  R.drawable.list_thumbnail_loading_ss_male2, R.drawable.list_thumbnail_loading_ss_male2);
		}
		return listener;
		
		
	}
	/**
	 * 加载错误时默认图片
	 */
	public static void setDefaultErrorImage(Integer sex,CircleNetworkImageView imageView) {
		// Here only 0 selects the female image, and null or any other value selects the male one.
		// In defoult, by contrast, only 1 picks the male image.
		if (sex != null && sex == 0) {
			imageView
					.setDefaultImageResId(R.drawable.list_thumbnail_loading_ss_female2);
			imageView
					.setErrorImageResId(R.drawable.list_thumbnail_loading_ss_female2);
		} else {

			imageView
					.setDefaultImageResId(R.drawable.list_thumbnail_loading_ss_male2);
			imageView
					.setErrorImageResId(R.drawable.list_thumbnail_loading_ss_male2);
		}
	}
	
	
}
