package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.PreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Component base model class.
 *
 * Used for deserializing component objects.
 *
 * All components displayed in the app must extend this class, either to use the existing component model, or create
 * their own model.
 *
 * Children implementing this base class will be registered in the ComponentSet class, either directly or through
 * ComponentSet.registerComponents.
 */
public abstract class Component implements Serializable {

    /**
     * key picks the concrete model class when ComponentAdapter reads JSON.
     */
    public String key, id, name, display;
    public List<String> groups = new ArrayList<>();

    @Override
    public String toString() {
        return "key: " + key + ", id: " + id + ", name: " + name;
    }

    /**
     * Either a non-empty key or a non-empty name is enough. id, display and groups are not
     * checked.
     */
    public boolean hasRequiredData() {
        return !TextUtils.isEmpty(key) || !TextUtils.isEmpty(name);
    }

    /**
     * Record an analytics event representing any action a user has taken on this component.
     * @param analyticsHelper An instance of AnalyticsHelper used to send the event.
     * @param preferenceHelper An instance of PreferenceHelper. Used for getting the current page, so the component
     *                         event is associated with the page that it is on.
     */
    public void recordActionEvent(AnalyticsHelper analyticsHelper, PreferenceHelper preferenceHelper) {
        // The page is read when the event is sent, so the event is tied to whatever page is
        // current at that moment.
        analyticsHelper.sendComponentActionedEvent(preferenceHelper.getCurrentPage(), this);
    }

    /**
     * Fragment used to display the component on the app screen.
     * @return The fragment containing the view for displaying the content.
     */
    public abstract Fragment getFragment();

}
