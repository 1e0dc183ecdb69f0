/*
 * Stand-in for com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig (from
 * aws-android-sdk-mobileanalytics, which no registry here serves). Written from AnalyticsHelper's
 * call: new AnalyticsConfig().withAllowsWANDelivery(true).
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Options of the analytics manager. The stand-in sends nothing, so no option changes anything.
 */
public class AnalyticsConfig {

    /**
     * @param allowsWANDelivery whether events may be sent over a mobile network
     */
    public AnalyticsConfig withAllowsWANDelivery(boolean allowsWANDelivery) {
        return this;
    }
}
