/*
 * One tab of the discover page: a fixed id and a title that can be changed.
 */
package com.rendavan.entity;

/**
 * 发现页分类
 */
public class FindTabEntity {

    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
