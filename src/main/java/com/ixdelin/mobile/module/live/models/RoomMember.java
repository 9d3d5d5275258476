package com.ixdelin.mobile.module.live.models;

/**
 * A viewer in a live room. Equal by objectId (the member's user id) alone, so a member built from
 * an id finds and removes the listed one.
 */
public class RoomMember {
    private String objectId;
    private String name;
    private String icon;

    public RoomMember(String objectId, String name, String icon) {
        this.objectId = objectId;
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RoomMember)) {
            return false;
        }
        String other = ((RoomMember) obj).objectId;
        // Name and icon are ignored. Two members with null ids are equal.
        return objectId == null ? other == null : objectId.equals(other);
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals: built from objectId alone, so hashed collections find a
        // member made from just an id.
        return objectId == null ? 0 : objectId.hashCode();
    }
}
