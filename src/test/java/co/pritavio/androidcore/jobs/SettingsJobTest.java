/*
 * Drives SettingsFragment inside HomeActivity as a user does. openSettings taps the drawer entry
 * and waits until the fragment is resumed in the fragment container; pref looks up an entry by its
 * string key; clicks go through performClick. The first test checks the summaries, that the
 * toggles are stored in PreferenceHelper and survive a reopen, and where each entry leads. The
 * second checks that the About entry follows the stored application and that the ringtone picker's
 * result is stored. SessionTimeoutJobTest reuses startedForResult.
 */
package co.pritavio.androidcore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.SettingsFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static co.pritavio.androidcore.R.id.fragment_container;
import static co.pritavio.androidcore.jobs.PushMessageJobTest.prefs;
import static co.pritavio.androidcore.R.string.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings screen. */
public class SettingsJobTest extends AppTestCase {

    @Test
    public void showsTheSettingsKeepsTheTogglesAndOpensEachEntry() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        SettingsFragment settings = openSettings(home);
        assertEquals("Settings", String.valueOf(home.getSupportActionBar().getTitle()));
        // The username entry's summary is the logged-in user's name.
        assertEquals("alice.walker", pref(settings, settings_username_key).getSummary().toString());
        // The version entry shows the app's version name.
        assertEquals("1.11.16", pref(settings, settings_version_key).getSummary().toString());

        // Push and vibrate start on; turned off, they stay off for the app and the screen.
        assertTrue(checked(settings, settings_push_key));
        // Each click flips a switch, and the new value must reach PreferenceHelper at once.
        pref(settings, settings_push_key).performClick();
        pref(settings, settings_vibrate_key).performClick();
        assertFalse(prefs().isPushEnabled());
        assertFalse(prefs().isVibrateEnabled());
        // Back leaves Settings, so the reopened fragment is a new one that must read the stored
        // values.
        home.onBackPressed();
        SettingsFragment again = openSettings(home);
        assertFalse(checked(again, settings_push_key) || checked(again, settings_vibrate_key));

        pref(again, settings_privacy_key).performClick();
        // Privacy and terms each start an activity whose data is the configured page address.
        assertEquals("https://www.example.test/privacy", Shadows.shadowOf(home).getNextStartedActivity().getDataString());
        pref(again, settings_terms_key).performClick();
        assertEquals("https://www.example.test/terms", Shadows.shadowOf(home).getNextStartedActivity().getDataString());
        pref(again, settings_acknowledgements_key).performClick();
        // Acknowledgements opens a dialog instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pref(again, settings_about_key).performClick();
        waitFor("the About page", () -> "About us".equals(String.valueOf(home.getSupportActionBar().getTitle())));
    }

    @Test
    public void ringtoneChoiceAndAboutEntryFollowTheStoredState() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        Application application = prefs().getApplication();
        // The application is stored without an About page before Settings opens, so the screen is
        // built from it.
        application.about = null;
        prefs().setApplication(application);
        SettingsFragment settings = openSettings(home);
        assertFalse(pref(settings, settings_about_key).isVisible());

        // The picker opens on the default sound; choosing silent is stored and shown.
        pref(settings, settings_ringtone_key).performClick();
        ShadowActivity.IntentForResult picker = startedForResult(home);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // With no sound stored, the picker is offered the default notification sound as its
        // current choice.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI,
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // The cast selects the Parcelable overload of putExtra, since a bare null would be
        // ambiguous. A null picked URI stands for silent.
        Shadows.shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (android.net.Uri) null));
        // Silent is stored as an empty Uri, not as null.
        assertEquals("", prefs().getRingtoneUri().toString());
        assertEquals(string(settings_ringtone_silent_desc), pref(settings, settings_ringtone_key).getSummary().toString());

        // Silent is offered as the existing choice next time; a dismissed picker changes nothing.
        pref(settings, settings_ringtone_key).performClick();
        picker = startedForResult(home);
        // When silent is stored, no existing URI is passed to the picker.
        assertNull(picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Shadows.shadowOf(home).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker leaves the stored silent choice unchanged.
        assertEquals("", prefs().getRingtoneUri().toString());
    }

    /** Opens Settings from the drawer, as the user does. */
    static SettingsFragment openSettings(HomeActivity home) {
        // Robolectric has no sounds; the default notification sound is made playable, as on a phone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        clickDrawerItem(home, "Settings");
        waitFor("the settings screen", () -> settings(home) != null && settings(home).isResumed());
        // The fragment is looked up again rather than kept, since the container may swap it.
        return settings(home);
    }

    private static SettingsFragment settings(HomeActivity home) {
        Object shown = home.getSupportFragmentManager().findFragmentById(fragment_container);
        // instanceof is false for null too, so this returns null when the container is empty or
        // holds another screen.
        return shown instanceof SettingsFragment ? (SettingsFragment) shown : null;
    }

    /** The next activity started for a result (plain starts are listed too), or null. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        do {
            next = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode < 0);
        return next;
    }

    static Preference pref(SettingsFragment settings, int key) {
        // Returns null for a key not present on the screen.
        return settings.findPreference(string(key));
    }

    private static boolean checked(SettingsFragment settings, int key) {
        // Throws ClassCastException if the key's entry is not a switch.
        return ((SwitchPreferenceCompat) pref(settings, key)).isChecked();
    }
}
