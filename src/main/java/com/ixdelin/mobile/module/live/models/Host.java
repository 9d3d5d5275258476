/*
 * Host maps one host entry from JSON through Gson's @SerializedName keys, which match the field
 * names, and can pass through Java serialization together with its Level list. Most members are
 * plain accessors; two compute values. getLevels joins the level names into one string, and
 * isPrevueAvailable uses the prevue fields and the current clock to decide whether the prevue is
 * usable now. Fields without setters, such as levels, playback and the prevue fields, get their
 * values only through deserialization.
 */
package com.ixdelin.mobile.module.live.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Host implements Serializable{

    @SerializedName("cover")
    private String cover;

    /**
     * disabled is an int, not a boolean, and this class interprets neither it nor status.
     */
    @SerializedName("disabled")
    private int disabled;

    @SerializedName("fanCount")
    private int fanCount;

    @SerializedName("hometown")
    private String hometown;

    @SerializedName("icon")
    private String icon;

    @SerializedName("imRoomId")
    private String imRoomId;

    @SerializedName("isInteraction")
    private boolean isInteraction;

    @SerializedName("isPrevue")
    private boolean isPrevue;

    /**
     * levels is read only through getLevels, which returns the joined names rather than the list
     * itself.
     */
    @SerializedName("levels")
    private ArrayList<Level> levels;

    @SerializedName("name")
    private String name;

    @SerializedName("objectId")
    private String objectId;

    @SerializedName("playback")
    private boolean playback;

    @SerializedName("prevueAttributes")
    private String prevueAttributes;

    /**
     * prevueStartTime and prevueEndTime are compared against System.currentTimeMillis in
     * isPrevueAvailable, so that check works only if they hold epoch milliseconds.
     */
    @SerializedName("prevueEndTime")
    private long prevueEndTime;

    @SerializedName("prevueStartTime")
    private long prevueStartTime;

    @SerializedName("prevueUrl")
    private String prevueUrl;

    @SerializedName("recentlyEndAt")
    private long recentlyEndAt;

    @SerializedName("roomId")
    private String roomId;

    @SerializedName("roomTitle")
    private String roomTitle;

    @SerializedName("seq")
    private int seq;

    @SerializedName("sign")
    private String sign;

    @SerializedName("status")
    private int status;

    @SerializedName("sysUserId")
    private int sysUserId;

    @SerializedName("viewerCount")
    private int viewerCount;

    /**
     * care, prodSwitch and the two recentRecord fields are the later keys that also have setters,
     * so code can change them after parsing.
     */
    @SerializedName("care")
    private boolean care;

    @SerializedName("prodSwitch")
    private boolean prodSwitch;

    @SerializedName("playRate")
    private String playRate;

    @SerializedName("recentRecordId")
    private String recentRecordId;

    @SerializedName("recentRecordViewerCount")
    private int recentRecordViewerCount;

    public boolean isCare() {
        return care;
    }

    public String getCover() {
        return cover;
    }

    public int getDisabled() {
        return disabled;
    }

    public int getFanCount() {
        return fanCount;
    }

    public String getHometown() {
        return hometown;
    }

    public String getIcon() {
        return icon;
    }

    public String getImRoomId() {
        return imRoomId;
    }

    /**
     * Gson binds the JSON key isInteraction to a field of the same name; the getter keeps that
     * name rather than adding a second is prefix.
     */
    public boolean isInteraction() {
        return isInteraction;
    }

    /**
     * Names are joined in list order with '、' between them and nothing before the first; a null or
     * empty list gives an empty string, and a null name appears as the text null via
     * String.valueOf. For example, names A, B, C give A、B、C.
     */
    public String getLevels() {
        String levelStr = "";
        if (levels != null && levels.size() > 0) {
            for (int i = 0; i < levels.size(); i++) {
                levelStr = i == 0 ? levelStr.concat(String.valueOf(levels.get(i).getName())) : levelStr.concat("、").concat(String.valueOf(levels.get(i).getName()));
            }
        }
        return levelStr;
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getPlayRate() {
        return playRate;
    }

    public boolean isPlayback() {
        return playback;
    }

    public String getPrevueAttributes() {
        return prevueAttributes;
    }

    public long getPrevueEndTime() {
        return prevueEndTime;
    }

    public long getPrevueStartTime() {
        return prevueStartTime;
    }

    public String getPrevueUrl() {
        return prevueUrl;
    }

    public String getRecentRecordId() {
        return recentRecordId;
    }

    public int getRecentRecordViewerCount() {
        return recentRecordViewerCount;
    }

    public long getRecentlyEndAt() {
        return recentlyEndAt;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public int getSeq() {
        return seq;
    }

    public String getSign() {
        return sign;
    }

    public int getStatus() {
        return status;
    }

    public int getSysUserId() {
        return sysUserId;
    }

    public int getViewerCount() {
        return viewerCount;
    }

    public boolean isPrevue() {
        return isPrevue;
    }

    /**
     * All four conditions must hold: a non-empty prevueUrl, the isPrevue flag, and a current time
     * within start and end, both ends inclusive. With start 1000 and end 2000, a clock at 2000
     * returns true and a clock at 2001 returns false; the clock is read twice, once for each
     * bound.
     */
    public boolean isPrevueAvailable() {
        return !TextUtils.isEmpty(prevueUrl) && isPrevue && (System.currentTimeMillis() >= prevueStartTime) && (System.currentTimeMillis() <= prevueEndTime);
    }

    public boolean isProdSwitch() {
        return prodSwitch;
    }

    public void setCare(boolean care) {
        this.care = care;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public void setFanCount(int fanCount) {
        this.fanCount = fanCount;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setImRoomId(String imRoomId) {
        this.imRoomId = imRoomId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setProdSwitch(boolean prodSwitch) {
        this.prodSwitch = prodSwitch;
    }

    public void setRecentRecordId(String recentRecordId) {
        this.recentRecordId = recentRecordId;
    }

    public void setRecentRecordViewerCount(int recentRecordViewerCount) {
        this.recentRecordViewerCount = recentRecordViewerCount;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomTitle(String roomTitle) {
        this.roomTitle = roomTitle;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSysUserId(int sysUserId) {
        this.sysUserId = sysUserId;
    }

    public void setViewerCount(int viewerCount) {
        this.viewerCount = viewerCount;
    }

    /**
     * Level is a private inner class, so each instance holds a hidden reference to its Host. It
     * implements Serializable so that a Host and its levels serialize together.
     */
    private class Level implements Serializable {
        @SerializedName("id")
        private String id;

        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
