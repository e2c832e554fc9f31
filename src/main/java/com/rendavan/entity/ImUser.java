/*
 * Chat login pair of a user name and a password, read-only once filled.
 */
package com.rendavan.entity;

/**
 * 环信账号
 */
public class ImUser {

    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
