/*
 * Third-party binding state: a user type plus one int each for qq, wx and wb. Only the three
 * binding values can be changed after reading.
 */
package com.rendavan.entity;

/**
 * 第三方账号绑定
 */
public class ThirdApp {

    private int userType;
    private int qq;
    private int wx;
    private int wb;

    public int getUserType() {
        return userType;
    }

    public int getQq() {
        return qq;
    }

    public void setQq(int qq) {
        this.qq = qq;
    }

    public int getWx() {
        return wx;
    }

    public void setWx(int wx) {
        this.wx = wx;
    }

    public int getWb() {
        return wb;
    }

    public void setWb(int wb) {
        this.wb = wb;
    }
}
