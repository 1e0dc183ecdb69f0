/*
 * Persists and reads back the app's session, tenant, content, favourites, inbox and notification
 * settings through one process-wide instance, mostly as JSON strings made by GsonHelper and stored
 * under fixed keys. Callers get it from getInstance, which binds it to the application context.
 * The page, menu and home-page lookups read the cached Application, so setApplication must have
 * stored one first. Favourites and messages are changed by read-modify-write: each change loads
 * the whole list, edits it in memory and writes the whole list back. getPageByIdAsync is the one
 * method that goes to the network, and it does so only when the page is not in the cached
 * Application.
 */
package co.pritavio.androidcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.PageResponse;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.tenant.SSO;
import co.pritavio.androidcore.model.user.MFA;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.OnPageRetrievedCallback;

import com.github.rtoshiro.secure.SecureSharedPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps app state in two stores: mPrefs (plain default shared preferences) and mSecurePrefs
 * (SecureSharedPreferences). logout() clears only the secure store, so guest mode, the
 * multi-tenant id, MFA settings, the public config and the notification settings all survive a
 * logout.
 */
public class PreferenceHelper {

    private static final String TAG = PreferenceHelper.class.getCanonicalName();

    /**
     * Preference keys. Which store a key lives in is decided separately by its setter and its
     * getter, so moving a key to the other store means changing both, or the getter will read the
     * default.
     */
    private static final String FIREBASE_PUSH_TOKEN = "FirebasePushToken";
    private static final String USER = "User";
    private static final String PASSWORD = "Password";
    private static final String TENANT_ID = "TenantID";
    private static final String MULTI_TENANT_PASSWORD = "MultiTenantPassword";
    private static final String MULTI_TENANT_ID = "MultiTenantID";
    private static final String MFA_SETTINGS = "MFASettings";
    private static final String API_TOKEN = "APIToken";
    private static final String APP_INACTIVE_TIME = "AppInactiveTime";
    private static final String CONTENT_REFRESH_TIME = "ContentRefreshTime";
    private static final String CONFIG = "Config";
    private static final String APPLICATION = "Application";
    private static final String CURRENT_MENU = "CurrentMenu";
    private static final String CURRENT_PAGE = "CurrentPage";
    private static final String APPLICATION_HASH = "ApplicationHash";
    private static final String APPLICATION_VERSION = "ApplicationVersion";
    private static final String MESSAGES = "Messages";
    private static final String FAVORITES = "Favorites";
    private static final String NEW_MESSAGES = "NewMessages";
    private static final String SSO_LIST = "SSOListV2";
    private static final String GUEST_MODE = "GuestMode";

    private SecureSharedPreferences mSecurePrefs;
    private SharedPreferences mPrefs;

    private Context mContext;
    private GsonHelper mGson;
    private static PreferenceHelper mPreferenceHelper;

    /**
     * Lazily builds the singleton on the first call, keeping only the application context so that
     * no Activity is held. Later calls return the same instance and ignore their context argument.
     */
    public static PreferenceHelper getInstance(Context context) {
        if (mPreferenceHelper == null) {
            Context appContext = context.getApplicationContext();
            mPreferenceHelper = new PreferenceHelper();
            mPreferenceHelper.mContext = appContext;
            mPreferenceHelper.mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            mPreferenceHelper.mSecurePrefs = new SecureSharedPreferences(appContext);
            mPreferenceHelper.mGson = GsonHelper.getInstance();
        }
        return mPreferenceHelper;
    }

    public void setGuestMode(boolean guestMode) {
        mPrefs.edit().putBoolean(GUEST_MODE, guestMode).apply();
    }

    public boolean isGuestMode() {
        return mPrefs.getBoolean(GUEST_MODE, false);
    }

