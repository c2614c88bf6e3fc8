package com.galnotra.sdk.uni.inde.model;

/**
 * The logged-in user. The id is null until login.
 */
public class User {
    private static User mInstance;
    private String id;

    public static User getInstance() {
        if (mInstance == null) {
            mInstance = new User();
        }
        return mInstance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
