/*
 * Tests favorites for a logged-in user. The toolbar's favorite action on a page toggles its mark,
 * and the Favorites screen lists the marked pages, opens one on tap and removes one on a left
 * swipe with a snackbar. Checks run against three views of the same state: the glyph the action
 * shows, the favorites kept by PreferenceHelper, and the PageFavorited events in the analytics
 * client. favoriteItem idles the main looper before it reads the menu, so each glyph or visibility
 * check sees the menu after its latest update. swipeLeft sends a synthetic touch gesture to the
 * list.
 */
package co.pritavio.androidcore.jobs;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.view.HomeActivity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pages are marked and unmarked as favorites from their screen; the Favorites screen
 * lists them, opens one on tap and removes one on swipe.
 */
public class FavoritesJobTest extends AppTestCase {

    @Test
    public void markListOpenAndSwipeAwayFavorites() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        PreferenceHelper prefs = PreferenceHelper.getInstance(home);

        clickDrawerItem(home, "Components");
        waitFor("the components page", () -> "All components".equals(title(home)));
        // faw_heart is the glyph of a marked page and faw_heart_o that of an unmarked one, as the
        // About page checks below bear out.
        assertEquals("faw_heart", toggleFavorite(home));

        // A child menu's page, marked too; the About page marked, then unmarked.
        RecyclerView children = content(home).getChildFragmentManager().findFragmentByTag("c-children")
                .getView().findViewById(R.id.recycler_view);
        // The components page's child-menu list holds the Benefits entry as its first row.
        children.getChildAt(0).performClick();
        waitFor("the benefits page", () -> "Benefits".equals(title(home)));
        toggleFavorite(home);
        clickDrawerItem(home, "About");
        waitFor("the about page", () -> "About us".equals(title(home)));
        assertEquals("faw_heart", toggleFavorite(home));
        assertTrue(prefs.isFavorite(prefs.getPageById("page-about")));
        assertEquals("faw_heart_o", toggleFavorite(home));
        assertFalse(prefs.isFavorite(prefs.getPageById("page-about")));

        clickDrawerItem(home, "Favorites");
        waitFor("the favorites screen", () -> "Favorites".equals(title(home)));
        // The favorite action is hidden on the Favorites screen itself.
        assertFalse(favoriteItem(home).isVisible());
        RecyclerView list = content(home).getView().findViewById(R.id.recycler_view);
        // The About page is missing because it was unmarked again; only the two pages still marked
        // are listed.
        assertEquals(Arrays.asList("All components", "Benefits"), names(list));

        // Row 1 is the Benefits entry; tapping it opens that page.
        list.getChildAt(1).performClick();
        waitFor("the favorite page", () -> "Benefits".equals(title(home)));
        home.onBackPressed();
        waitFor("back to the favorites", () -> "Favorites".equals(title(home)));

        // The list is looked up again after returning instead of reusing the earlier reference;
        // row 0, the components page, is then swiped away.
        RecyclerView shown = content(home).getView().findViewById(R.id.recycler_view);
        swipeLeft(shown, shown.getChildAt(0));
        waitFor("the swiped favorite to go", () -> names(shown).equals(Arrays.asList("Benefits")));
        // The swipe's removal is announced in a snackbar and also saved: only the benefits page is
        // left among the stored favorites.
        assertEquals(string(R.string.favorite_deleted), snackbar(home));
        List<String> stored = new ArrayList<>();
        for (Page page : prefs.getFavorites()) {
            stored.add(page.id);
        }
        assertEquals(Arrays.asList("page-benefits"), stored);

        List<String> recorded = new ArrayList<>();
        // Events are read through the analytics client registered under the app id from the stored
        // config.
        String appId = prefs.getConfig().aws_analytics.application_id;
        for (AnalyticsEvent event : MobileAnalyticsManager.getInstance(appId).getEventClient().getRecordedEvents()) {
            if (event.getEventType().equals("PageFavorited")) {
                // Each event is reduced to its page id and whether it was a mark or an unmark.
                recorded.add(event.getAllAttributes().get("PageID") + " " + event.getAllAttributes().get("FavoritedType"));
            }
        }
        // Five events in action order: three marks, the About unmark, then the swipe's unmark of
        // the components page. Opening or listing favorites adds none.
        assertEquals(Arrays.asList("page-components Favorited", "page-benefits Favorited", "page-about Favorited",
                "page-about Unfavorited", "page-components Unfavorited"), recorded);
    }

    /** The toolbar's favorite action, once the menu is up to date. */
    private static MenuItem favoriteItem(HomeActivity home) {
        // Running the main looper's queued work applies pending menu updates before the item is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.favorite);
    }

    /** Taps the favorite action and returns the glyph it then shows. */
    private static String toggleFavorite(HomeActivity home) {
        // The action must be visible before it is tapped, which makes this helper fail on a screen
        // without it.
        assertTrue(favoriteItem(home).isVisible());
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.favorite, 0);
        // The icon is read through a second favoriteItem call, after the looper has run, so it
        // shows the glyph set by the tap.
        return ((IconicsDrawable) favoriteItem(home).getIcon()).getIcon().getName();
    }

    /**
     * Names of the rows currently laid out as children of the list, in display order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Drags the row most of the way to the left, as a finger does. */
    private static void swipeLeft(RecyclerView list, View row) {
        // All events share the press time as their down time, as events of one gesture do.
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // The gesture starts at 90 percent of the row width, halfway down the row.
        float x = row.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 8 percent of the width each, 10 ms apart. For a 1000-pixel row, x goes 900,
        // 820, 740 … down to 100.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - row.getWidth() * 0.08f * i, y, 0));
        }
        // Release 110 ms after the press at 80 percent of the width left of the start, the same
        // point as the last move (100 for a 1000-pixel row).
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
    }
}
