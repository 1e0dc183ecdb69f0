package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ChildrenCollectionFragment;

import java.io.Serializable;

/**
 * Lists the menu children of the page it is on, as a grid or a list.
 */
public class ChildrenCollection extends Component {

    public Fields fields;

    /**
     * True when presentation is "grid"; anything else is shown as a list.
     */
    public boolean isGrid() {
        return "grid".equals(fields.presentation);
    }

    @Override
    public Fragment getFragment() {
        return ChildrenCollectionFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String presentation;
    }
}
