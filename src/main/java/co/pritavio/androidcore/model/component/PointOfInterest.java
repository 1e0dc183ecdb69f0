package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.PointOfInterestFragment;

import java.io.Serializable;

/**
 * A place. Tapping it opens a maps app at its coordinates, searching for its address.
 */
public class PointOfInterest extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return PointOfInterestFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String address;
        public double latitude, longitude;
    }
}
