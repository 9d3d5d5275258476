package com.ixdelin.mobile.module.live.models;

/**
 * The address a playback record is played from.
 */
public class RecordUrl {
    /**
     * Filled only from the getRecordUrl answer; it has no setter.
     */
    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
