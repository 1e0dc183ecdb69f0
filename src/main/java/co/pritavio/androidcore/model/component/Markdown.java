package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.MarkdownFragment;

import java.io.Serializable;

/**
 * Markdown text, shown rendered as HTML.
 */
public class Markdown extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return MarkdownFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String markdown;
    }
}