    /**
     * Returns the first SSO entry, in stored list order, that has any url pattern occurring as a
     * plain substring of the url. For example, pattern "auth" matches ".../auth/start". Returns
     * null when no list has been saved or nothing matches.
     */
    public SSO matchSSO(String url) {
        String ssoListJson = mSecurePrefs.getString(SSO_LIST, "");
        if (TextUtils.isEmpty(ssoListJson)) {
            return null;
        }

        Type type = new TypeToken<List<SSO>>(){}.getType();
        List<SSO> ssoList = mGson.getObjectFromJson(ssoListJson, type);
        for (SSO sso : ssoList) {
            for (String pattern : sso.url_patterns) {
                if (url.contains(pattern)) {
                    return sso;
                }
            }
        }

        return null;
    }

    /**
     * The whole list is replaced on each save, and matchSSO reads it back. Because it lives in the
     * secure store, logout removes it.
     */
    public void saveSSOList(List<SSO> ssoList) {
        mSecurePrefs.edit().putString(SSO_LIST, mGson.getJsonFromObject(ssoList, List.class)).apply();
    }

    /**
     * Uses commit rather than apply, so the write finishes before the method returns. A getUser
     * call right afterwards therefore sees the new user.
     */
    public void setUser(User user) {
        mSecurePrefs.edit().putString(USER, mGson.getJsonFromObject(user, User.class)).commit();
    }

    /**
     * With no stored user, the empty string is handed to GsonHelper, and the result is whatever it
     * returns for empty JSON.
     */
    public User getUser() {
        String userJson = mSecurePrefs.getString(USER, "");
        return mGson.getObjectFromJson(userJson, User.class);
    }

    public void clearPassword() {
        mSecurePrefs.edit().remove(PASSWORD).apply();
    }

    public String getPassword() {
        return mSecurePrefs.getString(PASSWORD, "");
    }

    public void setTenantId(int tenantId) {
        mSecurePrefs.edit().putInt(TENANT_ID, tenantId).apply();
    }

    /**
     * Returns 0 when no tenant id has been stored.
     */
    public int getTenantId() {
        return mSecurePrefs.getInt(TENANT_ID, 0);
    }

    /**
     * Builds the device description sent when requesting an API token. app_version starts as
     * "1.0.0" and is overwritten with the package versionName, so the default only survives if the
     * package lookup throws.
     */
    public TokenRequest getTokenRequest() {
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.device_id = FirebaseInstanceId.getInstance().getId();
        tokenRequest.platform = "Android";
        tokenRequest.os_version = Build.VERSION.RELEASE;
        tokenRequest.device_model = DeviceName.getDeviceName();
        tokenRequest.app_version = "1.0.0";
        // The token field is set only when a push token has been saved. With an empty saved token,
        // it is left at its default.
        if (!TextUtils.isEmpty(getFirebasePushToken())) {
            tokenRequest.token = getFirebasePushToken();
        }
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            tokenRequest.app_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return tokenRequest;
    }

    /**
     * Written with commit, like setUser, so the token is on disk before any request that reads it
     * through getApiToken.
     */
    public void setApiToken(TokenResponse token) {
        mSecurePrefs.edit().putString(API_TOKEN, mGson.getJsonFromObject(token, TokenResponse.class)).commit();
    }

    public TokenResponse getApiToken() {
        String tokenJson = mSecurePrefs.getString(API_TOKEN, "");
        return mGson.getObjectFromJson(tokenJson, TokenResponse.class);
    }

    public void removeApiToken() {
        mSecurePrefs.edit().remove(API_TOKEN).apply();
    }

    public void setFirebasePushToken(String pushToken) {
        mSecurePrefs.edit().putString(FIREBASE_PUSH_TOKEN, pushToken).apply();
    }

    public String getFirebasePushToken() {
        return mSecurePrefs.getString(FIREBASE_PUSH_TOKEN, "");
    }

    public void setInactiveStartTime() {
        mSecurePrefs.edit().putLong(APP_INACTIVE_TIME, Calendar.getInstance().getTimeInMillis()).apply();
    }

    public void resetInactiveStartTime() {
        mSecurePrefs.edit().remove(APP_INACTIVE_TIME).apply();
    }

