package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ComponentCollectionFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of nested components of any kind.
 */
public class ComponentCollection extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return ComponentCollectionFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String title;
        public List<Component> components = new ArrayList<>();
    }
}
