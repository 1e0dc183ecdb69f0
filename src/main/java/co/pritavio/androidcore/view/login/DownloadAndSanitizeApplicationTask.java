/*
 * Fetches the application definition JSON for a given version on a background thread, prunes and
 * normalises it for the current user, and stores the result with its version and hash in
 * PreferenceHelper. Pruning uses the group ids of the stored user, or the single group
 * "guest_users" when the task was created for a guest. Menus are kept only if they can point to a
 * visible page, and their children are pruned the same way; components are dropped by group and
 * display target, with nested collections handled recursively. Three-digit hex colours are
 * expanded along the way.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DownloadAndSanitizeApplicationTask extends AsyncTask<ApplicationVersion, Void, Void> {

    private static final String TAG = DownloadAndSanitizeApplicationTask.class.getCanonicalName();
    private PreferenceHelper mPrefs;
    /**
     * Chooses the group list used for all pruning: true replaces the stored user's groups with the
     * guest group.
     */
    private boolean mGuestApp;

    public DownloadAndSanitizeApplicationTask(Context context, boolean guestApp) {
        mPrefs = PreferenceHelper.getInstance(context);
        mGuestApp = guestApp;

    }

    @Override
    protected Void doInBackground(ApplicationVersion... params) {
        // Only the first ApplicationVersion is used; its url, version and hash all come from it.
        ApplicationVersion applicationVersion = params[0];
        BufferedReader in = null;
        String response = null;
        try {
            URL applicationUrl = new URL(applicationVersion.url);
            in = new BufferedReader(
                    new InputStreamReader(applicationUrl.openStream()));

            final StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int charsRead;

            // Reads the whole body in 1024-character chunks; read returns -1 at the end of the
            // stream.
            while ((charsRead = in.read(b)) != -1) {
                sb.append(b, 0, charsRead);
            }
            response = sb.toString();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        // Preferences are updated only when a non-empty body parses. Sanitizing runs first so the
        // stored application is already pruned, and the version and hash are saved alongside it.
        if (!TextUtils.isEmpty(response)) {
            Log.d(TAG, "Got application: " + response);
            Application application = GsonHelper.getInstance().getObjectFromJson(response, Application.class);
            if (application != null) {
                // process application
                sanitizeApplication(application);
                mPrefs.setApplicationVersion(applicationVersion.version);
                mPrefs.setUserApplicationHash(applicationVersion.hash);
                mPrefs.setApplication(application);
            }
        } else {
            Log.e(TAG, "ApplicationVersion json was empty");
        }

        // Returns nothing; the result is available only through the preferences written above.
        return null;
    }

    private void sanitizeApplication(Application application) {
        // Each of the three theme colours is expanded if it is given in three-digit form.
        application.theme.primary_color = sanitizeHexColor(application.theme.primary_color);
        application.theme.secondary_color = sanitizeHexColor(application.theme.secondary_color);
        application.theme.tertiary_color = sanitizeHexColor(application.theme.tertiary_color);

        // prune out menus for groups the user is not a member of
        application.structures = sanitizeMenus(application.structures, application.pages);

        // sanitize each page
        application.pages = sanitizePages(application.pages);
    }

    /**
     * For each menu, scans its page ids in order and sets menu.page to the first existing page
     * that shares a group with the user or lists "all"; ids with no matching page are skipped.
     * Example: pages p1 [admins] and p2 [all] with a user in [staff] give menu.page = p2. Menus
     * are removed through the iterator, so the list passed in is changed in place and also
     * returned; kept menus are pruned recursively against the same page list.
     */
    private List<Menu> sanitizeMenus(List<Menu> menus, List<Page> pages) {

        final List<String> userGroups = mGuestApp ? Arrays.asList("guest_users") : mPrefs.getUser().group_ids;

        final Iterator<Menu> menuIterator = menus.iterator();
        while (menuIterator.hasNext()) {
            final Menu menu = menuIterator.next();
            for (String pageId : menu.pages) {
                final Page page = getPageByID(pageId, pages);
                if (page == null) {
                    continue;
                }
                // which groups are both on the page and the user?
                final List<String> commonGroups = new ArrayList<>(page.groups);
                // retainAll works on a copy, so page.groups itself is left untouched.
                commonGroups.retainAll(userGroups);

                // is user in at least one group of page?
                if (!commonGroups.isEmpty() || page.groups.contains("all")) {
                    menu.page = page.id;
                    break;
                }
            }

            // A page value already present in the parsed menu also counts, so such a menu is kept
            // even if no page matched.
            if (TextUtils.isEmpty(menu.page)) {
                menuIterator.remove();
            } else {
                menu.color = sanitizeHexColor(menu.color);
                menu.children = sanitizeMenus(menu.children, pages);
            }
        }

        return menus;
    }

    /**
     * Linear search by id; an unknown id returns null, which the caller skips.
     */
    private Page getPageByID(String pageId, List<Page> pages) {
        for (Page p : pages) {
            if (p.id.equals(pageId)) {
                return p;
            }
        }

        return null;
    }


    /**
     * Changes each page in place; only the page theme's primary colour is expanded, and only when
     * the page has a theme.
     */
    private List<Page> sanitizePages(List<Page> pages) {
        for (Page page : pages) {
            if (page.theme != null) {
                page.theme.primary_color = sanitizeHexColor(page.theme.primary_color);
            }
            page.components = sanitizeComponents(page.components);
        }
        return pages;
    }

    /**
     * Removes, in place, the components the user may not see, then applies the same rules to the
     * nested lists of the components that remain.
     */
    private List<Component> sanitizeComponents(List<Component> components) {

        final List<String> userGroups = mGuestApp ? Arrays.asList("guest_users") : mPrefs.getUser().group_ids;

        Iterator<Component> componentIterator = components.iterator();
        while (componentIterator.hasNext()) {
            final Component component = componentIterator.next();
            // A component with null groups, an empty list or an empty-string entry is visible to
            // everyone; otherwise it needs at least one group in common with the user. Example:
            // groups [admins] for a user in [staff] removes it, while groups [""] keeps it.
            final boolean isGroupBlank = component.groups == null || component.groups.isEmpty() || component.groups.contains("");

            // walk components and prune out components which are for groups the user is not a member of
            final List<String> commonGroups = component.groups == null ? new ArrayList<>() : new ArrayList<>(component.groups);
            commonGroups.retainAll(userGroups);
            if (commonGroups.isEmpty() && !isGroupBlank) {
                componentIterator.remove();
                continue;
            }

            // component display should either be "all" or "mobile"
            if (!TextUtils.isEmpty(component.display) && !component.display.equals("all") && !component.display.equals("mobile")) {
                componentIterator.remove();
                continue;
            }

            // Nested lists are pruned by the same rules; link entries are handled as components
            // here.
            if (component instanceof ComponentCollection) {
                ComponentCollection componentCollection = (ComponentCollection) component;
                componentCollection.fields.components = sanitizeComponents(componentCollection.fields.components);
            } else if (component instanceof LinkCollection) {
                LinkCollection linkCollection = (LinkCollection) component;
                linkCollection.fields.links = sanitizeComponents(linkCollection.fields.links);
            }

        }

        return components;
    }

    /**
     * Expands any 4-character string to 7 characters by writing '#' and then doubling each of the
     * last three characters, so "#a1f" becomes "#aa11ff". Null and strings of any other length are
     * returned unchanged.
     */
    private String sanitizeHexColor(String hexColor) {
        if (hexColor != null && hexColor.length() == 4) {
            hexColor = "#" + hexColor.substring(1, 2) + hexColor.substring(1, 2) + hexColor.substring(2, 3) + hexColor.substring(2, 3) + hexColor.substring(3, 4) + hexColor.substring(3, 4);
        }

        return hexColor;
    }
}
