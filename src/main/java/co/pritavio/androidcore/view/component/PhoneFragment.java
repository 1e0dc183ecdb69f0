/*
 * Displays one Phone component as a row with a phone icon, its name and, unless
 * hide_component_details is set, the number. The Phone is handed over through newInstance and the
 * arguments Bundle, read in onCreate, and used by both onCreateView and the click handler. A tap
 * records the action event, and startDialActivity then builds an ACTION_DIAL intent, starting it
 * only if some app can handle it.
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
import co.pritavio.androidcore.model.component.Phone;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * Shows a Phone component. Tapping opens the dialer with its number.
 */
public class PhoneFragment extends BaseFragment {
    private static final String ARG_PHONE = "PhoneFragment.Phone";

    /**
     * Null if the fragment was created without arguments; onCreateView and startDialActivity both
     * read it without a check.
     */
    private Phone mPhone;

    public static PhoneFragment newInstance(Phone phone) {
        PhoneFragment fragment = new PhoneFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPhone = (Phone) getArguments().getSerializable(ARG_PHONE);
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

        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_phone.key()));
        // The icon is fixed and uses the app's primary color; none of the Phone's fields affect
        // the styling.
        imageView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

        nameView.setText(mPhone.name);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPhone.recordActionEvent(mAnalytics, mPrefs);
                // The action event is recorded first, so it counts even when no dialer is
                // installed and nothing opens.
                startDialActivity(getActivity());
            }
        });

        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            dataView.setText(mPhone.fields.phone);
        }
        return rootView;
    }

    /**
     * ACTION_DIAL only fills in the number; the user places the call.
     */
    private void startDialActivity(Context context) {
        // Uri.fromParts treats the number as the scheme-specific part and encodes it, so
        // characters such as spaces or '#' stay part of the number and do not break the URI;
        // because ACTION_DIAL does not place the call, no call permission is needed.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                Uri.fromParts("tel", mPhone.fields.phone, null));
        // Without a dialer the click does nothing instead of throwing.
        if (dialIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(dialIntent);
        }
    }
}
