/*
 * Carries one search's results split into three lists: topics as CardDetailEntity, users and
 * themes. Each list is stored and returned by reference, with no copy and no null check.
 */
package com.rendavan.entity;

import java.util.List;

/**
 * Function 搜索结果
 */
public class SearchResultEntity {
    private List<CardDetailEntity> topics;
    private List<UserEntity> users;
    private List<ThemeDetailEntity> themes;

    public List<CardDetailEntity> getTopics() {
        return topics;
    }

    public void setTopics(List<CardDetailEntity> topics) {
        this.topics = topics;
    }

    public List<UserEntity> getUsers() {
        return users;
    }

    public void setUsers(List<UserEntity> users) {
        this.users = users;
    }

    public List<ThemeDetailEntity> getThemes() {
        return themes;
    }

    public void setThemes(List<ThemeDetailEntity> themes) {
        this.themes = themes;
    }
}
