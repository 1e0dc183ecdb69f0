package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.LinkCollectionFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Link and PageLink components shown as a grid or a list.
 */
public class LinkCollection extends Component {

    public Fields fields;

    /**
     * True when presentation is "grid"; anything else is shown as a list.
     */
    public boolean isGrid() {
        return "grid".equals(fields.presentation);
    }

    @Override
    public Fragment getFragment() {
        return LinkCollectionFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String presentation;
        public List<Component> links = new ArrayList<>();
    }
}
