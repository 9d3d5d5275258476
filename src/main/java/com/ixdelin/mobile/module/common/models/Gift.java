package com.ixdelin.mobile.module.common.models;

/**
 * A gift a viewer can send in a room; gifts are equal when their objectIds are.
 */
public class Gift {

    private String objectId;
    private String name;
    private int price;
    private int originalPrice;
    /** 1 when the original price is hidden; otherwise it is shown, struck through, next to the price. */
    private int isDispalyOrgInteger;
    /** Server path of the icon, e.g. "/images/gift_rose.png". */
    private String icon;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public int getIsDispalyOrgInteger() {
        return isDispalyOrgInteger;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by objectId alone, and two gifts without an objectId are equal.
        if (this == o) return true;
        if (!(o instanceof Gift)) return false;
        // Name, price and icon are ignored, so contains or indexOf finds a gift whose other fields
        // changed.
        String other = ((Gift) o).objectId;
        return objectId == null ? other == null : objectId.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same objectId gives the same hash, and null gives 0.
        return objectId == null ? 0 : objectId.hashCode();
    }

    @Override
    public String toString() {
        return "Gift{" + objectId + ", " + name + ", " + price + "}";
    }
}
