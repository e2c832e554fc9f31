/*
 * Points task entry: an int type and a status held as a string.
 */
package com.rendavan.entity;

/**
 * 积分任务
 */
public class TaskIntegral {

    private int type;
    private String status;

    public int getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }
}
