package com.galnotra.sdk.uni.inde;

/**
 * The channel this build of the SDK serves. getName is the "plat" value sent to the servers.
 */
public enum SDKType {
    GOOGLE("google");

    private final String name;

    SDKType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
