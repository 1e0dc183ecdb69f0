package co.pritavio.androidcore;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {
    // Contentful's Date Format
    public static final String CONTENTFUL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String TAG = DateHelper.class.getCanonicalName();
    // Durations in milliseconds
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * 1000;
    private static final int HOUR_MILLIS = 60 * 60 * 1000;
    private static final int DAY_MILLIS = 24 * 60 * 60 * 1000;

    public static String getTimeAgo(Context context, long timeMillis) {
        // Values below 10^12 are treated as seconds. For example, 1500000000 becomes 1500000000000
        // ms.
        if (timeMillis < 1000000000000L) {
            // if timestamp given in seconds, convert to milliseconds
            timeMillis *= 1000;
        }

        long now = System.currentTimeMillis();

        final long diff = now - timeMillis;

        // A future timestamp gives a negative diff and shows as just now.
        if (diff < MINUTE_MILLIS) {
            return context.getString(R.string.message_just_now);
        } else if (diff < 60 * MINUTE_MILLIS) {
            final long mins = diff / MINUTE_MILLIS;
            // The int count picks the plural form, and the long is the formatted number.
            return context.getResources().getQuantityString(R.plurals.message_minutes_ago, (int) mins, mins);
        } else if (diff < 24 * HOUR_MILLIS) {
            final long hours = diff / HOUR_MILLIS;
            return context.getResources().getQuantityString(R.plurals.message_hours_ago, (int) hours, hours);
        } else {
            // Integer division rounds down, so a diff of 50 hours shows as 2 days.
            final long days = diff / DAY_MILLIS;
            return context.getResources().getQuantityString(R.plurals.message_days_ago, (int) days, days);
        }
    }

    /**
     * Parses in the default locale and time zone, then adds the zone's UTC offset at that date.
     * Returns null if parsing fails.
     */
    public static Date getDateFromString(String dateStrUTC, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());


        Date dateUTC = null;
        try {
            dateUTC = dateFormat.parse(dateStrUTC);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        if (dateUTC != null) {
            long dateTmstp = dateUTC.getTime();
            // The offset in effect at the parsed date, not now, so a date across a daylight-saving
            // change keeps its UTC time.
            long utcOffset = TimeZone.getDefault().getOffset(dateTmstp);
            return new Date(dateTmstp + utcOffset);
        }

        return null;
    }
}
