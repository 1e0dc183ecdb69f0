/*
 * Shows one calendar event as a row with a calendar icon, the event name and a formatted date
 * line, and opens the system calendar's insert screen when tapped. newInstance stores the event in
 * the arguments and onCreate reads it back. onCreateView parses the start and end strings once and
 * hands the same Date objects to both the label and the click handler, so the text and the
 * inserted event use the same times.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.DateHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.CalendarEvent;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Displays a calendar event component.
 */
public class CalendarEventFragment extends BaseFragment {
    private static final String ARG_CALENDAR_EVENT = "CalendarEventFragment.CalendarEvent";
    /**
     * The three formats are created once, with the default locale, when the class loads and are
     * shared by every instance: medium date with short time for timed starts, the date alone for
     * all-day events, and the time alone for the end.
     */
    private static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat
            .MEDIUM, DateFormat.SHORT);
    private static final DateFormat DATE_ONLY_FORMAT = DateFormat.getDateInstance(DateFormat
            .MEDIUM);
    private static final DateFormat TIME_ONLY_FORMAT = DateFormat.getTimeInstance(DateFormat
            .SHORT);

    private CalendarEvent mCalendarEvent;

    public static CalendarEventFragment newInstance(CalendarEvent calendarEvent) {
        CalendarEventFragment fragment = new CalendarEventFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CALENDAR_EVENT, calendarEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCalendarEvent = (CalendarEvent) getArguments().getSerializable(ARG_CALENDAR_EVENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.component_generic, container, false);
        IconTextView imageView = rootView.findViewById(R.id.image);
        TextView nameView = rootView.findViewById(R.id.name);
        TextView dataView = rootView.findViewById(R.id.data);

        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_calendar_o.key()));
        imageView.setTextColor(ContextCompat.getColor(getActivity(), R.color.iconCalendar));

        nameView.setText(mCalendarEvent.name);

        // Both timestamps are parsed with the same pattern, which has a literal Z. end is checked
        // for null below, so an event without a usable end still renders and can still be
        // inserted.
        final Date start = DateHelper.getDateFromString(mCalendarEvent.fields.start_date,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        final Date end = DateHelper.getDateFromString(mCalendarEvent.fields.end_date,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        String dateText = "";
        // All-day events show only the start date followed by the localized all-day string. Timed
        // events show the start date and time, then a dash and only the clock time of the end, so
        // an end on a later day still shows just its time.
        if (mCalendarEvent.fields.all_day) {
            // All Day Events
            dateText = DATE_ONLY_FORMAT.format(start) + " " + getString(
                    R.string.calendar_event_all_day);
        } else {
            // Non All Day Events
            dateText += DATE_TIME_FORMAT.format(start);
            if (end != null) {
                dateText += " - " + TIME_ONLY_FORMAT.format(end);
            }
        }
        dataView.setText(dateText);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is recorded before the calendar screen is launched.
                mCalendarEvent.recordActionEvent(mAnalytics, mPrefs);
                startCalendarActivity(getActivity(), start, end);
            }
        });

        return rootView;
    }

    private void startCalendarActivity(Context context, Date start, Date end) {
        // Builds an ACTION_INSERT intent on the calendar events URI that pre-fills the title, the
        // all-day flag and the begin time in epoch milliseconds. The end time extra is added only
        // when an end date exists.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, mCalendarEvent.name)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, mCalendarEvent.fields.all_day)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
        }
        context.startActivity(intent);
    }
}
