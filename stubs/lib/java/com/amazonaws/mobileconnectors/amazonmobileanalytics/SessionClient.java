/*
 * Stand-in for com.amazonaws.mobileconnectors.amazonmobileanalytics.SessionClient (from
 * aws-android-sdk-mobileanalytics, which no registry here serves). Written from AnalyticsHelper's
 * calls: pauseSession and resumeSession.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Records the session events "_session.pause" and "_session.resume" into the EventClient, as the
 * real client does, and keeps whether the session is paused.
 */
public class SessionClient {
    public static final String PAUSE_EVENT_TYPE = "_session.pause";
    public static final String RESUME_EVENT_TYPE = "_session.resume";

    private final EventClient mEventClient;
    private boolean mPaused;

    SessionClient(EventClient eventClient) {
        mEventClient = eventClient;
    }

    public synchronized void pauseSession() {
        mPaused = true;
        mEventClient.recordEvent(mEventClient.createEvent(PAUSE_EVENT_TYPE));
    }

    public synchronized void resumeSession() {
        mPaused = false;
        mEventClient.recordEvent(mEventClient.createEvent(RESUME_EVENT_TYPE));
    }

    public synchronized boolean isPaused() {
        return mPaused;
    }
}
