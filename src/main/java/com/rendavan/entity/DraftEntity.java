/*
 * Mutable record of one saved draft: a type code, title and content, time as text, and optional
 * links to a theme, a replied user and comment, a post and a vote. Every field has a getter and
 * setter, so a draft is built and read field by field.
 */
package com.rendavan.entity;

/**
 * 草稿
 */
public class DraftEntity {

    private int id;
    /**
     * An int code; no values are defined here, so callers must agree on them.
     */
    private int type;
    private String title;
    private String content;
    /**
     * themeName is stored beside themeId, so the name can be read without another lookup.
     */
    private int themeId;
    private String themeName;
    private String time;
    /**
     * The three reply fields describe one reply target: a name, a user id and a comment id. Unset
     * int ids stay 0.
     */
    private String replyName;
    private int replyUserId;
    private int replyCommentId;
    /**
     * cardId with cardName, and voteId, name a post and a vote; each int is 0 when unset.
     */
    private int cardId;
    private String cardName;
    private int voteId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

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

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getReplyName() {
        return replyName;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
    }

    public int getReplyUserId() {
        return replyUserId;
    }

    public void setReplyUserId(int replyUserId) {
        this.replyUserId = replyUserId;
    }

    public int getReplyCommentId() {
        return replyCommentId;
    }

    public void setReplyCommentId(int replyCommentId) {
        this.replyCommentId = replyCommentId;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public int getVoteId() {
        return voteId;
    }

    public void setVoteId(int voteId) {
        this.voteId = voteId;
    }
}
