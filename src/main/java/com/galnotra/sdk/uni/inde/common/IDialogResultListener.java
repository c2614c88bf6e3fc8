/*
 * Callback that receives a dialog's single typed result.
 */
package com.galnotra.sdk.uni.inde.common;

public interface IDialogResultListener<T> {
    void onDataResult(T result);
}
