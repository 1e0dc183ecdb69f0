package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.PhoneFragment;

import java.io.Serializable;

/**
 * A phone number. Tapping it opens the dialer.
 */
public class Phone extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return PhoneFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String phone;
    }
}
