/*
 * Exercises the singleton PreferenceHelper on the stored-state rules other screens depend on:
 * home-page choice by group, nested menu lookup, SSO matching, link extraction, the encrypted
 * tenant password, the inbox hash and favorite toggling. Each test builds its input with
 * GsonHelper from JSON or sets model fields directly, stores it through the helper and reads it
 * back through other helper methods. The base class clears the singleton before each test, so
 * state written in one test does not reach the next.
 */
package co.pritavio.androidcore;

import android.net.Uri;
import android.preference.PreferenceManager;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.SSO;
import co.pritavio.androidcore.model.user.User;

import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored-state rules that home, links, favorites and the inbox rest on. */
public class PreferenceHelperTest extends AppTestCase {

    /**
     * homePages starts with an id that has no page, then pages limited to the staff, guest_users
     * and all groups; structures nest three menus deep to exercise recursive lookup.
     */
    private static final String APP = "{\"home\": \"p-home\", \"homePages\": [\"p-gone\", \"p-staff\", \"p-guest\", \"p-open\"],"
            + " \"structures\": [{\"id\": \"m-top\", \"children\": [{\"id\": \"m-child\", \"children\": [{\"id\": \"m-deep\"}]}]},"
            + " {\"id\": \"m-other\"}],"
            + " \"pages\": [{\"id\": \"p-home\"}, {\"id\": \"p-staff\", \"groups\": [\"staff\"]},"
            + " {\"id\": \"p-guest\", \"groups\": [\"guest_users\"]}, {\"id\": \"p-open\", \"groups\": [\"all\"]}]}";

    private PreferenceHelper mPrefs;

    @Before
    public void setUpPrefs() {
        mPrefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void homePageIsTheFirstListedPageTheUserOrGuestMaySee() {
        Application application = GsonHelper.getInstance().getObjectFromJson(APP, Application.class);
        mPrefs.setApplication(application);
        // an unknown id is skipped; the first page sharing a group wins
        mPrefs.setUser(user("staff"));
        // In homePages order, p-gone has no page and is passed over, and p-staff shares the user's
        // group, so it wins before p-open.
        assertEquals("p-staff", mPrefs.getHomePage().id);
        // a page open to "all" is for everyone
        mPrefs.setUser(user("sales"));
        // A sales user shares no group with p-staff or p-guest, so the page open to all is the
        // first match.
        assertEquals("p-open", mPrefs.getHomePage().id);
        // a guest has only "guest_users", whatever user is stored
        mPrefs.setUser(user("staff"));
        // Guest mode replaces the stored user's groups with guest_users alone.
        mPrefs.setGuestMode(true);
        assertEquals("p-guest", mPrefs.getHomePage().id);
        // no visible home page: application.home
        mPrefs.setGuestMode(false);
        mPrefs.setUser(user("sales"));
        // Only pages this user cannot see remain in homePages, so the result falls back to
        // application.home; the application is stored again after the change.
        application.homePages = Arrays.asList("p-staff", "p-guest");
        mPrefs.setApplication(application);
        assertEquals("p-home", mPrefs.getHomePage().id);
    }

    @Test
    public void menuLookupFindsNestedMenus() {
        mPrefs.setApplication(GsonHelper.getInstance().getObjectFromJson(APP, Application.class));
        // m-deep sits two levels under m-top, so the lookup descends into children; m-other is a
        // second top-level entry.
        assertEquals("m-deep", mPrefs.getMenuById("m-deep").id);
        assertEquals("m-other", mPrefs.getMenuById("m-other").id);
        assertNull(mPrefs.getMenuById("m-none"));
    }

    @Test
    public void ssoIsTheFirstSavedConfigWithAPatternInTheUrl() {
        // Before any list is saved, no URL matches.
        assertNull(mPrefs.matchSSO("https://sso.example.test/apps/benefits"));
        List<SSO> list = GsonHelper.getInstance().getObjectFromJson(
                "[{\"id\": \"benefits\", \"url_patterns\": [\"sso.example.test/apps/benefits\"]},"
                        + " {\"id\": \"wide\", \"url_patterns\": [\"payroll\", \"sso.example.test\"], \"reauthenticate\": true}]",
                new TypeToken<List<SSO>>(){}.getType());
        mPrefs.saveSSOList(list);
        // both match: saved order decides
        assertEquals("benefits", mPrefs.matchSSO("https://sso.example.test/apps/benefits/home").id);
        // any pattern of a config counts
        SSO wide = mPrefs.matchSSO("https://sso.example.test/apps/other");
        // This URL lacks the benefits path, so only wide's second pattern matches; the saved
        // config comes back with its reauthenticate flag.
        assertEquals("wide", wide.id);
        assertTrue(wide.reauthenticate);
        // A different host contains neither pattern of either config.
        assertNull(mPrefs.matchSSO("https://www.example.test/news"));

        // links without a URL are passed over
        Page page = GsonHelper.getInstance().getObjectFromJson("{\"components\": [{\"key\": \"Link\", \"fields\": {}},"
                + " {\"key\": \"Link\", \"fields\": {\"url\": \"https://www.example.test/news\"}}, {\"key\": \"Link\", \"fields\": {}}]}", Page.class);
        // Only the middle of three Link components has a url; it is the first link returned and
        // the only entry in the bundle list.
        assertEquals(Uri.parse("https://www.example.test/news"), mPrefs.getFirstLinkOnPage(page));
        assertEquals(1, mPrefs.getAllLinkBundlesForPage(page).size());
    }

    @Test
    public void multiTenantPasswordIsKeptEncryptedUntilLogout() {
        // The getter gives back the plain value while no default shared preference holds it as
        // plain text.
        mPrefs.setMultiTenantPassword("Tenants2024");
        assertEquals("Tenants2024", mPrefs.getMultiTenantPassword());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().containsValue("Tenants2024"));
        mPrefs.logout();
        // After logout the password reads as an empty string, not null.
        assertEquals("", mPrefs.getMultiTenantPassword());
    }

