package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.LinkFragment;

import java.io.Serializable;

/**
 * A web link. URLs matching an SSO pattern are opened through SSO login.
 */
public class Link extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return LinkFragment.newInstance(this);
    }

    /**
     * glyph is a Font Awesome name such as "fa-globe"; glyph_image, when set, takes its place in
     * collections.
     */
    public static class Fields implements Serializable {
        public String url, color, glyph;
        public Image glyph_image;
    }
}
