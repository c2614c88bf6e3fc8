/*
 * Static shortcut that passes a revenue event with its token, currency, price and properties to
 * the AdjustReporter singleton.
 */
package com.galnotra.sdk.uni.inde.report;

import java.util.Map;

public class ReportCenter {
    public static void reportWithRevenue(String eventName, String token, String currency, double price,
                                         Map<String, String> properties) {
        AdjustReporter.getInstance().reportWithRevenue(eventName, token, currency, price, properties);
    }
}
