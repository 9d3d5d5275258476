/*
 * LiveInfo is a Gson-mapped, serializable snapshot of a host's profile and room ids, drawn from a
 * subset of the keys Host reads. It does no computation: it only stores values behind getters and
 * setters and prints them in toString.
 */
package com.ixdelin.mobile.module.live.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LiveInfo implements Serializable {
    @SerializedName("cover")
    private String cover;

    /**
     * disabled, status and seq are ints that stay 0 when their keys are absent from the JSON; the
     * string fields stay null instead.
     */
    @SerializedName("disabled")
    private int disabled;

    @SerializedName("fanCount")
    private int fanCount;

    @SerializedName("hometown")
    private String hometown;

    @SerializedName("icon")
    private String icon;

    /**
     * imRoomId and roomId come from separate keys and are stored independently; nothing here keeps
     * them in step.
     */
    @SerializedName("imRoomId")
    private String imRoomId;

    @SerializedName("name")
    private String name;

    @SerializedName("objectId")
    private String objectId;

    @SerializedName("roomId")
    private String roomId;

    @SerializedName("seq")
    private int seq;

    /**
     * The JSON key sign is bound to a field named signature, and getSignature and setSignature are
     * its accessors. Renaming the field leaves parsing intact, but changing the annotation value
     * breaks the mapping.
     */
    @SerializedName("sign")
    private String signature;

    @SerializedName("status")
    private int status;

    @SerializedName("sysUserId")
    private int sysUserId;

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

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getSeq() {
        return seq;
    }

    public String getSignature() {
        return signature;
    }

    public int getStatus() {
        return status;
    }

    public int getSysUserId() {
        return sysUserId;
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

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSysUserId(int sysUserId) {
        this.sysUserId = sysUserId;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, strings in single quotes and ints bare. signature
        // appears under its field name rather than its JSON key, and a null icon prints
        // icon='null'.
        return "LiveInfo{" +
                "cover='" + cover + '\'' +
                ", disabled=" + disabled +
                ", fanCount=" + fanCount +
                ", hometown='" + hometown + '\'' +
                ", icon='" + icon + '\'' +
                ", imRoomId='" + imRoomId + '\'' +
                ", name='" + name + '\'' +
                ", objectId='" + objectId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", seq=" + seq +
                ", signature='" + signature + '\'' +
                ", status=" + status +
                ", sysUserId=" + sysUserId +
                '}';
    }
}
