/*
 * Pairs a tag string with the list of ThemeDetailEntity themes filed under it; both fields are
 * plain references, set and read without checks.
 */
package com.rendavan.entity;

import java.util.List;

/***
 * Function: 热门话题标签搜索门类
 */
public class ThemeEntity {

    private String tag;
    private List<ThemeDetailEntity> themes;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<ThemeDetailEntity> getThemes() {
        return themes;
    }

    public void setThemes(List<ThemeDetailEntity> themes) {
        this.themes = themes;
    }
}
