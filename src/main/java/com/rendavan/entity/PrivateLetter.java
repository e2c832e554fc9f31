/*
 * Mutable summary of one private-letter conversation: the other side's id, nickname, avatar and
 * special mark, the last letter text, its time as a long and an unread value. Every field has a
 * getter and setter, so a list screen can update a row in place.
 */
package com.rendavan.entity;

/**
 * 私信会话
 */
public class PrivateLetter {

    private int id;
    private String nickName;
    private String avatar;
    private String specialMark;
    private String lastLetter;
    /**
     * date is a long, unlike the string dates in other entities, so callers treat it as a number.
     */
    private long date;
    /**
     * Like every field here, unRead has a setter, so a caller can change it locally after reading.
     */
    private int unRead;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSpecialMark() {
        return specialMark;
    }

    public void setSpecialMark(String specialMark) {
        this.specialMark = specialMark;
    }

    public String getLastLetter() {
        return lastLetter;
    }

    public void setLastLetter(String lastLetter) {
        this.lastLetter = lastLetter;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }
}
