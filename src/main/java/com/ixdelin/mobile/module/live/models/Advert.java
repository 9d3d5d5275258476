/*
 * Advert is a plain data holder for one advert entry. Its top-level fields describe the entry:
 * name, image, position index, type code, enabled flag and string timestamps. A nested Content
 * object carries the target details. Nothing here computes or validates: values arrive through
 * setters, leave through getters, and toString flattens both levels into one string for logging.
 */
package com.ixdelin.mobile.module.live.models;

public class Advert {
    private String anchor;
    private Content content;
    private String createdAt;
    private boolean enabled;
    private String image;
    /**
     * index and type are ints that read 0 when never set, and enabled reads false, so an unset
     * advert looks like index 0, type 0, disabled.
     */
    private int index;
    private String name;
    private String objectId;
    private int type;
    private String updatedAt;

    /**
     * Content is static, so it can be built without an Advert instance; an Advert refers to at
     * most one Content, and its content field stays null until setContent is called.
     */
    public static class Content {
        private String cmsId;
        private String formId;
        private String html;
        private String mallId;
        private String model;
        private String module;
        /**
         * productId is the only numeric field in Content and reads 0 when unset, while each string
         * field reads null.
         */
        private int productId;
        private String url;

        public String getCmsId() {
            return cmsId;
        }

        public String getFormId() {
            return formId;
        }

        public String getHtml() {
            return html;
        }

        public String getMallId() {
            return mallId;
        }

        public String getModel() {
            return model;
        }

        public String getModule() {
            return module;
        }

        public int getProductId() {
            return productId;
        }

        public String getUrl() {
            return url;
        }

        public void setCmsId(String cmsId) {
            this.cmsId = cmsId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public void setHtml(String html) {
            this.html = html;
        }

        public void setMallId(String mallId) {
            this.mallId = mallId;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public void setProductId(int productId) {
            this.productId = productId;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            // Each string field is wrapped in single quotes and productId is not; a null string
            // prints as 'null', so a null cmsId gives cmsId='null'.
            return "Content{" +
                    "cmsId='" + cmsId + '\'' +
                    ", formId='" + formId + '\'' +
                    ", html='" + html + '\'' +
                    ", mallId='" + mallId + '\'' +
                    ", model='" + model + '\'' +
                    ", module='" + module + '\'' +
                    ", productId=" + productId +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    public String getAnchor() {
        return anchor;
    }

    public Content getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getImage() {
        return image;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getType() {
        return type;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        // anchor is printed without quotes, unlike the other strings, and content is expanded
        // through Content.toString, so a full result reads Advert{anchor=a, content=Content{...},
        // createdAt='...', ...}; a null content prints content=null.
        return "Advert{" +
                "anchor=" + anchor +
                ", content=" + content +
                ", createdAt='" + createdAt + '\'' +
                ", enabled=" + enabled +
                ", image='" + image + '\'' +
                ", index=" + index +
                ", name='" + name + '\'' +
                ", objectId='" + objectId + '\'' +
                ", type=" + type +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }
}
