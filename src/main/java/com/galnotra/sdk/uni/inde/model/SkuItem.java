/*
 * Holds one store product from a SKU query, delivered to observers in onSkusRequestSuccess. Fields
 * are set through setters; description and itemType have no getters and are read only by toString.
 */
package com.galnotra.sdk.uni.inde.model;

public class SkuItem {
    private String productId;
    private String title;
    private String description;
    private String formatPrice;
    /**
     * Stored as given; no meaning is assigned to its values here.
     */
    private int itemType;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFormatPrice() {
        return formatPrice;
    }

    public void setFormatPrice(String formatPrice) {
        this.formatPrice = formatPrice;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public String toString() {
        return "SkuItem{productId=" + productId + ", title=" + title + ", description=" + description
                + ", formatPrice=" + formatPrice + ", itemType=" + itemType + "}";
    }
}
