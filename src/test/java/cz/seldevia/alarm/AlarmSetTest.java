/*
 * Exercises AlarmSet's hour and minute arrows under the 24-hour and the 12-hour system setting.
 * The shown time is read back from the hours and minutes views, and the chosen time from the
 * result intent.
 */
package cz.seldevia.alarm;

import static cz.seldevia.alarm.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {

    /**
     * Stores the 12/24 setting and the alarm before AlarmSet is built, so the screen opens on
     * them.
     */
    private static AlarmSet open(String hourFormat, int hour, int minute) {
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, hourFormat);
        storeAlarm(hour, minute, false, false);
        return Robolectric.buildActivity(AlarmSet.class).setup().get();
    }

    private static String shown(AlarmSet set) {
        // Joins the two views with a colon, so any AM/PM marker in the hours view appears before
        // it.
        return ((TextView) set.findViewById(R.id.hours)).getText() + ":"
                + ((TextView) set.findViewById(R.id.minutes)).getText();
    }

    private static void click(AlarmSet set, int... ids) {
        for (int id : ids) {
            set.findViewById(id).performClick();
        }
    }

    @Test
    public void minuteRoundsUpToFiveAndTimeWrapsIn24HourDisplay() {
        // 23:58 rounds up to the next multiple of five, 24:00, which wraps to 00:00.
        AlarmSet set = open("24", 23, 58);
        assertEquals("00:00", shown(set));
        // Minute arrows move in steps of five and wrap the hour as well: 00:00 down becomes 23:55.
        click(set, R.id.minDownArrow);
        assertEquals("23:55", shown(set));
        click(set, R.id.hourUpArrow);
        assertEquals("00:55", shown(set));
        click(set, R.id.minUpArrow);
        assertEquals("01:00", shown(set));
        // Two hour-down clicks from 01:00 pass 00:00 and wrap to 23:00.
        click(set, R.id.hourDownArrow, R.id.hourDownArrow);
        assertEquals("23:00", shown(set));

        click(set, R.id.btn_alarm_set);
        // The result carries 24-hour values: hour 23 and minute 0.
        assertEquals(23, shadowOf(set).getResultIntent().getIntExtra("alarmHour", -1));
        assertEquals(0, shadowOf(set).getResultIntent().getIntExtra("alarmMinute", -1));
    }

    @Test
    public void twelveHourDisplayShowsAmPm() {
        AlarmSet set = open("12", 0, 1);
        // 0:01 rounds up to 0:05, and hour 0 shows as 12AM; one step down wraps to 11PM.
        assertEquals("12AM:05", shown(set));
        click(set, R.id.hourDownArrow);
        assertEquals("11PM:05", shown(set));
    }
}
