/*
 * Holds one topic as the server sends it; DotFragment's Gson parse fills these fields by name from
 * the JSON keys, so renaming a field changes which key it reads. DotFragment and WalkAdapter read
 * its id, title, content, image, time, user name and type.
 */
package com.brarero.broodon.walk;

/**
 * 后台Topic实体
 */

public class TopicVO {
    private int topicId;
    private int topicIsTop;
    private String topicType;
    private String topicTitle;
    private String topicInitiator;
    /**
     * Boxed, so a topic sent without a time stays null; code that unboxes it needs a value there.
     */
    private Long topicTime;
    private String topicUserName;
    private int topicRank;
    private String topicImage;
    private String topicContent;

    /**
     * Leaves topicId, topicContent and topicIsTop at their defaults of 0, null and 0. Here
     * topicRank comes before topicUserName, while the other two constructors take them in the
     * opposite order.
     */
    public TopicVO(String topicType, String topicTitle,
                   String topicInitiator, Long topicTime, int topicRank, String topicUserName,
                   String topicImage) {
        super();
        this.topicType = topicType;
        this.topicTitle = topicTitle;
        this.topicInitiator = topicInitiator;
        this.topicTime = topicTime;
        this.topicRank = topicRank;
        this.topicUserName = topicUserName;
        this.topicImage = topicImage;
    }

    /**
     * Sets every field except topicIsTop, which stays 0.
     */
    public TopicVO(int topicId, String topicType, String topicTitle,
                   String topicInitiator, Long topicTime, String topicUserName,
                   int topicRank, String topicImage, String topicContent) {
        super();
        this.topicId = topicId;
        this.topicType = topicType;
        this.topicTitle = topicTitle;
        this.topicInitiator = topicInitiator;
        this.topicTime = topicTime;
        this.topicUserName = topicUserName;
        this.topicRank = topicRank;
        this.topicImage = topicImage;
        this.topicContent = topicContent;
    }

    /**
     * Sets every field, including topicIsTop.
     */
    public TopicVO(int topicId, String topicType, String topicTitle,
                   String topicInitiator, Long topicTime, String topicUserName,
                   int topicRank, String topicImage, String topicContent, int topicIsTop) {
        super();
        this.topicId = topicId;
        this.topicType = topicType;
        this.topicTitle = topicTitle;
        this.topicInitiator = topicInitiator;
        this.topicTime = topicTime;
        this.topicUserName = topicUserName;
        this.topicRank = topicRank;
        this.topicImage = topicImage;
        this.topicContent = topicContent;
        this.topicIsTop = topicIsTop;
    }

    public int getTopicIsTop() {
        return topicIsTop;
    }

    public void setTopicIsTop(int topicIsTop) {
        this.topicIsTop = topicIsTop;
    }

    public String getTopicContent() {
        return topicContent;
    }

    public void setTopicContent(String topicContent) {
        this.topicContent = topicContent;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public String getTopicInitiator() {
        return topicInitiator;
    }

    public void setTopicInitiator(String topicInitiator) {
        this.topicInitiator = topicInitiator;
    }

    public Long getTopicTime() {
        return topicTime;
    }

    public void setTopicTime(Long topicTime) {
        this.topicTime = topicTime;
    }

    public int getTopicRank() {
        return topicRank;
    }

    public void setTopicRank(int topicRank) {
        this.topicRank = topicRank;
    }

    public int getTopicId() {
        return topicId;
    }

    /**
     * Sets the same field as setTopicId.
     */
    public void setgetTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getTopicUserName() {
        return topicUserName;
    }

    public void setTopicUserName(String topicUserName) {
        this.topicUserName = topicUserName;
    }

    public String getTopicImage() {
        return topicImage;
    }

    public void setTopicImage(String topicImage) {
        this.topicImage = topicImage;
    }

}
