/*
 * Displays one Link component as a row with an icon, its name and, unless the
 * hide_component_details resource is true, its URL. newInstance puts the Link in the arguments
 * Bundle, onCreate reads it back into mLink, and onCreateView builds the row from mLink, so the
 * fragment must be created through newInstance before its view is made. A tap records the
 * component's action event and then passes the URL to handleLink, which comes from BaseFragment.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * Shows a Link component with its glyph and name. Tapping opens the URL through handleLink, so
 * SSO links go through SSO login.
 */
public class LinkFragment extends BaseFragment {
    /**
     * Bundle key for the Link; the class-name prefix keeps it apart from the keys of the other
     * component fragments.
     */
    private static final String ARG_LINK = "LinkFragment.Link";

    /**
     * Stays null when the fragment has no arguments; onCreateView dereferences it without a check.
     */
    private Link mLink;

    public static LinkFragment newInstance(Link link) {
        LinkFragment fragment = new LinkFragment();
        Bundle args = new Bundle();
        // Stored as Serializable in the arguments, which the framework keeps when it recreates the
        // fragment, so the Link survives rotation without saved-state code.
        args.putSerializable(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLink = (Link) getArguments().getSerializable(ARG_LINK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.component_generic, container, false);

        IconTextView imageView = rootView.findViewById(R.id.image);
        TextView nameView = rootView.findViewById(R.id.name);
        TextView dataView = rootView.findViewById(R.id.data);

        // The glyph is a Font Awesome name such as "fa-globe"; without one a link icon is shown.
        String glyph = TextUtils.isEmpty(mLink.fields.glyph)
                ? FontAwesomeIcons.fa_link.key() : mLink.fields.glyph;
        imageView.setText(Utils.getBracketedIconifyString(glyph));
        // Unlike the phone, video and map rows, this icon takes the link's own color field.
        imageView.setTextColor(ColorHelper.getColor(getActivity(), mLink.fields.color));

        nameView.setText(mLink.name);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is recorded before handleLink runs, so it is already counted whatever
                // happens while the URL opens.
                mLink.recordActionEvent(mAnalytics, mPrefs);
                handleLink(mLink.fields.url);
            }
        });

        // The flag is a resource, so the URL line can be turned off per build or configuration
        // without code changes.
        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            dataView.setText(mLink.fields.url);
        }
        return rootView;
    }
}
