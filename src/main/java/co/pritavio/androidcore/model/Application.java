package co.pritavio.androidcore.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Application model class. Contains the main data for rendering the portal.
 *
 * Important fields:
 * - home: The ID of the content page that should be the starting point of the app.
 * - homePages: Additional content pages.
 * - structures: All structures (menus) for the portal.
 * - pages: All content pages for the portal.
 */
public class Application implements Serializable {

    public String name, home, about, terms_of_use_url, privacy_policy_url;
    /**
     * Starts empty, so data that omits these lists leaves empty lists, not null. home names the
     * starting page, and homePages add more pages.
     */
    public List<String> homePages = new ArrayList<>();
    public Theme theme;
    public List<Menu> structures = new ArrayList<>();
    public List<Page> pages = new ArrayList<>();

}
