/*
 * Plain mutable holder for share content that is handed to sharing code. Every field starts null
 * and changes only through its setter, with no checks, so a consumer must cope with any field left
 * unset.
 */
package com.rendavan.third;

/**
 * 分享内容：标题、描述、链接、图片地址、应用名称
 */
public class ShareObject {

    private String title;
    private String content;
    private String url;
    private String imageUrl;
    /**
     * The setter stores whatever it is given, including null or an empty string.
     */
    private String appName;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
