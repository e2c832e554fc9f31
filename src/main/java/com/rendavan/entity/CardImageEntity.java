/*
 * Pair of image locations for a post picture: the full path and a thumbnail path, both freely
 * settable strings.
 */
package com.rendavan.entity;

/**
 * 帖子图片
 */
public class CardImageEntity {

    private String path;
    private String thumbnailPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
