/*
 * Parses a page whose components carry different "key" values and checks which model class each
 * becomes. The same checks run on the page straight from JSON and after a round trip through
 * PreferenceHelper's stored current page. Keys that name no class, including a null key, become
 * ErrorComponent, which keeps its name and gives an ErrorComponentFragment. Components nested in a
 * ComponentCollection are resolved the same way. The second test registers keys in the
 * ComponentSet singleton, which AppTestCase clears before each test, to show that added and
 * replaced keys take effect while other keys keep their classes.
 */
package co.pritavio.androidcore.model.parser;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.ComponentSet;
import co.pritavio.androidcore.model.component.ErrorComponent;
import co.pritavio.androidcore.model.component.Html;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.Video;
import co.pritavio.androidcore.view.component.ErrorComponentFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A component's "key" picks its model class, when the application is read and when it is stored. */
public class ComponentParsingTest extends AppTestCase {

    /**
     * Components in order, as the assertions index them: Link at 0, "HTML" at 1, "Html" (the
     * class's own name) at 2, the unregistered "Poll" at 3, and a collection nesting a Video at 4.
     */
    private static final String PAGE = "{\"id\": \"p\", \"components\": ["
            + "{\"key\": \"Link\", \"fields\": {\"url\": \"https://www.example.test/news\"}},"
            + " {\"key\": \"HTML\", \"fields\": {\"html\": \"<p>hi</p>\"}},"
            + " {\"key\": \"Html\", \"name\": \"By class name\"},"
            + " {\"key\": \"Poll\", \"name\": \"Weekly poll\", \"fields\": {\"question\": \"Tea?\"}},"
            + " {\"key\": \"ComponentCollection\", \"fields\": {\"components\": [{\"key\": \"Video\"}]}}]}";

    /** A component class an app adds through LoginActivity.newIntent's map. */
    public static class Poll extends Component {
        /**
         * Filled from the component's "fields" object, so the second test can read the question
         * back once "Poll" is registered.
         */
        public Fields fields;

        @Override
        public Fragment getFragment() {
            // A plain Fragment is enough, since these tests never show the component.
            return new Fragment();
        }

        public static class Fields implements Serializable {
            public String question;
        }
    }

    @Test
    public void keysPickModelClassesAndUnknownKeysShowAsErrors() {
        Page page = GsonHelper.getInstance().getObjectFromJson(PAGE, Page.class);
        // stored and read back, as the application, current page and favorites are
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.setCurrentPage(page);
        // Running the same checks on both pages shows that storing and reading back keeps the
        // key-to-class choice.
        for (Page read : new Page[] {page, prefs.getCurrentPage()}) {
            List<Component> components = read.components;
            assertEquals("https://www.example.test/news", ((Link) components.get(0)).fields.url);
            assertEquals("<p>hi</p>", ((Html) components.get(1)).fields.html);
            // only "HTML" names the Html class
            assertEquals(ErrorComponent.class, components.get(2).getClass());
            ErrorComponent unknown = (ErrorComponent) components.get(3);
            // An unknown key still keeps the entry's name.
            assertEquals("Weekly poll", unknown.name);
            assertTrue(unknown.getFragment() instanceof ErrorComponentFragment);
            List<Component> nested = ((ComponentCollection) components.get(4)).fields.components;
            assertEquals(Video.class, nested.get(0).getClass());
        }
        // so does a key that is not a string
        Page noKey = GsonHelper.getInstance().getObjectFromJson("{\"components\": [{\"key\": null, \"name\": \"No key\"}]}", Page.class);
        assertEquals(ErrorComponent.class, noKey.components.get(0).getClass());
    }

    @Test
    public void registeredKeysAddAndReplaceModelClasses() {
        Map<String, Class<? extends Component>> added = new HashMap<>();
        added.put("Poll", Poll.class);
        // The first test shows "Video" already mapped to Video, so this entry replaces that class,
        // and the nested component at index 4 now parses as Poll.
        added.put("Video", Poll.class);
        ComponentSet.getInstance().registerComponents(added);

        Page page = GsonHelper.getInstance().getObjectFromJson(PAGE, Page.class);
        assertEquals("Tea?", ((Poll) page.components.get(3)).fields.question);
        assertEquals(Poll.class, ((ComponentCollection) page.components.get(4)).fields.components.get(0).getClass());
        // Keys not in the registered map, such as "HTML", keep their existing class.
        assertEquals(Html.class, page.components.get(1).getClass());
    }
}
