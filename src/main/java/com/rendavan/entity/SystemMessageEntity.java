/*
 * Read-only system message: id, title, content and creation date text. equals is not overridden,
 * so instances compare by identity.
 */
package com.rendavan.entity;

/**
 * 系统消息
 */
public class SystemMessageEntity {

    private int id;
    private String title;
    private String content;
    private String createDate;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreateDate() {
        return createDate;
    }
}
