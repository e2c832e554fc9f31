/*
 * Read-only comment notification: the acting user, the post and theme involved, the text and a
 * creation date string, reusing the user, post and theme types.
 */
package com.rendavan.entity;

/**
 * 评论消息
 */
public class MessageEntity {

    private int id;
    private UserEntity user;
    private CardDetailEntity topic;
    private ThemeDetailEntity theme;
    private String content;
    private String createDate;

    public int getId() {
        return id;
    }

    public UserEntity getUser() {
        return user;
    }

    public CardDetailEntity getTopic() {
        return topic;
    }

    public ThemeDetailEntity getTheme() {
        return theme;
    }

    public String getContent() {
        return content;
    }

    public String getCreateDate() {
        return createDate;
    }
}
