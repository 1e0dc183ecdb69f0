package co.pritavio.androidcore.model;

import co.pritavio.androidcore.model.component.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One content page of the application: its components, the groups that may see it, and an
 * optional theme of its own.
 */
public class Page implements Serializable {

    public String id, name;
    public List<String> groups = new ArrayList<>();
    /**
     * Read through ComponentAdapter, so each entry is the model class its key names.
     */
    public List<Component> components = new ArrayList<>();
    public Theme theme;

    @Override
    public String toString() {
        return "id: " + id + ", name: " + name;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Page)) {
            return false;
        }
        // Pages are equal by id alone, so a favorite stored earlier still matches the page after
        // its content changed.
        Page other = (Page) obj;
        return other.id.equals(id);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
