/*
 * Describes one voice clip by id, description, path, length and creation date, filled once through
 * the constructor and changeable through the setters.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so a field change alters the derived one.
 */
public class VoiceVO implements Serializable{
    private int voiceId;

    private String voiceDesc;

    private String voicePath;

    private int voiceLength;

    private String createDate;

    /**
     * This is the only constructor, so there is no no-argument form; voiceLength is an int whose
     * unit is not fixed here, and createDate is kept as text in whatever format the caller passes.
     */
    public VoiceVO(int voiceId,String voiceDesc, String voicePath, int voiceLength,    String createDate){
        this.voiceId=voiceId;
        this.voiceDesc=voiceDesc;
        this.voicePath=voicePath;
        this.voiceLength=voiceLength;
        this.createDate=createDate;
    }

    public int getVoiceId() {
        return voiceId;
    }
    public void setVoiceId(int voiceId) {
        this.voiceId = voiceId;
    }
    public String getVoiceDesc() {
        return voiceDesc;
    }
    public void setVoiceDesc(String voiceDesc) {
        this.voiceDesc = voiceDesc;
    }
    public String getVoicePath() {
        return voicePath;
    }
    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }
    public int getVoiceLength() {
        return voiceLength;
    }
    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }
    public String getCreateDate() {
        return createDate;
    }
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

}
