/*
 * JudgeComment is a read-only record with no setters, whose identity is its objectId alone; its
 * private fields are filled only by reflection-based deserialization.
 */
package com.ixdelin.mobile.module.live.models;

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
        // Throws NullPointerException when this object's objectId is null.
        return objectId.equals(other.objectId);
    }

    /**
     * hashCode matches equals by hashing objectId only, so two comments with the same objectId but
     * different content collapse to one entry in a HashSet; a null objectId hashes to 0.
     */
    @Override
    public int hashCode() {
        return objectId == null ? 0 : objectId.hashCode();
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
