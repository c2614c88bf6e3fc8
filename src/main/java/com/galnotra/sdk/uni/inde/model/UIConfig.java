package com.galnotra.sdk.uni.inde.model;

/**
 * Display options for the pay flow. Passed through and never read by this channel.
 */
public class UIConfig {
}