    /**
     * A stored value of 0 is read as "never set", and null is returned. resetInactiveStartTime
     * removes the key, which gives the same null.
     */
    public Calendar getInactiveStartTime() {
        long inactiveTimeMillis = mSecurePrefs.getLong(APP_INACTIVE_TIME, 0);
        if (inactiveTimeMillis != 0) {
            Calendar inactiveTime = Calendar.getInstance();
            inactiveTime.setTimeInMillis(inactiveTimeMillis);
            return inactiveTime;
        } else {
            return null;
        }
    }

    public void setContentRefreshTime() {
        mSecurePrefs.edit().putLong(CONTENT_REFRESH_TIME, Calendar.getInstance().getTimeInMillis()).apply();
    }

    /**
     * Same 0-means-absent rule as getInactiveStartTime. setContentRefreshTime stamps the current
     * time in milliseconds.
     */
    public Calendar getContentRefreshTime() {
        long refreshTimeMillis = mSecurePrefs.getLong(CONTENT_REFRESH_TIME, 0);
        if (refreshTimeMillis != 0) {
            Calendar refreshTime = Calendar.getInstance();
            refreshTime.setTimeInMillis(refreshTimeMillis);
            return refreshTime;
        } else {
            return null;
        }
    }

    /**
     * Cancels every notification this app has posted before wiping the secure store. Notification
     * settings themselves live in mPrefs and are kept.
     */
    public void logout() {
        //clear notifications
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        notificationManagerCompat.cancelAll();

        // clear all secure prefs
        mSecurePrefs.edit().clear().apply();
    }

    /**
     * A secret: kept encrypted in the secure store, so logout clears it.
     */
    public void setMultiTenantPassword(String password) {
        mSecurePrefs.edit().putString(MULTI_TENANT_PASSWORD, password).apply();
    }

    public String getMultiTenantPassword() {
        return mSecurePrefs.getString(MULTI_TENANT_PASSWORD, "");
    }

    public void setMultiTenantId(String tenantId) {
        mPrefs.edit().putString(MULTI_TENANT_ID, tenantId).apply();
    }

    /**
     * Stored in the plain store, unlike the multi-tenant password. It survives logout while the
     * password does not.
     */
    public String getMultiTenantID() {
        return mPrefs.getString(MULTI_TENANT_ID, "");
    }

    public void setMFASettings(MFA mfaSettings) {
        mPrefs.edit().putString(MFA_SETTINGS, mGson.getJsonFromObject(mfaSettings, MFA.class)).apply();
    }

    public MFA getMFASettings() {
        return mGson.getObjectFromJson(mPrefs.getString(MFA_SETTINGS, ""), MFA.class);
    }

    public void setConfig(PublicConfig publicConfig) {
        mPrefs.edit().putString(CONFIG, mGson.getJsonFromObject(publicConfig, PublicConfig.class)).apply();
    }

    public PublicConfig getConfig() {
        return mGson.getObjectFromJson(mPrefs.getString(CONFIG, ""), PublicConfig.class);
    }

    public void setApplication(Application application) {
        mSecurePrefs.edit().putString(APPLICATION, mGson.getJsonFromObject(application, Application.class)).apply();
    }

    public Application getApplication() {
        return mGson.getObjectFromJson(mSecurePrefs.getString(APPLICATION, ""), Application.class);
    }

    public void setApplicationVersion(int version) {
        mSecurePrefs.edit().putInt(APPLICATION_VERSION, version).apply();
    }

    /**
     * Returns -1 when nothing is stored. The catch also turns a value stored under this key with a
     * non-int type into -1, instead of letting the ClassCastException propagate.
     */
    public int getApplicationVersion() {
        try {
            return mSecurePrefs.getInt(APPLICATION_VERSION, -1);
        } catch (ClassCastException e) {
            Log.d(TAG, "application version is null");
            return -1;
        }
    }

    public void setUserApplicationHash(String hash) {
        mSecurePrefs.edit().putString(APPLICATION_HASH, hash).apply();
    }

    public String getUserApplicationHash() {
        return mSecurePrefs.getString(APPLICATION_HASH, "");
    }

