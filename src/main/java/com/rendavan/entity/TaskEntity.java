/*
 * Read-only data for one vote or submission task: id, title, image, an int type and status, start
 * and end dates as text, a head count and a float percent. A second set of draft-prefixed fields
 * carries its own status, dates, head count and percent. Only hasCollected has a setter.
 */
package com.rendavan.entity;

/**
 * 投票/投稿任务
 */
public class TaskEntity {

    private int id;
    private String title;
    private String image;
    /**
     * type and status are int codes with no values defined in this class.
     */
    private int type;
    private int status;
    private String startDate;
    private String endDate;
    private int personCount;
    private float percent;
    /**
     * The draft* fields mirror status, dates, person count and percent as a separate set.
     */
    private int draftStatus;
    private String draftStartDate;
    private String draftEndDate;
    private int draftPersonCount;
    private float draftPercent;
    /**
     * The only mutable field, so collecting can be updated locally without touching anything else.
     */
    private int hasCollected;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getPersonCount() {
        return personCount;
    }

    public float getPercent() {
        return percent;
    }

    public int getDraftStatus() {
        return draftStatus;
    }

    public String getDraftStartDate() {
        return draftStartDate;
    }

    public String getDraftEndDate() {
        return draftEndDate;
    }

    public int getDraftPersonCount() {
        return draftPersonCount;
    }

    public float getDraftPercent() {
        return draftPercent;
    }

    public int getHasCollected() {
        return hasCollected;
    }

    public void setHasCollected(int hasCollected) {
        this.hasCollected = hasCollected;
    }
}
