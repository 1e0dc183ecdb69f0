package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.CalendarEventFragment;

import java.io.Serializable;

/**
 * Calendar event component. Tapping it offers to add the event to the device calendar.
 */
public class CalendarEvent extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return CalendarEventFragment.newInstance(this);
    }

    /**
     * Dates are ISO strings such as "2024-05-01T09:00:00.000Z"; end_date may be missing.
     */
    public static class Fields implements Serializable {
        public String start_date, end_date;
        public boolean all_day;
    }
}
