package co.pritavio.androidcore.view.login;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.user.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server's application.json, downloaded and pruned to what the user or guest may see. */
public class DownloadAndSanitizeApplicationTaskTest extends AppTestCase {

    @Test
    public void employeeKeepsTheirMenusAndComponentsWithColoursExpanded() throws Exception {
        User user = new User();
        user.group_ids = Arrays.asList("employees");
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setUser(user);
        Application app = download(false);

        assertEquals(4, PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getApplicationVersion());
        assertEquals("v4-hash", PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getUserApplicationHash());
        // menu-managers (managers only) and menu-visit (guests only) are gone
        assertEquals(Arrays.asList("menu-home", "menu-components", "menu-about"), menuIds(app.structures));
        assertEquals("page-home-employees", app.structures.get(0).page);
        assertEquals(Arrays.asList("menu-benefits"), menuIds(app.structures.get(1).children));

        // "#rgb" becomes "#rrggbb"; full colours stay
        assertEquals("#eeeeee", app.theme.tertiary_color);
        assertEquals("#1565c0", app.theme.primary_color);
        assertEquals("#ff8800", app.structures.get(2).color);
        assertEquals("#e91e63", app.structures.get(1).children.get(0).color);
        assertEquals("#22aa66", page(app, "page-benefits").theme.primary_color);

        List<String> ids = componentIds(page(app, "page-components").components);
        assertTrue(ids.containsAll(Arrays.asList("c-html", "c-video", "c-link-sso", "c-unknown")));
        assertFalse(ids.contains("c-managers"));
        assertFalse(ids.contains("c-web"));
        // nested collections are pruned by the same rules
        assertEquals(Arrays.asList("c-collection-email", "c-collection-phone"),
                componentIds(((ComponentCollection) component(app, "c-collection")).fields.components));
        assertEquals(Arrays.asList("c-links-news", "c-links-about", "c-links-benefits"),
                componentIds(((LinkCollection) component(app, "c-links")).fields.links));
    }

    @Test
    public void guestKeepsGuestMenusAndComponents() throws Exception {
        Application app = download(true);

        assertEquals(Arrays.asList("menu-home", "menu-components", "menu-about"), menuIds(app.structures));
        // a menu opens its first page the guest may see
        assertEquals("page-home-guests", app.structures.get(0).page);
        assertEquals(Arrays.asList("menu-visit"), menuIds(app.structures.get(1).children));
        assertFalse(componentIds(page(app, "page-components").components).contains("c-link-sso"));
        assertEquals(Arrays.asList("c-links-news", "c-links-about", "c-links-visit"),
                componentIds(((LinkCollection) component(app, "c-links")).fields.links));
    }

    /** Runs the task as the login does and returns the application it stored. */
    private Application download(boolean guest) throws Exception {
        ApplicationVersion version = new ApplicationVersion();
        version.version = 4;
        version.hash = "v4-hash";
        version.url = server.baseUrl() + "files/application.json";
        new DownloadAndSanitizeApplicationTask(RuntimeEnvironment.getApplication(), guest).execute(version).get(20, TimeUnit.SECONDS);
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getApplication();
    }

    private static Page page(Application app, String id) {
        for (Page page : app.pages) {
            if (page.id.equals(id)) {
                return page;
            }
        }
        throw new AssertionError("no page " + id);
    }

    private static Component component(Application app, String id) {
        for (Component component : page(app, "page-components").components) {
            if (component.id.equals(id)) {
                return component;
            }
        }
        throw new AssertionError("no component " + id);
    }

    private static List<String> menuIds(List<Menu> menus) {
        List<String> ids = new ArrayList<>();
        for (Menu menu : menus) {
            ids.add(menu.id);
        }
        return ids;
    }

    private static List<String> componentIds(List<Component> components) {
        List<String> ids = new ArrayList<>();
        for (Component component : components) {
            ids.add(component.id);
        }
        return ids;
    }
}
