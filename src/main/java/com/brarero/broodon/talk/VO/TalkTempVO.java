/*
 * Groups path, description and date strings for five kinds of item (image, video, video record,
 * record and music), plus an int id and a send date. Every field except id is a String, and the
 * class declares no constructor, so Java supplies a no-argument one that leaves all strings null
 * and id at 0. Callers fill only the groups they need through the setters. Nothing ties a path to
 * its matching description or date, so keeping the three fields of a group consistent is up to the
 * caller. Dates are held as text, so their format is whatever the setter received.
 */
package com.brarero.broodon.talk.VO;

/**
 * Not Serializable, unlike RecordVO and VoiceVO, so Java object serialization of an instance
 * throws NotSerializableException.
 */
public class TalkTempVO {

    private int id;
    private String imgPath;
    private String imgDesc;
    private String imgDate;
    private String videoPath;
    private String videoDesc;
    private String videoDate;
    /**
     * The videoRecord group is separate from the video group above; setting one leaves the other
     * untouched.
     */
    private String videoRecordPath;
    private String videoRecordDesc;
    private String videoRecordDate;
    private String recordPath;
    private String recordDesc;
    private String recordDate;
    private String musicPath;
    private String musicDesc;
    private String musicDate;

    /**
     * Separate from the per-kind dates; no method copies any of them into sendDate.
     */
    private String sendDate;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgDesc() {
        return imgDesc;
    }

    public void setImgDesc(String imgDesc) {
        this.imgDesc = imgDesc;
    }

    public String getImgDate() {
        return imgDate;
    }

    public void setImgDate(String imgDate) {
        this.imgDate = imgDate;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public String getVideoDate() {
        return videoDate;
    }

    public void setVideoDate(String videoDate) {
        this.videoDate = videoDate;
    }

    public String getVideoRecordPath() {
        return videoRecordPath;
    }

    public void setVideoRecordPath(String videoRecordPath) {
        this.videoRecordPath = videoRecordPath;
    }

    public String getVideoRecordDesc() {
        return videoRecordDesc;
    }

    public void setVideoRecordDesc(String videoRecordDesc) {
        this.videoRecordDesc = videoRecordDesc;
    }

    public String getVideoRecordDate() {
        return videoRecordDate;
    }

    public void setVideoRecordDate(String videoRecordDate) {
        this.videoRecordDate = videoRecordDate;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public String getRecordDesc() {
        return recordDesc;
    }

    public void setRecordDesc(String recordDesc) {
        this.recordDesc = recordDesc;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public String getMusicDesc() {
        return musicDesc;
    }

    public void setMusicDesc(String musicDesc) {
        this.musicDesc = musicDesc;
    }

    public String getMusicDate() {
        return musicDate;
    }

    public void setMusicDate(String musicDate) {
        this.musicDate = musicDate;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }
}
