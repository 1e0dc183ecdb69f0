package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user. group_ids decide which pages, menus and components are shown.
 */
public class User {

    public String id;
    public String username;
    public List<String> group_ids = new ArrayList<>();
    /**
     * BCP 47 tag, e.g. "en-US"; updated when it differs from the device language.
     */
    public String locale;

}
