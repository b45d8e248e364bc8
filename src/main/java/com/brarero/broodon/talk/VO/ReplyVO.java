/*
 * Holds one reply to a topic, with the replying user's id, name, image, phone and friend name
 * alongside the reply text, time and praise count. Two constructors fill different subsets of the
 * fields, and the rest are set through setters; no method computes or checks anything. Two getters
 * read the same image field, so bean-based readers see the image under two property names.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape and a field change
 * breaks reading older serialized forms.
 */
public class ReplyVO implements Serializable {

    private String replyVoice;
    private String replyImage;
    private int userSex;
    private String userName;
    private String userNicename;
    private int replyId;
    private String userTel;
    private String friend_name;
    private String replyContent;
    private long replyTime;
    private int replyUserId;
    private int replyPraise;
    private int replyTopicId;
    private String userImage;

    public ReplyVO() {

    }

    /**
     * Sets the ten listed fields by position; userSex, userNicename, replyVoice and replyImage
     * stay at their defaults.
     */
    public ReplyVO(int replyId, String replyContent, long replyTime, int replyUserId, String userName, int replyPraise, int replyTopicId, String userImage, String userTel, String friend_name) {
        this.replyId = replyId;
        this.replyContent = replyContent;
        this.replyTime = replyTime;
        this.replyUserId = replyUserId;
        this.userName = userName;
        this.replyPraise = replyPraise;
        this.replyTopicId = replyTopicId;
        this.userImage = userImage;
        this.userTel = userTel;
        this.friend_name = friend_name;
    }

    /**
     * Unlike the ten-argument form, userName comes last here, and userTel and friend_name stay
     * null, so code that reads them must handle the missing values.
     */
    public ReplyVO(int replyId, String replyContent, long replyTime, int replyUserId, int replyPraise, int replyTopicId, String userImage, String userName) {
        this.replyId = replyId;
        this.replyContent = replyContent;
        this.replyTime = replyTime;
        this.replyUserId = replyUserId;
        this.replyPraise = replyPraise;
        this.replyTopicId = replyTopicId;
        this.userImage = userImage;
        this.userName = userName;
    }

    public int getUserSex() {
        return userSex;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getReplyId() {
        return replyId;
    }

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public long getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(long replyTime) {
        this.replyTime = replyTime;
    }

    public int getReplyUserId() {
        return replyUserId;
    }

    public void setReplyUserId(int replyUserId) {
        this.replyUserId = replyUserId;
    }

    public int getReplyPraise() {
        return replyPraise;
    }

    public void setReplyPraise(int replyPraise) {
        this.replyPraise = replyPraise;
    }

    public int getReplyTopicId() {
        return replyTopicId;
    }

    public void setReplyTopicId(int replyTopicId) {
        this.replyTopicId = replyTopicId;
    }

    /**
     * Returns the same userImage field as getUserImage, so bean introspection reports a read-only
     * usersImage property and a read-write userImage property holding one value.
     */
    public String getUsersImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getFriend_name() {
        return friend_name;
    }

    public void setFriend_name(String friend_name) {
        this.friend_name = friend_name;
    }

    /**
     * The accessor pair is named userNiceName while the field is userNicename, so bean-style
     * binding uses the name userNiceName for this value.
     */
    public String getUserNiceName() {
        return userNicename;
    }

    public void setUserNiceName(String userNiceName) {
        this.userNicename = userNiceName;
    }

    public String getReplyVoice() {
        return replyVoice;
    }

    public void setReplyVoice(String replyVoice) {
        this.replyVoice = replyVoice;
    }

    public String getReplyImage() {
        return replyImage;
    }

    public void setReplyImage(String replyImage) {
        this.replyImage = replyImage;
    }
}
