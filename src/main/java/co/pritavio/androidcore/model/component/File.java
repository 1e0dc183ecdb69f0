package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.FileFragment;

import java.io.Serializable;

/**
 * A downloadable file. Its icon is chosen from the URL's extension.
 */
public class File extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return FileFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String url;
    }
}
