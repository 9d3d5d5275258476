package com.ixdelin.mobile.module.live.models;

import java.io.Serializable;

/**
 * A host's quick link in the room: an icon that opens url under the title name. Serializable so
 * RoomActivity keeps it in its saved state.
 */
public class ShortCut implements Serializable {
    /**
     * All fields are Strings. A field whose type is not Serializable would make saving
     * RoomActivity's state fail.
     */
    private String icon;
    private String url;
    private String name;

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
