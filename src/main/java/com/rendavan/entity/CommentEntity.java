/*
 * Read-only comment data: author, the user being replied to, text, date string, an image with its
 * height, and nested child comments.
 */
package com.rendavan.entity;

import java.util.List;

/**
 * 评论
 */
public class CommentEntity {

    private int id;
    private UserEntity user;
    private UserEntity replyUser;
    private String content;
    private String createdDate;
    private String image;
    private int imageHeight;
    /**
     * Holds the same type, so a comment can carry a tree of replies; null when none were given.
     */
    private List<CommentEntity> childList;

    public int getId() {
        return id;
    }

    public UserEntity getUser() {
        return user;
    }

    public UserEntity getReplyUser() {
        return replyUser;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getImage() {
        return image;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public List<CommentEntity> getChildList() {
        return childList;
    }
}
