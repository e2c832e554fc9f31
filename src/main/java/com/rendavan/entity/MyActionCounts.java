/*
 * A plain holder of three counters (praises, followed themes and topics) that are read and written
 * through accessors without checks.
 */
package com.rendavan.entity;

public class MyActionCounts {
    private int praiseCount;
    private int followThemeCount;
    /**
     * The field name starts with a capital letter, so setTopicsCount assigns it without this.
     */
    private int TopicsCount;

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getFollowThemeCount() {
        return followThemeCount;
    }

    public void setFollowThemeCount(int followThemeCount) {
        this.followThemeCount = followThemeCount;
    }

    public int getTopicsCount() {
        return TopicsCount;
    }

    public void setTopicsCount(int topicsCount) {
        TopicsCount = topicsCount;
    }
}