    public void setCurrentMenu(Menu menu) {
        mSecurePrefs.edit().putString(CURRENT_MENU, mGson.getJsonFromObject(menu, Menu.class)).apply();
    }

    public Menu getCurrentMenu() {
        return mGson.getObjectFromJson(mSecurePrefs.getString(CURRENT_MENU, ""), Menu.class);
    }

    /**
     * Depth-first search: each menu is checked, then its children are searched recursively before
     * moving on to the next sibling. For example, in [A{children: [B]}, C], looking up "B" returns
     * B before C is examined. Returns null when no menu in the tree has that id.
     */
    public Menu getMenuById(List<Menu> menus, String menuId) {
        for (Menu menu : menus) {
            if (menu.id.equals(menuId)) {
                return menu;
            } else {
                Menu returnMenu = getMenuById(menu.children, menuId);
                if (returnMenu != null) {
                    return returnMenu;
                }
            }
        }
        return null;
    }

    /**
     * Searches the menu tree under the cached Application's structures.
     */
    public Menu getMenuById(String menuId) {
        return getMenuById(getApplication().structures, menuId);
    }

    public void setCurrentPage(Page page) {
        mSecurePrefs.edit().putString(CURRENT_PAGE, mGson.getJsonFromObject(page, Page.class)).apply();
    }

    public Page getCurrentPage() {
        return mGson.getObjectFromJson(mSecurePrefs.getString(CURRENT_PAGE, ""), Page.class);
    }

    /**
     * Linear scan of the cached Application's pages, returning the first with an equal id, or
     * null.
     */
    public Page getPageById(String pageId) {
        List<Page> pages = getApplication().pages;
        for (Page page : pages) {
            if (page.id.equals(pageId)) {
                return page;
            }
        }

        return null;
    }

