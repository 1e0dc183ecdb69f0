package co.pritavio.androidapp;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * The app's Application: registers Iconify's FontAwesome module, which every IconTextView and
 * IconDrawable needs, and initializes Firebase, which LoginActivity's FirebaseInstanceId needs.
 */
public class PortalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Iconify.with(new FontAwesomeModule());
        FirebaseApp.initializeApp(this);
    }
}
