/*
 * Shows the app settings screen from an XML preference resource, trims it for guest mode, and
 * handles clicks on its entries. The host activity must implement OnPageSelectedListener, because
 * onAttach casts it and later reports the page title and the about page to it. onCreate fetches
 * the preference helper before calling super, because super.onCreate calls onCreatePreferences,
 * which reads it. Choosing a notification sound uses the system ringtone picker: a click starts it
 * for a result, and onActivityResult stores the picked URI and refreshes the summary. The other
 * entries open links, dialogs, the about page, or log the user out.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = SettingsFragment.class.getCanonicalName();

    /**
     * Tags the picker request so onActivityResult can tell its result from others.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;

    /**
     * The host activity itself; a host that does not implement the interface throws
     * ClassCastException in onAttach.
     */
    private OnPageSelectedListener mPageListener;

    private PreferenceHelper mPrefs;

    /**
     * Only assigned outside guest mode. In guest mode it stays null, so the equality test in
     * onPreferenceTreeClick never matches and clicks fall through to the key checks.
     */
    private Preference mRingtonePreference;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context p_context) {
        super.onAttach(p_context);
        mPageListener = (OnPageSelectedListener) p_context;
    }

    @Override
    public void onCreate(Bundle p_savedState) {
        mPrefs = PreferenceHelper.getInstance(getActivity());
        // Must come after mPrefs is set, since it triggers onCreatePreferences.
        super.onCreate(p_savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host the settings page is showing, passing null as the first argument, and
        // also sets the action bar title directly.
        mPageListener.onPageResumed(null, getString(R.string.menu_settings));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_settings));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs);

        // Guest mode drops the communication and user categories, and with them the ringtone and
        // username entries. The summary setters are therefore skipped, since they would read
        // preferences that are no longer on screen.
        if (mPrefs.isGuestMode()) {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.settings_communication_category)));
            getPreferenceScreen().removePreference(findPreference(getString(R.string.settings_user_category)));
        } else {
            mRingtonePreference = findPreference(getString(R.string.settings_ringtone_key));
            setRingtoneSummary();
            setUsernameSummary();
        }

        setVersionSummary();

        // TextUtils.isEmpty treats both null and an empty about text as missing, which hides the
        // about entry.
        if (TextUtils.isEmpty(mPrefs.getApplication().about)) {
            findPreference(getString(R.string.settings_about_key)).setVisible(false);
        } else {
            findPreference(getString(R.string.settings_about_key)).setVisible(true);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference p_preference) {
        // The ringtone entry is matched by object, and every other entry by its key string.
        if (p_preference.equals(mRingtonePreference)) {
            final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // The picker offers a "default" entry mapped to the system notification sound and a
            // "silent" entry.
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            // Pre-selects the current choice. A null stored URI selects the system default, an
            // empty URI string selects silent (null), and anything else is parsed back into a Uri.
            final Uri existingUri = mPrefs.getRingtoneUri();
            final String existingValue = existingUri != null ? existingUri.toString() : null;
            if (existingValue != null) {
                if (existingValue.length() == 0) {
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
                }
            } else {
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            startActivityForResult(ringtoneIntent, REQUEST_CODE_RINGTONE);
        } else if (p_preference.getKey().equals(getString(R.string.settings_about_key))) {
            mPageListener.onPageSelected(mPrefs.getAboutPage());
        } else if (p_preference.getKey().equals(getString(R.string.settings_privacy_key))) {
            LinkHelper.openLink(getActivity(), mPrefs.getPrivacyUri());
        } else if (p_preference.getKey().equals(getString(R.string.settings_terms_key))) {
            LinkHelper.openLink(getActivity(), mPrefs.getTermsUri());
        } else if (p_preference.getKey().equals(getString(R.string.settings_acknowledgements_key))) {
            showLicensesDialog();
        } else if (p_preference.getKey().equals(getString(R.string.settings_change_password_key))) {
            showChangePasswordDialog();
        } else if (p_preference.getKey().equals(getString(R.string.settings_logout_key))) {
            Utils.logout(getActivity());
        } else {
            return super.onPreferenceTreeClick(p_preference);
        }

        // Returning true marks the click as handled, so the superclass does not process it as
        // well.
        return true;
    }

    private void showChangePasswordDialog() {
        final ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.show(getFragmentManager(), "change_password");
    }

    @Override
    public void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {
        // The system picker reports a silent choice as a null picked URI, which is stored as-is
        // and shown by setRingtoneSummary as the silent description.
        if (p_requestCode == REQUEST_CODE_RINGTONE && p_data != null) {
            final Uri ringtone = p_data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            mPrefs.setRingtoneUri(ringtone);
            setRingtoneSummary();
        } else {
            super.onActivityResult(p_requestCode, p_resultCode, p_data);
        }
    }

    private void setRingtoneSummary() {
        final Uri ringtone = mPrefs.getRingtoneUri();

        // A null or empty URI shows the silent text; otherwise the summary asks RingtoneManager
        // for the sound's display title.
        if (ringtone == null || TextUtils.isEmpty(ringtone.toString())) {
            mRingtonePreference.setSummary(R.string.settings_ringtone_silent_desc);
        } else {
            mRingtonePreference.setSummary(RingtoneManager.getRingtone(getActivity(), ringtone).getTitle(getActivity()));
        }
    }

    private void setVersionSummary() {
        final Preference versionPreference = findPreference(getString(R.string.settings_version_key));
        try {
            // Looks up this app's own package with flags 0 to read its versionName. If the lookup
            // fails, the error is only logged and the summary keeps its XML default.
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionPreference.setSummary(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException p_ex) {
            Log.e(TAG, p_ex.getMessage());
        }
    }

    private void setUsernameSummary() {
        final Preference usernamePreference = findPreference(getString(R.string.settings_username_key));
        usernamePreference.setSummary(mPrefs.getUser().username);
    }

    /**
     * Builds the open-source notices list, sharing one Apache 2.0 and one MIT license object
     * across entries. setIncludeOwnLicense(true) adds the dialog library's own notice to the list
     * shown.
     */
    public void showLicensesDialog() {
        ApacheSoftwareLicense20 apacheLicense = new ApacheSoftwareLicense20();
        MITLicense mitLicense = new MITLicense();
        Notices notices = new Notices();

        notices.addNotice(new Notice("Android Support Libraries", "https://source.android.com/", "Copyright (C) 2014 The Android Open Source Project", apacheLicense));
        notices.addNotice(new Notice("Picasso", "http://square.github.io/", "Copyright 2013 Square, Inc.", apacheLicense));
        notices.addNotice(new Notice("Retrofit", "http://square.github.io/", "Copyright 2013 Square, Inc.", apacheLicense));
        notices.addNotice(new Notice("gson", "https://developers.google.com/", "Copyright 2008 Google Inc.", apacheLicense));
        notices.addNotice(new Notice("android-iconify", "http://alexsample.example/", "Copyright 2015 Alex Sample", apacheLicense));
        notices.addNotice(new Notice("FloatingActionButton", "", "Copyright 2015 Blake Sample", apacheLicense));
        notices.addNotice(new Notice("TextDrawable", "", "Copyright (c) 2014 Casey Sample", mitLicense));
        notices.addNotice(new Notice("RoundedImageView", "", "Copyright (c) 2017, Dana Sample", apacheLicense));
        notices.addNotice(new Notice("CarouselView", "", "Copyright 2016 Evan Sample.", apacheLicense));
        notices.addNotice(new Notice("MarkdownView", "http://finleysample.example/", "Copyright 2011 Finley Sample", apacheLicense));
        notices.addNotice(new Notice("Seismic", "http://square.github.io/", "Copyright 2012 Square, Inc.", apacheLicense));
        notices.addNotice(new Notice("MaterialDrawer", "http://graysample.example", "Copyright 2016 Gray Sample", apacheLicense));
        notices.addNotice(new Notice("commons-codec", "http://www.apache.org", "Copyright 2016 The Apache Software Foundation", apacheLicense));
        notices.addNotice(new Notice("PinView", "https://harpersample.example/", "Copyright 2017 Harper Sample", apacheLicense));

        new LicensesDialog.Builder(getActivity())
                .setTitle(R.string.open_source_libraries_title)
                .setNotices(notices)
                .setIncludeOwnLicense(true)
                .build()
                .show();
    }
}
