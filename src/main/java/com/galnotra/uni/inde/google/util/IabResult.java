package com.galnotra.uni.inde.google.util;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer). You can get it by calling
 * {@link #getResponse()}. You can also inquire whether a result is a success or a
 * failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    /** Response code */
    int mResponse;

    /** Creates a new IAB result. */
    public IabResult(int response) {
        // The code is stored unchecked, so any int is accepted.
        mResponse = response;
    }

    /** Returns the response code. */
    public int getResponse() {
        return mResponse;
    }

    /** Returns whether this result is a success or not. */
    public boolean isSuccess() {
        // Only BillingResponseCode.OK counts as success. Every other code, including negative
        // ones, is a failure.
        return mResponse == BillingResponseCode.OK;
    }

    /** Returns whether this result is a failure or not. */
    public boolean isFailure() {
        return !isSuccess();
    }
}
