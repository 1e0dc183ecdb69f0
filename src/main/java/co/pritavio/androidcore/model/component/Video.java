package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.VideoFragment;

import java.io.Serializable;

/**
 * A video, opened by its URL.
 */
public class Video extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return VideoFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String url;
    }
}
