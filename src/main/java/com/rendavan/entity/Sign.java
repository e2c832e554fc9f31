/*
 * Check-in calendar for one year and month: the dates signed in this month and in the previous
 * one, each as a list of strings, all read-only.
 */
package com.rendavan.entity;

import java.util.List;

/**
 * 签到日历
 */
public class Sign {

    private int year;
    private int month;
    private List<String> signinDateList;
    private List<String> lastMonthDateList;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public List<String> getSigninDateList() {
        return signinDateList;
    }

    public List<String> getLastMonthDateList() {
        return lastMonthDateList;
    }
}
