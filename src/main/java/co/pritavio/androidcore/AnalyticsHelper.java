/*
 * Records app usage events with the AWS Mobile Analytics SDK through one shared manager.
 * getInstance must be called first. It builds the static manager from the tenant's stored public
 * config and sets the tenant and user IDs as global attributes. Each send method builds lists of
 * attribute and metric pairs and hands them to createAndRecordEvent, which does nothing while the
 * manager is null. The enums map each Java constant to the string name that is actually recorded,
 * and session and submit calls pass straight through to the same manager.
 */
package co.pritavio.androidcore;

import android.content.Context;
import android.util.Pair;

import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.user.User;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyticsHelper {

    private static final String TAG = AnalyticsHelper.class.getCanonicalName();
    /**
     * Created on the first getInstance call and never replaced. Every method reads the static
     * manager, so any instance behaves the same.
     */
    private static AnalyticsHelper mAnalyticsHelper;
    /**
     * Null until setup succeeds. Each method checks it and returns quietly while it is null, so a
     * failed setup drops events instead of throwing.
     */
    private static MobileAnalyticsManager mAnalytics;

    /**
     * The manager is built on the first call that succeeds in building it. The tenant and user
     * global attributes are set again on every call, so they follow whatever PreferenceHelper
     * holds at that moment.
     */
    public static AnalyticsHelper getInstance(Context context) {
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);
        PublicConfig publicConfig = prefHelper.getConfig();

        // init the event client
        if (mAnalytics == null) {
            Context appContext = context.getApplicationContext();
            // Checked apart from the manager, so a later retry after a failed setup reuses the
            // helper object that already exists.
            if (mAnalyticsHelper == null) {
                mAnalyticsHelper = new AnalyticsHelper();
            }
            // Setup errors (no config stored yet, an unknown region) are logged here and not
            // rethrown. Until a later call sets it up, events are dropped.
            try {
                // Initialize the AWS Cognito credentials provider
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        appContext,
                        publicConfig.aws_analytics.idp_id, // Identity Pool Id
                        Regions.fromName(publicConfig.aws_analytics.region) // Region
                );

                // Initialize the Amazon Mobile Analytics manager
                mAnalytics = MobileAnalyticsManager.getOrCreateInstance(
                        appContext,
                        publicConfig.aws_analytics.application_id,
                        Regions.fromName(publicConfig.aws_analytics.region),
                        credentialsProvider,
                        new AnalyticsConfig().withAllowsWANDelivery(true));

            } catch (Exception e) {
                // The failure is swallowed here, and the next getInstance call tries the whole
                // setup again because the manager is still null.
                Log.e(TAG, "Failed to initialize Amazon Mobile Analytics", e);
            }
        }

        // add all the default global attributes
        User user = prefHelper.getUser();
        if (mAnalytics != null) {
            // The event client attaches global attributes to every event recorded after this
            // point, so the send methods can leave out tenant and user.
            mAnalytics.getEventClient().addGlobalAttribute(Attribute.TENANT_ID.name, publicConfig.tenant_id);
            // With no stored user, for example after logout, null is passed as the user value.
            mAnalytics.getEventClient().addGlobalAttribute(Attribute.USER_ID.name, user == null ? null : user.id);
        }

        // Never null after the first call, even when the manager could not be built.
        return mAnalyticsHelper;
    }

    /**
     * Both push events carry the same three IDs taken from the message; only the event type
     * differs.
     */
    public void sendPushReceivedEvent(Message message) {
        List<Pair<Attribute, String>> attrs = Arrays.asList(
                new Pair<>(Attribute.PUSH_PROCESSED_ID, message.id),
                new Pair<>(Attribute.PUSH_MESSAGE_ID, message.message_id),
                new Pair<>(Attribute.PUSH_CAMPAIGN_ID, message.campaign_id));
        createAndRecordEvent(EventType.PUSH_RECEIVED, attrs, null);
    }

    public void sendPushOpenedEvent(Message message) {
        List<Pair<Attribute, String>> attrs = Arrays.asList(
                new Pair<>(Attribute.PUSH_PROCESSED_ID, message.id),
                new Pair<>(Attribute.PUSH_MESSAGE_ID, message.message_id),
                new Pair<>(Attribute.PUSH_CAMPAIGN_ID, message.campaign_id));
        createAndRecordEvent(EventType.PUSH_OPENED, attrs, null);
    }

    /**
     * The cutoff is strict: a duration of 4.9 records nothing, while 5.0 is sent as the Duration
     * metric. The two origin IDs are added only when their source is given.
     */
    public void sendPageViewedEvent(Page page, Page fromPage, Message fromMessage, double duration) {
        // ignore any views that ended up being too short
        if (duration < 5) return;

        // Wrapped in an ArrayList because the list from Arrays.asList has a fixed size, and the
        // add calls below would throw UnsupportedOperationException.
        List<Pair<Attribute, String>> attrs = new ArrayList<>(Arrays.asList(
                new Pair<>(Attribute.PAGE_ID, page.id),
                new Pair<>(Attribute.PAGE_NAME, page.name)));

        if (fromPage != null) attrs.add(new Pair<>(Attribute.PAGE_VIEW_FROM_PAGE, fromPage.id));
        // Uses the message's message_id rather than its processed id, which is the same field the
        // push events record as MessageID.
        if (fromMessage != null) attrs.add(new Pair<>(Attribute.PAGE_VIEW_FROM_MESSAGE, fromMessage.message_id));

        List<Pair<Metric, Double>> metrics = Arrays.asList(
                new Pair<>(Metric.PAGE_VIEW_DURATION, duration));

        createAndRecordEvent(EventType.PAGE_VIEWED, attrs, metrics);
    }

    public void sendComponentActionedEvent(Page page, Component component) {
        // The component's key is recorded under the ComponentType attribute.
        List<Pair<Attribute, String>> attrs = Arrays.asList(
                new Pair<>(Attribute.PAGE_ID, page.id),
                new Pair<>(Attribute.PAGE_NAME, page.name),
                new Pair<>(Attribute.COMPONENT_ID, component.id),
                new Pair<>(Attribute.COMPONENT_TYPE, component.key),
                new Pair<>(Attribute.COMPONENT_NAME, component.name));
        createAndRecordEvent(EventType.COMPONENT_ACTIONED, attrs, null);
    }

    public void sendPageFavoritedEvent(Page page, FavoritedType favoritedType) {
        List<Pair<Attribute, String>> attrs = Arrays.asList(
                new Pair<>(Attribute.PAGE_ID, page.id),
                new Pair<>(Attribute.PAGE_NAME, page.name),
                new Pair<>(Attribute.FAVORITED_TYPE, favoritedType.name));
        createAndRecordEvent(EventType.PAGE_FAVORITED, attrs, null);
    }

    /**
     * Login and logout share the LoginEvent type and differ only in the LoginEventType value. Here
     * the given userId is also set on the event itself, alongside the global one.
     */
    public void sendLoginEvent(String userId) {
        List<Pair<Attribute, String>> attrs = Arrays.asList(
                new Pair<>(Attribute.USER_ID, userId),
                new Pair<>(Attribute.LOGIN_EVENT_TYPE, LoginEventType.LOGGED_IN.name));
        createAndRecordEvent(EventType.LOGIN, attrs, null);
    }

    /**
     * No user ID is set on this event itself. The global user attribute still holds whatever the
     * last getInstance call set.
     */
    public void sendLogoutEvent() {
        List<Pair<Attribute, String>> attrs = Arrays.asList(
                new Pair<>(Attribute.LOGIN_EVENT_TYPE, LoginEventType.LOGGED_OUT.name));
        createAndRecordEvent(EventType.LOGIN, attrs, null);
    }

    /**
     * Events with no extra data pass null lists, which createAndRecordEvent skips.
     */
    public void sendLoginErrorEvent() {
        createAndRecordEvent(EventType.LOGIN_ERROR, null, null);
    }

    public void sendForgotPasswordEvent() {
        createAndRecordEvent(EventType.FORGOT_PASSWORD, null, null);
    }

    /**
     * Session calls, like event calls, do nothing until the manager exists.
     */
    public void pauseSession() {
        if (mAnalytics == null) return;
        mAnalytics.getSessionClient().pauseSession();
    }

    public void resumeSession() {
        if (mAnalytics == null) return;
        mAnalytics.getSessionClient().resumeSession();
    }

    /**
     * Each pair is added under its enum's recorded name; for example,
     * Attribute.PAGE_VIEW_FROM_PAGE becomes FromPageID. Either list may be null. recordEvent only
     * stores the event with the client, and submitAllEvents asks for delivery.
     */
    public final void createAndRecordEvent(EventType eventType, List<Pair<Attribute, String>> attributes, List<Pair<Metric, Double>> metrics) {
        if (mAnalytics == null) return;
        EventClient ec = mAnalytics.getEventClient();
        AnalyticsEvent ae = ec.createEvent(eventType.name);
        if (attributes != null) {
            for (Pair<Attribute, String> pair : attributes) {
                ae.addAttribute(pair.first.name, pair.second);
            }
        }
        if (metrics != null) {
            for (Pair<Metric, Double> pair : metrics) {
                ae.addMetric(pair.first.name, pair.second);
            }
        }
        ec.recordEvent(ae);
        Log.d(TAG, "Event recorded: " + ae.getEventType() + ", attrs: " + ae.getAllAttributes() + ", metrics: " + ae.getAllMetrics());
    }

    /**
     * Asks the event client to send everything recorded so far. WAN delivery was allowed in the
     * config, so mobile data may be used as well as Wi-Fi.
     */
    public void submitAllEvents() {
        if (mAnalytics == null) return;
        mAnalytics.getEventClient().submitEvents();
        Log.d(TAG, "All session events submitted");
    }

    /**
     * The name strings are what the analytics backend receives. Changing one changes the recorded
     * key while the Java constant stays the same.
     */
    public enum Attribute {
        USER_ID("UserID"),
        TENANT_ID("TenantID"),
        PAGE_ID("PageID"),
        PAGE_NAME("PageName"),
        PAGE_VIEW_FROM_PAGE("FromPageID"),
        PAGE_VIEW_FROM_MESSAGE("FromMessageID"),
        COMPONENT_ID("ComponentID"),
        COMPONENT_TYPE("ComponentType"),
        COMPONENT_NAME("ComponentName"),

        PUSH_PROCESSED_ID("ProcessedID"),
        PUSH_CAMPAIGN_ID("CampaignID"),
        PUSH_MESSAGE_ID("MessageID"),

        LOGIN_EVENT_TYPE("LoginEventType"),
        FAVORITED_TYPE("FavoritedType"),

        DUMMY("Dummy");

        public String name;

        Attribute(String name) {
            this.name = name;
        }
    }

    public enum Metric {
        PAGE_VIEW_DURATION("Duration");

        public String name;

        Metric(String name) {
            this.name = name;
        }
    }

    /**
     * Each name is the event type string passed to createEvent.
     */
    public enum EventType {
        LOGIN("LoginEvent"),
        LOGIN_ERROR("LoginError"),
        FORGOT_PASSWORD("ForgotPasswordRequest"),

        PUSH_RECEIVED("PushReceived"),
        PUSH_OPENED("PushOpened"),
        PAGE_VIEWED("PageViewed"),
        COMPONENT_ACTIONED("ComponentActioned"),
        PAGE_FAVORITED("PageFavorited");

        public String name;

        EventType(String name) {
            this.name = name;
        }
    }

    /**
     * These names are sent as attribute values, not as keys.
     */
    public enum LoginEventType {
        LOGGED_IN("LoggedIn"),
        LOGGED_OUT("LoggedOut");

        public String name;

        LoginEventType(String name) {
            this.name = name;
        }
    }

    public enum FavoritedType {
        FAVORITED("Favorited"),
        UNFAVORITED("Unfavorited");

        public String name;

        FavoritedType(String name) {
            this.name = name;
        }
    }
}
