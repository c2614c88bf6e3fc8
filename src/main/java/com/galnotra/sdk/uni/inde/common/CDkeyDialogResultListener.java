package com.galnotra.sdk.uni.inde.common;

public interface CDkeyDialogResultListener {
    /**
     * isDiscount is true when the key gave a discount, which is then stored per product.
     * msg holds the reward, or the error message on failure.
     */
    void itemIdCheckCallBack(boolean isSuccess, boolean isDiscount, int code, String msg);
}
