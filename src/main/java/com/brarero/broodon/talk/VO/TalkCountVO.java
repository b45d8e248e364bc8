/*
 * Carries six integer counts, for images, videos, documents, voices, music and days, exactly as
 * given by its caller; nothing here computes or validates them.
 */
package com.brarero.broodon.talk.VO;

/**
 * Not Serializable, so unlike MessageVO it cannot be written with Java object serialization.
 */
public class TalkCountVO {
    private int imageCount;
    private int videoCount;
    private int documentCount;
    private int voiceCount;
    private int musicCount;
    private int dayCount;

    /**
     * This is the only constructor, so there is no no-argument form and every instance needs all
     * six counts in this order; swapping two int arguments still compiles and silently mislabels
     * the counts.
     */
    public TalkCountVO(int imageCount, int videoCount, int documentCount, int voiceCount, int musicCount, int dayCount) {
        this.imageCount = imageCount;
        this.videoCount = videoCount;
        this.documentCount = documentCount;
        this.voiceCount = voiceCount;
        this.musicCount = musicCount;
        this.dayCount = dayCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }

    public int getVoiceCount() {
        return voiceCount;
    }

    public void setVoiceCount(int voiceCount) {
        this.voiceCount = voiceCount;
    }

    public int getMusicCount() {
        return musicCount;
    }

    public void setMusicCount(int musicCount) {
        this.musicCount = musicCount;
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }
}
