/*
 * Holds one saved video entry and is read only. In VideoSelectActivity, videoPath feeds the
 * thumbnail and the player, createDate is parsed for the timeline, and the whole object goes back
 * to the caller as a Serializable extra.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

/**
 * A row of the video table: a description and one local video path.
 */
public class VideoVO implements Serializable {

	private int videoId;
	private String videoDesc;
	private String videoPath;
	private String createDate;

	public VideoVO(int videoId, String videoDesc, String videoPath, String createDate) {
		this.videoId = videoId;
		this.videoDesc = videoDesc;
		this.videoPath = videoPath;
		this.createDate = createDate;
	}

	public int getVideoId() {
		return videoId;
	}

	public String getVideoDesc() {
		return videoDesc;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getCreateDate() {
		return createDate;
	}
}
