/*
 * Stand-in for com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient (from
 * aws-android-sdk-mobileanalytics, which no registry here serves). Written from AnalyticsHelper's
 * calls: addGlobalAttribute, createEvent, recordEvent, submitEvents. The analytics service is not
 * rebuilt: recorded events stay in memory, where getRecordedEvents and getGlobalAttributes read
 * them back, and submitEvents logs what it would send.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates, records and "submits" events. Global attributes are copied into every event created
 * after they are set.
 */
public class EventClient {
    private static final String TAG = "EventClient";

    private final String mAppId;
    private final Map<String, String> mGlobalAttributes = new HashMap<>();
    private final List<AnalyticsEvent> mRecordedEvents = new ArrayList<>();
    private int mSubmittedCount;

    EventClient(String appId) {
        mAppId = appId;
    }

    public synchronized void addGlobalAttribute(String name, String value) {
        mGlobalAttributes.put(name, value);
    }

    public synchronized AnalyticsEvent createEvent(String eventType) {
        AnalyticsEvent event = new AnalyticsEvent(eventType);
        for (Map.Entry<String, String> attribute : mGlobalAttributes.entrySet()) {
            event.addAttribute(attribute.getKey(), attribute.getValue());
        }
        return event;
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        mRecordedEvents.add(event);
    }

    /**
     * Logs every event recorded since the last submit, as the real client would send them.
     */
    public synchronized void submitEvents() {
        List<AnalyticsEvent> pending = mRecordedEvents.subList(mSubmittedCount, mRecordedEvents.size());
        Log.i(TAG, "submitEvents for app " + mAppId + ": " + pending.size() + " event(s)");
        for (AnalyticsEvent event : pending) {
            Log.i(TAG, "  " + event);
        }
        mSubmittedCount = mRecordedEvents.size();
    }

    /**
     * @return every event recorded so far, oldest first (submitted ones included)
     */
    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<>(mRecordedEvents);
    }

    /**
     * @return how many of the recorded events submitEvents has logged
     */
    public synchronized int getSubmittedCount() {
        return mSubmittedCount;
    }

    public synchronized Map<String, String> getGlobalAttributes() {
        return new HashMap<>(mGlobalAttributes);
    }
}
