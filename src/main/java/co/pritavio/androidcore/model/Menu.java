package co.pritavio.androidcore.model;

import co.pritavio.androidcore.model.component.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Menu class used for side menu and drag menus. Note that both are supported using the same structure.
 *
 * This class represents one specific level, including all sub-levels. The full menu structure is handled
 * by getting the top level from app.structures, then moving down.
 */
public class Menu implements Serializable {

    public String id, name, color, key, page;
    public List<String> pages = new ArrayList<>();
    /**
     * Each child is a full sub-level. Walking down from an entry in app.structures reaches the
     * whole menu.
     */
    public List<Menu> children = new ArrayList<>();
    public String glyph;
    public Image glyph_image;

    @Override
    public String toString() {
        return "id: " + id + ", name: " + name;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Menu)) {
            return false;
        }
        Menu other = (Menu) obj;
        // Menus are equal by id alone, and the other menu needs a non-null id. Name, pages and
        // children are ignored.
        return other.id.equals(id);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Only id feeds the hash, so it agrees with equals.
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
