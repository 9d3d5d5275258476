/*
 * RoomInfo maps a room's state from JSON through Gson: stream addresses nested under playInfo, a
 * silence time, a verify time, a viewer count and a prevue URL. The stream getters reach into
 * PlayInfo, and isMuzzled derives the muzzle flag from the silence time.
 */
package com.ixdelin.mobile.module.live.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RoomInfo implements Serializable {

    @SerializedName("playInfo")
    private PlayInfo playInfo;
    /**
     * The JSON key silenceTime lands in the field time, which getTime and setTime expose.
     */
    @SerializedName("silenceTime")
    private long time;
    @SerializedName("muzzled")
    private boolean muzzled;
    @SerializedName("verifyTime")
    private long verifyTime;
    @SerializedName("viewerCount")
    private int viewerCount;
    @SerializedName("prevueUrl")
    private String prevueUrl;

    /**
     * Like getRtmp, null when playInfo is missing.
     */
    public String getFlv() {
        return playInfo == null ? null : playInfo.flv;
    }

    public String getHls() {
        return playInfo == null ? null : playInfo.hls;
    }

    public String getPrevueUrl() {
        return prevueUrl;
    }

    /**
     * Tolerates a missing playInfo; it returns null in that case.
     */
    public String getRtmp() {
        return playInfo == null ? null : playInfo.rtmp;
    }

    public long getTime() {
        return time;
    }

    public long getVerifyTime() {
        return verifyTime;
    }

    public int getViewerCount() {
        return viewerCount;
    }

    /**
     * The stored muzzled value is recomputed on every call, so a value passed to setMuzzled is
     * replaced here. Any non-zero time, even a negative one, gives true, and 0 gives false; for
     * example, time 300 returns true.
     */
    public boolean isMuzzled() {
        if(time == 0) {
            muzzled = false;
        }else {
            muzzled = true;
        }
        return muzzled;
    }
    public void setFlv(String flv) {
        playInfo.flv = flv;
    }

    public void setHls(String hls) {
        playInfo.hls = hls;
    }

    public void setMuzzled(boolean muzzled) {
        this.muzzled = muzzled;
    }

    public void setRtmp(String rtmp) {
        playInfo.rtmp = rtmp;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setViewerCount(int viewerCount) {
        this.viewerCount = viewerCount;
    }

    /**
     * PlayInfo's fields are package-private, so the outer getters and setters read and write them
     * directly.
     */
    class PlayInfo implements Serializable{
        @SerializedName("rtmp")
        String rtmp;

        @SerializedName("hls")
        String hls;

        @SerializedName("flv")
        String flv;
    }
}
