/*
 * Stand-in for com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager (from
 * aws-android-sdk-mobileanalytics, which no registry here serves). Written from AnalyticsHelper's
 * calls: getOrCreateInstance(Context, String, Regions, AWSCredentialsProvider, AnalyticsConfig),
 * getEventClient and getSessionClient. Nothing is sent to AWS; see EventClient.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

/**
 * One manager per application id, holding that application's EventClient and SessionClient.
 */
public class MobileAnalyticsManager {

    private static final Map<String, MobileAnalyticsManager> sInstances = new HashMap<>();

    private final EventClient mEventClient;
    private final SessionClient mSessionClient;

    private MobileAnalyticsManager(String appId) {
        mEventClient = new EventClient(appId);
        mSessionClient = new SessionClient(mEventClient);
    }

    /**
     * @return the manager for appId, made on the first call; the other arguments are not used by
     * the stand-in
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            Regions region, AWSCredentialsProvider credentialsProvider, AnalyticsConfig options) {
        MobileAnalyticsManager manager = sInstances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager(appId);
            sInstances.put(appId, manager);
        }
        return manager;
    }

    /**
     * @return the manager made for appId, or null
     */
    public static synchronized MobileAnalyticsManager getInstance(String appId) {
        return sInstances.get(appId);
    }

    public EventClient getEventClient() {
        return mEventClient;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }
}
