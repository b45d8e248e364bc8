/*
 * Holds one saved image entry and can be changed: the constructor sets all four values, and each
 * has a setter. Being Serializable, it can be put in an Intent or Bundle.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

/**
 * A row of the image table: a description and up to three local paths joined and ended by "&".
 */
public class ImageVO implements Serializable {

	private int imageId;
	private String imageDesc;
	/**
	 * Splitting this with String.split("&") gives the paths without an empty last element, because
	 * split drops trailing empty strings.
	 */
	private String imagePath;
	private String createDate;

	public ImageVO(int imageId, String imageDesc, String imagePath, String createDate) {
		this.imageId = imageId;
		this.imageDesc = imageDesc;
		this.imagePath = imagePath;
		this.createDate = createDate;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getImageDesc() {
		return imageDesc;
	}

	public void setImageDesc(String imageDesc) {
		this.imageDesc = imageDesc;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
}
