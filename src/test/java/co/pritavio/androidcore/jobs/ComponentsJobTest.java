/*
 * Logs in, opens the page that holds every component kind and checks, through each child
 * fragment's tag and class, which components were shown, pruned or turned into an error, then taps
 * them and inspects the intents they start. fragments() maps each tag to its class name, and map
 * equality ignores order, so the expected maps pin membership and classes, not sequence. started()
 * drains the application's started-activity queue until an intent with the wanted action turns up.
 * One test registers an extra component class through the login intent, turning the unknown kind
 * from an error into its own fragment.
 */
package co.pritavio.androidcore.jobs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Every component kind of page-components shows through its fragment, pruned for the
 * user, and the taps start what they should.
 */
public class ComponentsJobTest extends AppTestCase {

    @Test
    public void everyComponentShowsThroughItsFragment() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        Fragment page = openComponentsPage(home);

        // The managers-only Link and the web-only HTML are pruned; the unknown "Poll" shows as an error.
        Map<String, String> expected = new LinkedHashMap<>();
        // Keys are the tags the page added each fragment with; values are simple class names.
        expected.put("c-hero", "HeroFragment");
        expected.put("c-markdown", "MarkdownFragment");
        expected.put("c-html", "HtmlFragment");
        expected.put("c-image", "ImageFragment");
        expected.put("c-carousel", "CarouselFragment");
        expected.put("c-event", "CalendarEventFragment");
        expected.put("c-children", "ChildrenCollectionFragment");
        expected.put("c-links", "LinkCollectionFragment");
        expected.put("c-collection", "ComponentCollectionFragment");
        expected.put("c-email", "EmailFragment");
        expected.put("c-file", "FileFragment");
        expected.put("c-link-news", "LinkFragment");
        expected.put("c-link-cafeteria", "LinkFragment");
        expected.put("c-link-sso", "LinkFragment");
        expected.put("c-link-secure", "LinkFragment");
        expected.put("c-pagelink-about", "PageLinkFragment");
        expected.put("c-phone", "PhoneFragment");
        expected.put("c-poi", "PointOfInterestFragment");
        expected.put("c-video", "VideoFragment");
        expected.put("c-unknown", "ErrorComponentFragment");
        assertEquals(expected, fragments(page.getChildFragmentManager()));

        // The nested collection shows its own components, pruned by display too.
        Map<String, String> nested = new LinkedHashMap<>();
        nested.put("c-collection-email", "EmailFragment");
        nested.put("c-collection-phone", "PhoneFragment");
        // The nested collection's own child manager holds just two fragments after pruning.
        assertEquals(nested, fragments(child(page, "c-collection").getChildFragmentManager()));

        // Children as a grid, links as a list without the links for other groups.
        RecyclerView children = child(page, "c-children").getView().findViewById(R.id.recycler_view);
        // Children render with a grid layout manager, links with a non-grid one.
        assertTrue(children.getLayoutManager() instanceof GridLayoutManager);
        // names() sees only the rows currently laid out, in on-screen order.
        assertEquals(Arrays.asList("Benefits"), names(children));
        RecyclerView links = child(page, "c-links").getView().findViewById(R.id.recycler_view);
        assertFalse(links.getLayoutManager() instanceof GridLayoutManager);
        // Of the links, News, About and Benefits remain; those for other groups are dropped.
        assertEquals(Arrays.asList("News", "About", "Benefits"), names(links));

