/*
 * An immutable value built in steps: Builder collects the four strings through chained setters,
 * and build copies them into final fields, so a ShareContent never changes after it is made.
 */
package com.ixdelin.mobile.module.common.models;

/**
 * What a share carries: title, description, picture URL and the link, built with Builder.
 */
public class ShareContent {

    private final String title;
    private final String desc;
    private final String picUrl;
    private final String shareUrl;

    private ShareContent(Builder builder) {
        title = builder.title;
        desc = builder.desc;
        picUrl = builder.picUrl;
        shareUrl = builder.shareUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Any field that is not set stays null, and build does no checks, so readers of a ShareContent
     * must allow for null values.
     */
    public static class Builder {
        private String title;
        private String desc;
        private String picUrl;
        private String shareUrl;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder desc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder picUrl(String picUrl) {
            this.picUrl = picUrl;
            return this;
        }

        public Builder shareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        /**
         * Each call returns a new instance; later setter calls on the builder do not change
         * objects already built.
         */
        public ShareContent build() {
            return new ShareContent(this);
        }
    }
}
