/*
 * Displays one PointOfInterest component as a row with a map-marker icon, its name and, unless
 * hide_component_details is set, its address. The PointOfInterest travels from newInstance through
 * the arguments Bundle into mPointOfInterest in onCreate. A tap records the action event, then
 * startMapActivity builds a geo URI from the latitude, longitude and address and opens it with
 * ACTION_VIEW, but only when some installed app can handle it.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.PointOfInterest;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * Shows a PointOfInterest component with its address. Tapping opens the place in a maps app.
 */
public class PointOfInterestFragment extends BaseFragment {
    /**
     * Bundle key that newInstance and onCreate both use; the two must share this constant.
     */
    private static final String ARG_POINT_OF_INTEREST = "PointOfInterestFragment.PointOfInterest";

    /**
     * Read by onCreateView, the click listener and startMapActivity; it stays null when there are
     * no arguments.
     */
    private PointOfInterest mPointOfInterest;

    public static PointOfInterestFragment newInstance(PointOfInterest pointOfInterest) {
        PointOfInterestFragment fragment = new PointOfInterestFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_POINT_OF_INTEREST, pointOfInterest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPointOfInterest = (PointOfInterest) getArguments().getSerializable(
                    ARG_POINT_OF_INTEREST);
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

        // The icon and color are the same for every point of interest rather than taken from the
        // component.
        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_map_marker.key()));
        imageView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

        nameView.setText(mPointOfInterest.name);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPointOfInterest.recordActionEvent(mAnalytics, mPrefs);
                startMapActivity(getActivity());
            }
        });

        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            // The address shown here is the same text that is later sent as the map query.
            dataView.setText(mPointOfInterest.fields.address);
        }
        return rootView;
    }

    /**
     * A geo URI centred on the coordinates, with the address as the search query, e.g.
     * "geo:52.37,4.89?q=Main%20Street%201".
     */
    private void startMapActivity(Context context) {
        // Uri.encode percent-escapes the address so spaces, commas or '&' cannot end the q
        // parameter early; for example "Main Street 1, Amsterdam" becomes
        // "Main%20Street%201%2C%20Amsterdam", while the coordinates are appended as they convert
        // to strings.
        Uri geoUri = Uri.parse("geo:" + mPointOfInterest.fields.latitude + ","
                + mPointOfInterest.fields.longitude + "?q="
                + Uri.encode(mPointOfInterest.fields.address));
        // ACTION_VIEW lets any app that handles geo URIs open the place, not one fixed maps app.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        // Without a maps app the click does nothing instead of throwing.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
    }
}
