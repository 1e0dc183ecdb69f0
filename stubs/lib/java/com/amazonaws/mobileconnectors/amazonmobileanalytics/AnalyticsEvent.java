/*
 * Stand-in for com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent (from
 * aws-android-sdk-mobileanalytics, which no registry here serves). Written from AnalyticsHelper's
 * calls: addAttribute, addMetric, getEventType, getAllAttributes, getAllMetrics.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * One event: a type, string attributes and numeric metrics. Made by EventClient.createEvent,
 * which also copies in the client's global attributes.
 */
public class AnalyticsEvent {

    private final String mEventType;
    private final Map<String, String> mAttributes = new HashMap<>();
    private final Map<String, Double> mMetrics = new HashMap<>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    public void addAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public void addMetric(String name, Double value) {
        mMetrics.put(name, value);
    }

    public String getEventType() {
        return mEventType;
    }

    public Map<String, String> getAllAttributes() {
        return new HashMap<>(mAttributes);
    }

    public Map<String, Double> getAllMetrics() {
        return new HashMap<>(mMetrics);
    }

    @Override
    public String toString() {
        return mEventType + " " + mAttributes + " " + mMetrics;
    }
}
