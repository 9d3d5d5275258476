/*
 * Report gathers text content, a list of screenshot URLs and an int user id, with a toString for
 * logging.
 */
package com.ixdelin.mobile.module.live.models;

import java.util.ArrayList;

public class Report {
    private String content;
    private ArrayList<String> screenshotUrl;
    private int sysUserId;

    public String getContent() {
        return content;
    }

    /**
     * Returns the stored list itself, so any changes the caller makes to it show up in this
     * report; it is null until setScreenshotUrl is called.
     */
    public ArrayList<String> getScreenshotUrl() {
        return screenshotUrl;
    }

    public int getSysUserId() {
        return sysUserId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setScreenshotUrl(ArrayList<String> screenshotUrl) {
        this.screenshotUrl = screenshotUrl;
    }

    public void setSysUserId(int sysUserId) {
        this.sysUserId = sysUserId;
    }

    @Override
    public String toString() {
        return "Report{" +
                "content='" + content + '\'' +
                ", screenshotUrl=" + screenshotUrl +
                ", sysUserId=" + sysUserId +
                '}';
    }
}