    /**
     * When the page is cached, the callback runs synchronously on the calling thread before this
     * method returns. Otherwise it runs later from the network callback, so callers must handle
     * both timings.
     */
    public void getPageByIdAsync(final String pageId, final OnPageRetrievedCallback callback) {
        List<Page> pages = getApplication().pages;
        for (Page page : pages) {
            if (page.id.equals(pageId)) {
                callback.onPageRetrieved(page);
                return;
            }
        }

        // Authorises with the stored API token, so a token must have been saved with setApiToken
        // before a non-cached page is requested.
        Call<ResponseBody> call = Utils.getUserService(mContext).getPage(getApiToken().getTokenForAuthorization(), pageId);
        call.enqueue(new AuthCallback(mContext) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    GsonHelper gsonHelper = GsonHelper.getInstance();
                    // The body is read fully as a string and parsed. A response that parses to
                    // nothing, or has no page, is reported as a failure rather than as a null
                    // page.
                    PageResponse pageResponse = gsonHelper.getObjectFromJson(response.body().string(), PageResponse.class);
                    if (pageResponse != null && pageResponse.page != null) {
                        callback.onPageRetrieved(pageResponse.page);
                    } else {
                        callback.onPageRetrieveFailed();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    callback.onPageRetrieveFailed();
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "error while attempting to get page: " + t.getMessage());
                callback.onPageRetrieveFailed();
            }
        });
    }

    /**
     * Picks the first entry of homePages, in list order, whose page is shared with the user's
     * groups or is open to "all". Guests are treated as the single group "guest_users". If none
     * matches, or homePages is empty, it falls back to the Application's home page id.
     */
    public Page getHomePage() {
        Application application = getApplication();
        if (!application.homePages.isEmpty()) {
            List<String> userGroupIds;
            if (isGuestMode()) {
                String[] guestGroup = {"guest_users"};
                userGroupIds = Arrays.asList(guestGroup);
            } else {
                User user = getUser();
                userGroupIds = user.group_ids;
            }

            for (String pageId : application.homePages) {
                Page page = getPageById(pageId);
                if (page == null) {
                    continue;
                }
                // Copy before retainAll, so that the cached page's own groups list is not trimmed.
                // For example, groups ["staff", "guest_users"] intersected with a guest's
                // ["guest_users"] leaves ["guest_users"], which is non-empty, so the page is
                // chosen.
                List<String> homePageGroups = new ArrayList<>(page.groups);
                homePageGroups.retainAll(userGroupIds);
                if (!homePageGroups.isEmpty() || page.groups.contains("all")) {
                    return page;
                }
            }
        }
        return getPageById(getApplication().home);
    }

    public Page getAboutPage() {
        return getPageById(getApplication().about);
    }

    /**
     * The cached Application takes precedence whenever one is stored. The public config is
     * consulted only when there is no Application.
     */
    public Uri getPrivacyUri() {
        Application application = getApplication();
        if (application != null) {
            return Uri.parse(application.privacy_policy_url);
        }

        PublicConfig config = getConfig();
        if (config != null) {
            return Uri.parse(config.privacy_policy_url);
        }

        return null;
    }

    public Uri getTermsUri() {
        Application application = getApplication();
        if (application != null) {
            return Uri.parse(application.terms_of_use_url);
        }

        PublicConfig config = getConfig();
        if (config != null) {
            return Uri.parse(config.terms_of_use_url);
        }

        return null;
    }

    /**
     * Returns the new state: true if the page was just added, false if it was just removed.
     * Membership is decided by Page.equals, so two pages count as the same favourite only when
     * equals says so.
     */
    public boolean toggleFavorite(Page page) {
        List<Page> favorites = getFavorites();
        boolean isFavorite;
        if (favorites.contains(page)) {
            favorites.remove(page);
            isFavorite = false;
        } else {
            favorites.add(page);
            isFavorite = true;
        }

        mSecurePrefs.edit().putString(FAVORITES, mGson.getJsonFromObject(favorites, List.class)).apply();

        return isFavorite;
    }

    public boolean isFavorite(Page page) {
        List<Page> favorites = getFavorites();
        return favorites.contains(page);
    }

    /**
     * Returns a fresh list on each call, so changing it has no effect until it is written back, as
     * toggleFavorite does.
     */
    public List<Page> getFavorites() {
        List<Page> favorites;
        String favoritesJson = mSecurePrefs.getString(FAVORITES, "");
        if (!TextUtils.isEmpty(favoritesJson)) {
            Type type = new TypeToken<List<Page>>(){}.getType();
            favorites = mGson.getObjectFromJson(favoritesJson, type);
        } else {
            favorites = new ArrayList<>();
        }

        return favorites;
    }

    public void setMessages(List<Message> messages) {
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
    }

    public void clearMessages() {
        mSecurePrefs.edit().remove(MESSAGES).apply();
    }

    /**
     * getMessages returns the list sorted newest first. The appended message is therefore last in
     * the stored JSON until the next read re-sorts it.
     */
    public void addMessage(Message message) {
        List<Message> messages = getMessages();
        messages.add(message);
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
    }

    /**
     * Removal uses Message.equals and removes only the first equal element. The list is rewritten
     * even when nothing matched.
     */
    public void removeMessage(Message message) {
        List<Message> messages = getMessages();
        messages.remove(message);
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
    }

    /**
     * Sorts by date descending, because o2 is compared to o1. For example, dates 100 and 200 come
     * back as 200, then 100. Every caller that goes through this method sees that order.
     */
    public List<Message> getMessages() {
        List<Message> messages;
        String messagesJson = mSecurePrefs.getString(MESSAGES, "");
        if (!TextUtils.isEmpty(messagesJson)) {
            Type type = new TypeToken<List<Message>>(){}.getType();
            messages = mGson.getObjectFromJson(messagesJson, type);
            Collections.sort(messages, new Comparator<Message>() {
                @Override
                public int compare(Message o1, Message o2) {
                    return Long.valueOf(o2.date).compareTo(o1.date);
                }
            });
        } else {
            messages = new ArrayList<>();
        }

        return messages;
    }

    /**
     * Builds a string of id followed by read flag for each message, newest first and
     * comma-separated, then returns its MD5 as lowercase hex. For example, messages a (read) and b
     * (unread) give "atrue,bfalse". Any change to the set of ids, their order or a read flag
     * changes the hash. An empty inbox returns "" without hashing.
     */
    public String getInboxHash() {
        List<Message> messages = getMessages();
        if (messages.size() == 0) {
            return "";
        }

        String messagesMD5String = "";
        String commaString = "";
        for (Message message : messages) {
            messagesMD5String += commaString + message.id + message.read;
            commaString = ",";
        }

        return new String(Hex.encodeHex(DigestUtils.md5(messagesMD5String)));
    }

    /**
     * Marks every message with the given id, not just the first. The list is saved even if no id
     * matched.
     */
    public void setMessageRead(String messageId) {
        List<Message> messages = getMessages();
        for (Message message : messages) {
            if (message.id.equals(messageId)) {
                message.read = true;
            }
        }
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
    }

    /**
     * Keeps the newest-first order produced by getMessages.
     */
    public List<Message> getUnreadMessages() {
        List<Message> unreadMessages = new ArrayList<>();
        List<Message> messages = getMessages();
        for (Message message : messages) {
            if (!message.read) {
                unreadMessages.add(message);
            }
        }

        return unreadMessages;
    }

    public void setAreNewMessages(boolean hasNewMessages) {
        mSecurePrefs.edit().putBoolean(NEW_MESSAGES, hasNewMessages).apply();
    }

    public boolean areNewMessages() {
        return mSecurePrefs.getBoolean(NEW_MESSAGES, false);
    }

    /**
     * The first Link component is always skipped, whatever its URL. Each later Link with a
     * non-empty URL that matches no stored SSO pattern becomes a Bundle under the Custom Tabs
     * other-URLs key. For example, [Link A, Text, Link B, Link C] yields bundles for B and C only.
     */
    public List<Bundle> getAllLinkBundlesForPage(Page page) {
        List<Bundle> otherUrlBundles = new ArrayList<>();

        boolean first = true;
        for (Component component : page.components) {
            if (component instanceof Link) {
                // the first link is skipped
                if (first) {
                    first = false;
                    continue;
                }

                String linkUrl = ((Link) component).fields.url;
                if (!TextUtils.isEmpty(linkUrl) && matchSSO(linkUrl) == null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("android.support.customtabs.otherurls.URL", Uri.parse(linkUrl));
                    otherUrlBundles.add(bundle);
                }
            }
        }

        return otherUrlBundles;
    }

    /**
     * Returns the first Link URL that is non-empty and matches no SSO pattern, or null when every
     * link is empty, SSO-matched or absent.
     */
    public Uri getFirstLinkOnPage(Page page) {
        for (Component component : page.components) {
            if (component instanceof Link) {
                String linkUrl = ((Link) component).fields.url;
                if (!TextUtils.isEmpty(linkUrl) && matchSSO(linkUrl) == null) {
                    return Uri.parse(linkUrl);
                }
            }
        }

        return null;
    }

    /**
     * The push and vibrate keys come from string resources. These are presumably the same keys a
     * settings screen writes, so both default to off until one is written.
     */
    public boolean isPushEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_push_key), false);
    }

    public boolean isVibrateEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_vibrate_key), false);
    }

    /**
     * A null ringtone is stored as an empty string, not removed. After that, getRingtoneUri parses
     * the stored empty string instead of falling back to the default.
     */
    public void setRingtoneUri(Uri ringtoneUri) {
        if (ringtoneUri == null) {
            mPrefs.edit().putString(mContext.getString(R.string.settings_ringtone_key), "").apply();
        } else {
            mPrefs.edit().putString(mContext.getString(R.string.settings_ringtone_key), ringtoneUri.toString()).apply();
        }
    }

    /**
     * The system default notification sound is returned only when the ringtone key has never been
     * written.
     */
    public Uri getRingtoneUri() {
        return Uri.parse(mPrefs.getString(mContext.getString(R.string.settings_ringtone_key), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
    }
}
