package com.ixdelin.mobile.module.live.models;

/**
 * One recorded broadcast of a host, as listed on the host's profile.
 */
public class PlayBackModel {
    /**
     * There are no setters or constructor. Values come only from the parsed server answer.
     */
    private String objectId;
    private String title;
    private int viewerCount;
    /** When the broadcast ended, epoch milliseconds. */
    private long endAt;

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public int getViewerCount() {
        return viewerCount;
    }

    public long getEndAt() {
        return endAt;
    }
}
