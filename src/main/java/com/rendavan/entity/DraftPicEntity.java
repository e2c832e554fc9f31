/*
 * Image row for a draft: an int id plus the strings adr and adrIndex; adr is read and written,
 * adrIndex is only written.
 */
package com.rendavan.entity;

/**
 * 草稿图片
 */
public class DraftPicEntity {

    private int id;
    private String adr;
    private String adrIndex;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAdr() {
        return adr;
    }

    public void setAdr(String adr) {
        this.adr = adr;
    }

    public void setAdrIndex(String adrIndex) {
        this.adrIndex = adrIndex;
    }
}
