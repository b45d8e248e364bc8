/*
 * Holds one saved music entry and is read only; being Serializable, it can be passed in an Intent
 * or Bundle.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

/**
 * A row of the music table: a local audio path with its title, artist and the user's description.
 */
public class MusicVO implements Serializable {

	private int musicId;
	private String createDate;
	private String musicPath;
	private String musicTitle;
	private String musicArtist;
	private String musicDesc;

	/**
	 * createDate comes second, right after the id, unlike in the other VO constructors. Every
	 * argument after the id is a String, so a swapped order still compiles, and callers must keep
	 * this order.
	 */
	public MusicVO(int musicId, String createDate, String musicPath, String musicTitle,
			String musicArtist, String musicDesc) {
		this.musicId = musicId;
		this.createDate = createDate;
		this.musicPath = musicPath;
		this.musicTitle = musicTitle;
		this.musicArtist = musicArtist;
		this.musicDesc = musicDesc;
	}

	public int getMusicId() {
		return musicId;
	}

	public String getMusicDesc() {
		return musicDesc;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public String getMusicTitle() {
		return musicTitle;
	}

	public String getMusicArtist() {
		return musicArtist;
	}

	public String getCreateDate() {
		return createDate;
	}
}
