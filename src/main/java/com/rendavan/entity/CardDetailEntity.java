/*
 * Mutable data for one post: ids, title, content, creation date as text, author, theme, images,
 * two counters and two int state flags. Every field except topicId has a setter, so a caller can
 * build a post or patch it in place.
 */
package com.rendavan.entity;

import java.util.List;

/**
 * 帖子
 */
public class CardDetailEntity {

    private int id;
    /**
     * topicId has no setter, so once filled it stays as received.
     */
    private int topicId;
    private String title;
    private String content;
    /**
     * Kept as text, unlike Campaign's long start time, so any date handling is left to the reader.
     */
    private String createdDate;
    private UserEntity user;
    private ThemeDetailEntity theme;
    /**
     * getImages returns this list itself, not a copy, so changes a caller makes to it show here;
     * it is null if never set.
     */
    private List<CardImageEntity> images;
    private int praiseCount;
    private int commentCount;
    /**
     * hasActed and hasCollected are plain ints, and this class defines no values for them.
     */
    private int hasActed;
    private int hasCollected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public ThemeDetailEntity getTheme() {
        return theme;
    }

    public void setTheme(ThemeDetailEntity theme) {
        this.theme = theme;
    }

    public List<CardImageEntity> getImages() {
        return images;
    }

    public void setImages(List<CardImageEntity> images) {
        this.images = images;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getHasActed() {
        return hasActed;
    }

    public void setHasActed(int hasActed) {
        this.hasActed = hasActed;
    }

    public int getHasCollected() {
        return hasCollected;
    }

    public void setHasCollected(int hasCollected) {
        this.hasCollected = hasCollected;
    }
}