    @Test
    public void inboxHashFollowsIdsReadStateAndNewestFirstOrder() throws Exception {
        // With no messages the hash is an empty string, not a digest of empty text.
        assertEquals("", mPrefs.getInboxHash());
        // Added oldest first, yet listed newest first by date.
        mPrefs.addMessage(message("m-old", 1000L, true));
        mPrefs.addMessage(message("m-new", 2000L, false));
        assertEquals("m-new", mPrefs.getMessages().get(0).id);
        // The hash is the MD5 of each message's id followed by its read flag, comma-joined in
        // newest-first order, here m-newfalse,m-oldtrue; marking one read changes it.
        assertEquals(md5("m-newfalse,m-oldtrue"), mPrefs.getInboxHash());
        mPrefs.setMessageRead("m-new");
        assertEquals(md5("m-newtrue,m-oldtrue"), mPrefs.getInboxHash());
        // Once m-new is read no unread messages remain.
        assertTrue(mPrefs.getUnreadMessages().isEmpty());
    }

    @Test
    public void favoritesToggleByPageIdAndKeepTheirComponents() {
        Page page = GsonHelper.getInstance().getObjectFromJson("{\"id\": \"p-1\", \"name\": \"One\", \"components\":"
                + " [{\"key\": \"Link\", \"fields\": {\"url\": \"https://www.example.test/news\"}}]}", Page.class);
        assertFalse(mPrefs.isFavorite(page));
        // toggleFavorite returns the new state: true when the page is added.
        assertTrue(mPrefs.toggleFavorite(page));
        assertTrue(mPrefs.isFavorite(page));
        // The stored favorite keeps the page's name and its Link component with the url.
        Page stored = mPrefs.getFavorites().get(0);
        assertEquals("One", stored.name);
        assertEquals("https://www.example.test/news", ((Link) stored.components.get(0)).fields.url);
        // the same page with other content is the same favorite
        Page changed = new Page();
        changed.id = "p-1";
        // Favorites match by id alone: a bare Page with id p-1 removes the stored one, and
        // toggleFavorite returns false.
        assertFalse(mPrefs.toggleFavorite(changed));
        assertFalse(mPrefs.isFavorite(page));
        assertTrue(mPrefs.getFavorites().isEmpty());
    }

    private static User user(String group) {
        User user = new User();
        user.group_ids = Arrays.asList(group);
        return user;
    }

    private static Message message(String id, long date, boolean read) {
        Message message = new Message();
        message.id = id;
        message.date = date;
        message.read = read;
        return message;
    }

    /**
     * Lower-case hex of the MD5 digest, padded to 32 digits so leading zero bytes are kept.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
