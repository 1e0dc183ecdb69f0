/*
 * Shows an email component as a row with an envelope icon, the component name and, unless a
 * resource flag hides it, the address. Tapping the row records an action event and opens a mail
 * composer. The email arrives through the arguments and is read in onCreate before onCreateView
 * uses it.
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
import co.pritavio.androidcore.model.component.Email;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * This Fragment represents an Email component.
 */
public class EmailFragment extends BaseFragment {
    private static final String ARG_EMAIL = "EmailFragment.Email";

    private Email mEmail;

    public static EmailFragment newInstance(Email email) {
        EmailFragment fragment = new EmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEmail = (Email) getArguments().getSerializable(ARG_EMAIL);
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

        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_envelope.key()));
        imageView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

        nameView.setText(mEmail.name);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmail.recordActionEvent(mAnalytics, mPrefs);
                startEmailActivity(getActivity());
            }
        });

        // The hide_component_details boolean resource decides whether the address line is shown;
        // when hidden, the view is GONE, so it takes no space.
        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            dataView.setText(mEmail.fields.email);
        }
        return rootView;
    }

    private void startEmailActivity(Context context) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email, and
        // Uri.fromParts encodes the address as the scheme-specific part. The subject and body
        // travel as extras.
        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", mEmail.fields.email, null));
        emailSelectorIntent.putExtra(Intent.EXTRA_SUBJECT, mEmail.fields.subject);
        emailSelectorIntent.putExtra(Intent.EXTRA_TEXT, mEmail.fields.body);
        // The composer starts only when some activity can handle the intent; otherwise the tap
        // does nothing beyond the action event already recorded.
        if (emailSelectorIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailSelectorIntent);
        }
    }
}
