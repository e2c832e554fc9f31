/*
 * Holds three int counts (news, comments and collections) that start at zero and are set and read
 * through plain accessors with no validation.
 */
package com.rendavan.entity;

public class MyMessageCountsEntity {
    private int newsCount;
    private int commentCount;
    private int collectionCount;

    public int getCollectionCount() {
        return collectionCount;
    }

    public void setCollectionCount(int collectionCount) {
        this.collectionCount = collectionCount;
    }

    public int getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(int newsCount) {
        this.newsCount = newsCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
