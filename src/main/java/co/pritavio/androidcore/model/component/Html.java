package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.HtmlFragment;

import java.io.Serializable;

/**
 * An HTML snippet, registered under the key "HTML".
 */
public class Html extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return HtmlFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String html;
    }
}
