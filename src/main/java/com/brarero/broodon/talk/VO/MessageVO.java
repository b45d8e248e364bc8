/*
 * Holds one chat message between a sending and a receiving user, together with display details of
 * both sides that callers copy in through the setters. Nothing is computed here: every method
 * either stores an argument or returns a field, so each value is only as complete as the code that
 * filled it. Content is spread over separate text, video, file, voice and music fields, and the
 * Integer flags record send, cancel, check and per-side delete state. Values reach an instance
 * through one of the three constructors or field by field through the setters. The class is
 * Serializable and every field is a String, a boxed number or a primitive, so instances can be
 * written and read back with all fields.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

public class MessageVO implements Serializable {


    /**
     * Fixed so that serialized forms stay readable after unrelated edits; changing this number
     * makes instances written under the old value fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 9054693816782492831L;


    /**
     * Boxed Long, so an id not yet assigned reads as null rather than zero; none of the
     * constructors sets it.
     */
    private Long msgId;
    private Long receiveUserid;
    private String receivePhone;

    private Long sendUserid;
    /**
     * The bean accessors for this field are getFriend_name and setFriend_name, so property-based
     * mapping sees the name friend_name, underscore included.
     */
    private String friend_name;
    private String salutation;//称呼
    private String signature;//签名
    private String image;//头像
    private String musicArtist;//歌手
    private String musicTitle;//歌名
    /**
     * Primitive int, so an unset duration reads as 0 and cannot be told apart from a real zero;
     * the unit is not fixed by this class.
     */
    private int musicDuration;//时长
    private String sendUserName;
    private String sendUserTel;
    private String sendUserNicename;
    private String receiveUserName;
    private String receiveUserTel;
    private String receiveUserNicename;
    private String receiveUserImage;
    private String sendUserImage;//头像
    private String content;
    private String video;

    private String file;
    private String voice;
    private String music;
    /**
     * These flags are boxed Integers and start as null; a caller that unboxes one into an int
     * before it is set gets a NullPointerException. The values they take are decided by the code
     * that sets them.
     */
    private Integer isSend;//是否发送

    private Integer isCancel;//是否撤销
    private Integer isCheck;//是否查看
    private Integer isDeleteSend;//是否发送方删除聊天对象
    private Integer isDeleteReceive;//是否接收方删除聊天对象

    private Integer mood;
    /**
     * Both times are primitive longs that stay 0 when not assigned; among the constructors, only
     * the two-argument and thirteen-argument ones set them.
     */
    private long sendTime;
    private long createTime;

    private int userSex;



    /**
     * Leaves every reference field null and every primitive at 0, for code that fills the object
     * through setters.
     */
    public MessageVO() {

    }

    /**
     * Sets only the two timestamps, e.g. new MessageVO(5L, 7L) gives sendTime 5 and createTime 7
     * with every other field unset.
     */
    public MessageVO(long msgSendTime, long msgCreateTime) {
        this.sendTime = msgSendTime;
        this.createTime = msgCreateTime;
    }

    /**
     * Arguments are positional: msgChar goes to content, msgMovie to video, msgFile to file,
     * msgSound to voice and msgMusic to music. Five String parameters sit side by side, so
     * swapping two of them still compiles but puts the value into the wrong field. Names, images,
     * music metadata, delete flags, mood, msgId and userSex are left unset.
     */
    public MessageVO(Long receiveUserid, String receivePhone, Long sendUserid, String msgChar, String msgMovie, String msgFile, String msgSound, String msgMusic, Integer msgIsSend, Integer msgIsCancel, Integer msgIsCheck, long msgSendTime, long msgCreateTime) {
        this.receiveUserid = receiveUserid;
        this.receivePhone = receivePhone;
        this.sendUserid = sendUserid;
        this.content = msgChar;
        this.video = msgMovie;
        this.file = msgFile;
        this.voice = msgSound;
        this.music = msgMusic;
        this.isSend = msgIsSend;
        this.isCancel = msgIsCancel;
        this.isCheck = msgIsCheck;
        this.sendTime = msgSendTime;
        this.createTime = msgCreateTime;
    }



    public int getUserSex() {
        return userSex;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public String getFriend_name() {
        return friend_name;
    }

    public void setFriend_name(String friend_name) {
        this.friend_name = friend_name;
    }

    public String getReceiveUserImage() {
        return receiveUserImage;
    }

    public void setReceiveUserImage(String receiveUserImage) {
        this.receiveUserImage = receiveUserImage;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public Long getReceiveUserid() {
        return receiveUserid;
    }

    public void setReceiveUserid(Long receiveUserid) {
        this.receiveUserid = receiveUserid;
    }

    public String getReceivePhone() {
        return receivePhone;
    }

    public void setReceivePhone(String receivePhone) {
        this.receivePhone = receivePhone;
    }

    public Long getSendUserid() {
        return sendUserid;
    }

    public void setSendUserid(Long sendUserid) {
        this.sendUserid = sendUserid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public Integer getIsSend() {
        return isSend;
    }

    public void setIsSend(Integer isSend) {
        this.isSend = isSend;
    }

    public Integer getIsCancel() {
        return isCancel;
    }

    public void setIsCancel(Integer isCancel) {
        this.isCancel = isCancel;
    }

    public Integer getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(Integer isCheck) {
        this.isCheck = isCheck;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMusicArtist() {
        return musicArtist;
    }

    public void setMusicArtist(String musicArtist) {
        this.musicArtist = musicArtist;
    }

    public String getMusicTitle() {
        return musicTitle;
    }

    public void setMusicTitle(String musicTitle) {
        this.musicTitle = musicTitle;
    }

    public int getMusicDuration() {
        return musicDuration;
    }

    public void setMusicDuration(int musicDuration) {
        this.musicDuration = musicDuration;
    }

    public String getSendUserName() {
        return sendUserName;
    }

    public void setSendUserName(String sendUserName) {
        this.sendUserName = sendUserName;
    }

    public String getSendUserTel() {
        return sendUserTel;
    }

    public void setSendUserTel(String sendUserTel) {
        this.sendUserTel = sendUserTel;
    }

    public String getSendUserNicename() {
        return sendUserNicename;
    }

    public void setSendUserNicename(String sendUserNicename) {
        this.sendUserNicename = sendUserNicename;
    }

    public String getReceiveUserName() {
        return receiveUserName;
    }

    public void setReceiveUserName(String receiveUserName) {
        this.receiveUserName = receiveUserName;
    }

    public String getReceiveUserTel() {
        return receiveUserTel;
    }

    public void setReceiveUserTel(String receiveUserTel) {
        this.receiveUserTel = receiveUserTel;
    }

    public String getReceiveUserNicename() {
        return receiveUserNicename;
    }

    public void setReceiveUserNicename(String receiveUserNicename) {
        this.receiveUserNicename = receiveUserNicename;
    }

    public String getSendUserImage() {
        return sendUserImage;
    }

    public void setSendUserImage(String sendUserImage) {
        this.sendUserImage = sendUserImage;
    }

    public Integer getIsDeleteSend() {
        return isDeleteSend;
    }

    public void setIsDeleteSend(Integer isDeleteSend) {
        this.isDeleteSend = isDeleteSend;
    }

    public Integer getIsDeleteReceive() {
        return isDeleteReceive;
    }

    public void setIsDeleteReceive(Integer isDeleteReceive) {
        this.isDeleteReceive = isDeleteReceive;
    }

    public Integer getMood() {
        return mood;
    }

    public void setMood(Integer mood) {
        this.mood = mood;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
