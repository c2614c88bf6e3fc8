package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment: itemId is the store SKU, internalItemId the game's own item id, and extension any
 * extra data that the game passes through.
 */
public class PayRequest {
    private String itemId;
    private String internalItemId;
    private String orderId;
    private String extension;

    public String getItemId() {
        return itemId;
    }

    public String getInternalItemId() {
        return internalItemId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getExtension() {
        return extension;
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("itemId", itemId);
            jo.put("internalItemId", internalItemId);
            jo.put("orderId", orderId);
            jo.put("extension", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Returns null for empty or unreadable text.
     */
    public static PayRequest fromJSON(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            PayRequest request = new PayRequest();
            request.itemId = jo.optString("itemId", null);
            request.internalItemId = jo.optString("internalItemId", null);
            request.orderId = jo.optString("orderId", null);
            request.extension = jo.optString("extension", null);
            return request;
        } catch (JSONException e) {
            return null;
        }
    }
}
