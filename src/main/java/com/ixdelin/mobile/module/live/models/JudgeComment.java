package com.ixdelin.mobile.module.live.models;

/**
 * Identity is objectId alone; content, timestamp and status do not take part in equality.
 */
public class JudgeComment {
    private String content;
    private String createdAt;
    private String objectId;
    private int status;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JudgeComment)) {
            return false;
        }
        JudgeComment other = (JudgeComment) obj;
        // Throws NullPointerException when this object's objectId is null. hashCode is not
        // overridden, so hash-based collections will not treat equal objects as duplicates.
        return objectId.equals(other.objectId);
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getStatus() {
        return status;
    }
}