        // The file icon follows the extension; the image keeps a place for its caption.
        TextView fileIcon = child(page, "c-file").getView().findViewById(R.id.image);
        // The file icon is a glyph character, here the PDF one chosen from the file's extension.
        assertEquals(String.valueOf(FontAwesomeIcons.fa_file_pdf_o.character()), fileIcon.getText().toString());
        assertEquals(View.VISIBLE, child(page, "c-image").getView().findViewById(R.id.caption).getVisibility());
    }

    @Test
    public void aRecreatedPageShowsEachComponentOnce() {
        // Built from the home screen's own intent so this controller can recreate it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                loginAs("alice.walker", "Sunrise2024").getIntent()).setup();
        openComponentsPage(home.get());
        // a rotation
        home.recreate();
        // Lets the recreated activity restore its fragments and finish loading the page.
        settle();
        // Exactly two: the restored fragments are not joined by a second copy of each.
        assertEquals(2, child(content(home.get()), "c-collection").getChildFragmentManager().getFragments().size());
    }

    @Test
    public void tapsAddEventComposeMailOpenFilesAndFollowCarouselLinks() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        Fragment page = openComponentsPage(home);

        child(page, "c-event").getView().performClick();
        // Tapping the event starts an insert into the calendar's events.
        Intent event = started(Intent.ACTION_INSERT);
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Town hall", event.getStringExtra(CalendarContract.Events.TITLE));
        // End minus begin is 90 minutes, 5,400,000 ms.
        assertEquals(90 * 60 * 1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // A mail app to compose with.
        ComponentName mailApp = new ComponentName("test.mail", "test.mail.Compose");
        // Registering an activity with a SENDTO filter for mailto gives the email tap an app to
        // resolve to.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        Shadows.shadowOf(home.getPackageManager()).addActivityIfNotPresent(mailApp);
        Shadows.shadowOf(home.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        child(page, "c-email").getView().performClick();
        Intent mail = started(Intent.ACTION_SENDTO);
        assertEquals("mailto", mail.getScheme());
        // The scheme-specific part of the mailto URI is the bare address.
        assertEquals("it@example.test", mail.getData().getSchemeSpecificPart());
        assertEquals("Help needed", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi IT,", mail.getStringExtra(Intent.EXTRA_TEXT));

        child(page, "c-file").getView().performClick();
        assertEquals("https://files.example.test/handbook.pdf", started(Intent.ACTION_VIEW).getDataString());

        // The carousel advances by itself, and its items follow their link or page link.
        ViewPager pager = (ViewPager) ((ViewGroup) child(page, "c-carousel").getView()
                .findViewById(R.id.carousel_view)).getChildAt(0);
        int shown = pager.getCurrentItem();
        // Five seconds of looper time advance the carousel by one page, wrapping over its three
        // items, so item 2 goes to 0.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals((shown + 1) % 3, pager.getCurrentItem());
        // An external link item starts a view intent for its URL.
        carouselItem(pager, "Open enrollment").performClick();
        assertEquals("https://www.example.test/enrollment", started(Intent.ACTION_VIEW).getDataString());
        carouselItem(pager, "About us").performClick();
        // A page-link item opens its page inside the home screen, seen through the title.
        waitFor("the carousel's page", () -> "About us".equals(String.valueOf(home.getSupportActionBar().getTitle())));
    }

    @Test
    public void appComponentClassesComeThroughTheLoginIntent() {
        HashMap<String, Class<? extends Component>> components = new HashMap<>();
        // Maps the component key Poll to the test's own class; passed in the login intent, the
        // mapping holds after login.
        components.put("Poll", Poll.class);
        LoginActivity login = startLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), components, true));
        waitFor("the login form", () -> visible(login, R.id.login_button));
        type(login, R.id.username, "alice.walker");
        type(login, R.id.password, "Sunrise2024");
        login.findViewById(R.id.login_button).performClick();
        Fragment page = openComponentsPage(follow(HomeActivity.class));

        // The component tagged c-unknown gives an error fragment without the mapping; with it, a
        // PollFragment.
        Fragment poll = child(page, "c-unknown");
        assertTrue(poll instanceof PollFragment);
        // The fragment's whole view is the TextView showing the question from the component's
        // fields.
        assertEquals("Coffee or tea?", ((TextView) poll.getView()).getText().toString());
    }

    /** An app's own component, as an app would register it. */
    public static class Poll extends Component {
        /**
         * Filled from the component's fields in the page JSON and read in getFragment.
         */
        public Fields fields;

        public static class Fields implements java.io.Serializable {
            public String question;
        }

        @Override
        public Fragment getFragment() {
            // The question travels in the argument bundle, so a recreated fragment still has it.
            PollFragment fragment = new PollFragment();
            Bundle args = new Bundle();
            args.putString("question", fields.question);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static class PollFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            view.setText(getArguments().getString("question"));
            return view;
        }
    }

    private static Map<String, String> fragments(FragmentManager manager) {
        Map<String, String> fragments = new LinkedHashMap<>();
        // One entry per fragment the manager holds; a duplicated tag would overwrite its earlier
        // entry.
        for (Fragment fragment : manager.getFragments()) {
            fragments.put(fragment.getTag(), fragment.getClass().getSimpleName());
        }
        return fragments;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the name text of each row currently laid out; rows not laid out are not seen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View carouselItem(ViewPager pager, String title) {
        // Pages are matched by content description, which holds the title followed by a period,
        // not by position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            CharSequence description = pager.getChildAt(i).getContentDescription();
            if (description != null && description.toString().contains(title + ".")) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no carousel item " + title);
    }

    /** The next activity started with this action. */
    private static Intent started(String action) {
        // A one-element array lets the lambda hand the intent back.
        Intent[] found = new Intent[1];
        waitFor(action + " to be started", () -> {
            Intent intent;
            // Intents with other actions are taken off the queue and dropped, so a later call
            // won't see them.
            while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
