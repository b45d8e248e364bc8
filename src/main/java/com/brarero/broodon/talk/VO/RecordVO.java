/*
 * Carries a voice URL, a voice date and a music description as plain strings.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID, Java derives one from the class shape, so any field change
 * breaks reading older serialized forms.
 */
public class RecordVO implements Serializable{

    private String musicDesc;
    private String voiceDate;
    private String voiceUrl;


    public String getVoiceDate() {
        return voiceDate;
    }

    public void setVoiceDate(String voiceDate) {
        this.voiceDate = voiceDate;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getMusicDesc() {
        return musicDesc;
    }

    public void setMusicDesc(String musicDesc) {
        this.musicDesc = musicDesc;
    }
}
