package co.pritavio.androidcore.view.login;

import android.content.Context;

import co.pritavio.androidcore.view.BaseFragment;

/**
 * Base of the login screens. The host activity must implement LoginEventInterface; it is taken as
 * mListener on attach, and the cast throws ClassCastException otherwise.
 */
public abstract class BaseLoginFragment extends BaseFragment {

    protected LoginEventInterface mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (LoginEventInterface) context;
    }
}
