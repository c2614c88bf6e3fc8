/*
 * Callback with a typed result and an accompanying message string.
 */
package com.galnotra.sdk.uni.inde.common;

public interface CommonResultListener<T> {
    void onDataResult(T result, String message);
}
