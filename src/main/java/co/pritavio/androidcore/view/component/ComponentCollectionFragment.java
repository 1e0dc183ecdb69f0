package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.view.BaseFragment;

/**
 * Displays a component collection. Loops through each {@link Component} within the collection
 * and creates a nested Fragment to be given its own row within the layout.
 */
public class ComponentCollectionFragment extends BaseFragment {
    private static final String TAG = ComponentCollectionFragment.class.getCanonicalName();
    private static final String ARG_COMPONENT_COLLECTION = "ComponentCollectionFragment.Collection";

    private ComponentCollection mComponentCollection;
    /**
     * This flag prevents the child fragments from being added again when onCreateView runs a
     * second time for the same instance. A recreated instance gets them back from the child
     * fragment manager's saved state instead.
     */
    private boolean mIsCreated;
    private TextView mTitleView;

    public static ComponentCollectionFragment newInstance(ComponentCollection componentCollection) {
        ComponentCollectionFragment fragment = new ComponentCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COMPONENT_COLLECTION, componentCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mComponentCollection = (ComponentCollection) getArguments().getSerializable(
                    ARG_COMPONENT_COLLECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.component_collection, container, false);
        mTitleView = rootView.findViewById(R.id.title);
        mTitleView.setText(mComponentCollection.fields.title);

        if (!mIsCreated && savedInstanceState == null) {
            // Add all the components in this collection
            for (Component component : mComponentCollection.fields.components) {
                // Components without their required data are skipped and logged only at debug
                // level.
                if (component.hasRequiredData()) {
                    // Each component gets its own transaction, tagged with its id.
                    // commitAllowingStateLoss avoids an exception after state is saved, but the
                    // addition can then be lost.
                    getChildFragmentManager()
                            .beginTransaction()
                            .add(R.id.component_collection_container, component.getFragment(),
                                    component.id)
                            .commitAllowingStateLoss();
                } else {
                    Log.d(TAG, "component does not have required fields. name: " + component.name +
                            ", type: " + component.key);
                }
            }
            mIsCreated = true;
        }

        return rootView;
    }
}
