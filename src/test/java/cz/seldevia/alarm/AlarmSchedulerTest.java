/*
 * Tests two static helpers of AlarmScheduler directly. computeTriggerMillis finds the next
 * occurrence of an hour and minute. formatToastText words the toast as today, tomorrow or every
 * day, taking the repeat flag from shared preferences.
 */
package cz.seldevia.alarm;

import static cz.seldevia.alarm.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    @Test
    public void triggerIsLaterTodayOrTomorrowWhenPast() {
        // 2 minutes ahead must fire today, within the hour. 2 minutes back must roll over to
        // tomorrow, about 23 h 58 min away, so more than an hour.
        for (int minutes : new int[] {2, -2}) {
            Calendar at = inMinutes(minutes);
            int hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE);
            long trigger = AlarmScheduler.computeTriggerMillis(hour, minute);
            assertNextOccurrence(hour, minute, trigger);
            assertEquals(minutes > 0, trigger - System.currentTimeMillis() < 60 * 60000);
        }
    }

    @Test
    public void toastSaysTodayTomorrowOrEveryDay() {
        // Stores the 24-hour setting so the expected time can use the k:mm pattern.
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
        long now = System.currentTimeMillis();
        String time = android.text.format.DateFormat.format("k:mm", now).toString();
        assertEquals("Alarm set for today at " + time, AlarmScheduler.formatToastText(app(), now));
        // A time a full day later is worded as tomorrow.
        assertTrue(AlarmScheduler.formatToastText(app(), now + 24 * 3600000L).startsWith("Alarm set for tomorrow at "));
        prefs().edit().putBoolean("alarmRepeat", true).commit();
        assertEquals("Alarm set for every day at " + time, AlarmScheduler.formatToastText(app(), now));
    }
}
