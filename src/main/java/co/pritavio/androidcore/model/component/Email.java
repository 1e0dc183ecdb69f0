package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.EmailFragment;

import java.io.Serializable;

/**
 * Email component. Tapping it composes a mail to the address, with subject and body filled in.
 */
public class Email extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return EmailFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public String email, subject, body;
    }
}
