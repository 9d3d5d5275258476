/*
 * Attention holds a count and a long timestamp, each bound by Gson's @SerializedName to the JSON
 * key of the same name.
 */
package com.ixdelin.mobile.module.live.models;

import com.google.gson.annotations.SerializedName;

public class Attention {
    @SerializedName("number")
    private int number;

    @SerializedName("updatedAt")
    private long updatedAt;

    public int getNumber() {
        return number;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
