/*
 * Immutable value for one carousel page, set once through the constructor and read only through
 * getters.
 */
package com.brarero.broodon.walk;

/**
 * One page of the topic carousel: title, content, image path, time (epoch ms) and author.
 */
public class AdVO {
    private String title;
    private String content;
    private String urlImage;
    /**
     * Boxed, so a page without a time holds null, and callers must check for it before unboxing.
     */
    private Long time;
    private String username;

    public AdVO(String title, String content, String urlImage, Long time, String username) {
        this.title = title;
        this.content = content;
        this.urlImage = urlImage;
        this.time = time;
        this.username = username;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public Long getTime() {
        return time;
    }

    public String getUsername() {
        return username;
    }
}
