/*
 * Data for one theme: id, title, image, banner, description, follow state, follower count and post
 * count.
 */
package com.rendavan.entity;

/**
 * 熊窝
 */
public class ThemeDetailEntity {

    private int id;
    private String title;
    private String image;
    private String banner;
    private String description;
    /**
     * Only id, title and hasFollowed have setters; followCount has none, so changing hasFollowed
     * locally leaves the count as received.
     */
    private int hasFollowed;
    private int followCount;
    private int topicCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public String getBanner() {
        return banner;
    }

    public String getDescription() {
        return description;
    }

    public int getHasFollowed() {
        return hasFollowed;
    }

    public void setHasFollowed(int hasFollowed) {
        this.hasFollowed = hasFollowed;
    }

    public int getFollowCount() {
        return followCount;
    }

    public int getTopicCount() {
        return topicCount;
    }
}
