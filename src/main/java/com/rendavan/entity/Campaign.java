/*
 * Read model of one activity post: its title and content, a start time as a long, comment and
 * praise counters, the like state, the theme it belongs to and its image list.
 */
package com.rendavan.entity;

import java.util.List;

/**
 * 活动
 */
public class Campaign {

    private int id;
    private String activityTitle;
    private String title;
    private String content;
    private long startTime;
    private int commentCount;
    private int praiseCount;
    /**
     * Only the two counters and isLike have setters, so they are the only fields callers can
     * change after the object is filled.
     */
    private int isLike;
    private ThemeDetailEntity theme;
    private List<CardImageEntity> imgs;

    public int getId() {
        return id;
    }

    public String getActivityTitle() {
        return activityTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getIsLike() {
        return isLike;
    }

    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public ThemeDetailEntity getTheme() {
        return theme;
    }

    public List<CardImageEntity> getImgs() {
        return imgs;
    }
}
