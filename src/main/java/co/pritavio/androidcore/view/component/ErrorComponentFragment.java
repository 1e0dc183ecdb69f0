package co.pritavio.androidcore.view.component;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.ErrorComponent;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

public class ErrorComponentFragment extends BaseFragment {

    /**
     * Bundle key shared by newInstance and onCreate; both must use this same constant or the
     * component is never found.
     */
    private static final String ARG_COMPONENT = "ErrorComponentFragment.ErrorComponent";

    private ErrorComponent mComponent;

    public static ErrorComponentFragment newInstance(ErrorComponent component) {
        ErrorComponentFragment fragment = new ErrorComponentFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COMPONENT, component);
        fragment.setArguments(args);
        return fragment;
    }

    public ErrorComponentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The framework keeps arguments when it recreates a fragment, so the component is
            // recovered here after a restore as well as on first creation.
            mComponent = (ErrorComponent) getArguments().getSerializable(ARG_COMPONENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_generic, container, false);

        IconTextView imageView = view.findViewById(R.id.image);
        TextView nameView = view.findViewById(R.id.name);
        TextView dataView = view.findViewById(R.id.data);

        // The glyph is rendered as text, not as a drawable: the FontAwesome key is turned by
        // Utils.getBracketedIconifyString into a string that IconTextView draws as an icon.
        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_warning.key()));
        imageView.setTextColor(Color.RED);

        nameView.setText(mComponent.name);

        // The component's own data is never shown; the data slot always holds the generic error
        // string.
        dataView.setText(R.string.error_generic);
        dataView.setTextColor(Color.RED);

        return view;
    }

}
