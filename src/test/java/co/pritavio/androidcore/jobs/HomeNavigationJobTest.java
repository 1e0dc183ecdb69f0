/*
 * Takes a logged-in user through the home screen. The home page is shown in a PageFragment, and
 * the drawer pairs the user's allowed menus and fixed screens with glyphs. A page link and a child
 * menu each open their page, and back presses retrace the path to home. It also checks page-view
 * analytics: a page held open for at least five seconds produces one PageViewed event with its id,
 * name, source page and duration, while the brief views produce none. drawerItems reads the drawer
 * rows that are currently laid out.
 */
package co.pritavio.androidcore.jobs;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.PageFragment;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The home page, the drawer, page links, child menus, back navigation and page-view
 * analytics.
 */
public class HomeNavigationJobTest extends AppTestCase {

    @Test
    public void homePageDrawerLinksChildMenusAndBack() throws Exception {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        waitFor("the home page", () -> "Employee home".equals(title(home)));
        assertTrue(content(home) instanceof PageFragment);

        // The menus alice's groups may see (Managers is pruned), then the fixed screens, each with its glyph.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Home", "faw_home");
        expected.put("Components", "faw_th_large");
        expected.put("About", "faw_info_circle");
        expected.put("Favorites", "faw_heart");
        expected.put("Messages", "faw_envelope");
        expected.put("Settings", "faw_cog");
        // Compared as maps, so each drawer name must carry the expected glyph and no extra named
        // rows may appear.
        assertEquals(expected, drawerItems(home));

        clickDrawerItem(home, "Components");
        waitFor("the menu's page", () -> "All components".equals(title(home)));

        // A page link opens its page; viewed 5 s or more, it is recorded with the page it came from.
        content(home).getChildFragmentManager().findFragmentByTag("c-pagelink-about").getView().performClick();
        waitFor("the linked page", () -> "About us".equals(title(home)));
        // A real 5100 ms wait pushes the About page's view time past five seconds with a 100 ms
        // margin.
        Thread.sleep(5100);
        home.onBackPressed();
        waitFor("back to the menu's page", () -> "All components".equals(title(home)));

        // A child menu of the page opens its own page.
        RecyclerView children = content(home).getChildFragmentManager().findFragmentByTag("c-children")
                .getView().findViewById(R.id.recycler_view);
        // The components page has exactly one child menu.
        assertEquals(1, children.getChildCount());
        assertEquals("Benefits", ((TextView) children.getChildAt(0).findViewById(R.id.name)).getText().toString());
        children.getChildAt(0).performClick();
        waitFor("the child menu's page", () -> "Benefits".equals(title(home)));

        home.onBackPressed();
        waitFor("back to the menu's page", () -> "All components".equals(title(home)));
        home.onBackPressed();
        waitFor("back to the home page", () -> "Employee home".equals(title(home)));

        // Only the long view was recorded; the short ones were dropped.
        List<AnalyticsEvent> views = new ArrayList<>();
        String appId = PreferenceHelper.getInstance(home).getConfig().aws_analytics.application_id;
        for (AnalyticsEvent event : MobileAnalyticsManager.getInstance(appId).getEventClient().getRecordedEvents()) {
            if (event.getEventType().equals("PageViewed")) {
                views.add(event);
            }
        }
        // Only the About page's long view counted; the home, components and benefits views were
        // too short.
        assertEquals(1, views.size());
        Map<String, String> attributes = views.get(0).getAllAttributes();
        assertEquals("page-about", attributes.get("PageID"));
        assertEquals("About us", attributes.get("PageName"));
        // FromPageID is the page the link was followed from.
        assertEquals("page-components", attributes.get("FromPageID"));
        // The duration is in seconds: about 5.1 from the wait plus settling time. The upper bound
        // of 60 rejects a millisecond figure such as 5100.
        double duration = views.get(0).getAllMetrics().get("Duration");
        assertTrue("duration " + duration, duration >= 5 && duration < 60);
    }

    /** Drawer item name → the name of its glyph, in drawer order. */
    private static Map<String, String> drawerItems(HomeActivity home) {
        // The drawer library's own view ids are used to find its list, names and icons.
        RecyclerView drawer = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        Map<String, String> items = new LinkedHashMap<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView name = drawer.getChildAt(i).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
            ImageView icon = drawer.getChildAt(i).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_icon);
            // Rows with no name view are skipped, so only named entries reach the map.
            if (name != null) {
                items.put(name.getText().toString(), ((IconicsDrawable) icon.getDrawable()).getIcon().getName());
            }
        }
        return items;
    }
}
