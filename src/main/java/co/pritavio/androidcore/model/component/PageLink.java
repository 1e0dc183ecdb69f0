package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.PageLinkFragment;

import java.io.Serializable;

/**
 * A link to another page of the application, by page id.
 */
public class PageLink extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return PageLinkFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String page_id, color, glyph;
        public Image glyph_image;
    }
}
