/*
 * Read-only holder for one brain-hole topic (id, title, image address, content); the class itself
 * never assigns its fields.
 */
package com.rendavan.entity;

/**
 * 脑洞专题
 */
public class BrainHoleEntity {

    private int id;
    private String title;
    private String imgUrl;
    private String content;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getContent() {
        return content;
    }
}
