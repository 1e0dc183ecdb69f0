package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ErrorComponentFragment;

/**
 * Stands for a component whose key no registered class matches. Shown as an error row.
 */
public class ErrorComponent extends Component {

    @Override
    public Fragment getFragment() {
        return ErrorComponentFragment.newInstance(this);
    }
}
