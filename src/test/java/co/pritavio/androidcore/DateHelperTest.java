/*
 * Checks DateHelper's relative-time wording against the app's own string and plural resources, and
 * its parsing of UTC timestamp strings under several default time zones; expected texts come from
 * the resources through plural(), so the test follows their wording rather than fixed English.
 */
package co.pritavio.androidcore;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** "Time ago" in the inbox and the UTC dates of calendar events. */
@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {

    /**
     * One minute in milliseconds, typed long so every offset below is computed in long.
     */
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void timeAgoPicksTheLargestWholeUnit() {
        Context context = RuntimeEnvironment.getApplication();
        // Read once; each case is offset from it, and the unit is the largest whole one: 5 min 30
        // s gives 5 minutes, 61 min gives 1 hour, 23 h 59 min gives 23 hours, 50 h gives 2 days.
        long now = System.currentTimeMillis();
        String justNow = context.getString(R.string.message_just_now);
        assertEquals(justNow, DateHelper.getTimeAgo(context, now - 30 * 1000L));
        // A time an hour ahead also reads as just now, like anything under a minute old.
        assertEquals(justNow, DateHelper.getTimeAgo(context, now + 60 * MINUTE));
        assertEquals(plural(R.plurals.message_minutes_ago, 5), DateHelper.getTimeAgo(context, now - 5 * MINUTE - 30 * 1000L));
        assertEquals(plural(R.plurals.message_hours_ago, 1), DateHelper.getTimeAgo(context, now - 61 * MINUTE));
        assertEquals(plural(R.plurals.message_hours_ago, 23), DateHelper.getTimeAgo(context, now - 23 * 60 * MINUTE - 59 * MINUTE));
        assertEquals(plural(R.plurals.message_days_ago, 2), DateHelper.getTimeAgo(context, now - 50 * 60 * MINUTE));
        // a time in seconds, as push messages carry it
        assertEquals(plural(R.plurals.message_days_ago, 3), DateHelper.getTimeAgo(context, (now - 3 * 24 * 60 * MINUTE) / 1000));
    }

    @Test
    public void utcStringsGiveTheSameInstantInAnyZoneAndSeason() {
        // The default zone is saved and restored in finally, so later tests keep their own.
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone with daylight saving, tried in summer and winter, then a half-hour offset
            // zone; the parsed instant must equal the UTC one each time, so the trailing Z is read
            // as UTC, not local time.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals(Instant.parse("2030-07-01T09:00:00Z").toEpochMilli(),
                    DateHelper.getDateFromString("2030-07-01T09:00:00.000Z", DateHelper.CONTENTFUL_DATE_FORMAT).getTime());
            assertEquals(Instant.parse("2030-01-15T23:30:00Z").toEpochMilli(),
                    DateHelper.getDateFromString("2030-01-15T23:30:00.000Z", DateHelper.CONTENTFUL_DATE_FORMAT).getTime());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals(Instant.parse("2030-05-01T10:30:00Z").toEpochMilli(),
                    DateHelper.getDateFromString("2030-05-01T10:30:00.000Z", DateHelper.CONTENTFUL_DATE_FORMAT).getTime());
            // Text not in the format yields null instead of an exception.
            assertNull(DateHelper.getDateFromString("May 1st", DateHelper.CONTENTFUL_DATE_FORMAT));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Passes count twice: once to pick the plural form and once as the format argument.
     */
    private static String plural(int id, int count) {
        return RuntimeEnvironment.getApplication().getResources().getQuantityString(id, count, count);
    }
}
