/*
 * Checks how the app reacts to two system intents, the boot broadcast and alarm-setting requests
 * from other apps, by driving each through Robolectric and reading the result back from the next
 * scheduled alarm clock, the stored preferences and the handler activity's state. The boot helper
 * stores an alarm and a saved trigger time, then broadcasts; the set-alarm helper creates the
 * handler activity so that its onCreate does the work.
 */
package cz.seldevia.alarm;

import static cz.seldevia.alarm.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.AlarmClock;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Boot completed and SET_ALARM from other apps. */
@RunWith(RobolectricTestRunner.class)
public class SystemIntentsTest {

    private static void boot(long alarmMillis, boolean repeat) {
        Calendar at = inMinutes(-1);
        storeAlarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), true, repeat);
        // The boot tests expect this saved trigger time, not the stored hour and minute, to decide
        // what is rescheduled.
        prefs().edit().putLong("alarmMillis", alarmMillis).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the queued broadcast handling run before the caller asserts on its outcome.
        idle();
    }

    @Test
    public void bootReschedulesFutureAlarm() {
        // Three hours is 3 * 3,600,000 = 10,800,000 ms, well inside int range.
        long future = System.currentTimeMillis() + 3 * 3600000;
        boot(future, false);
        assertEquals(future, nextAlarmClock().getTriggerTime());
    }

    @Test
    public void bootMovesPastRepeatingAlarmAndSwitchesOffPastOneShot() {
        long past = System.currentTimeMillis() - 3600000;
        boot(past, true);
        // A past repeating alarm must move to the next occurrence of its stored hour and minute;
        // the -1 defaults make a missing key fail.
        assertNextOccurrence(prefs().getInt("alarmHour", -1), prefs().getInt("alarmMinute", -1),
                nextAlarmClock().getTriggerTime());

        // Clears the first schedule so the one-shot case cannot see it in nextAlarmClock.
        AlarmScheduler.cancelAlarm(app());
        boot(past, false);
        assertNull(nextAlarmClock());
        // The default of true makes this fail unless the key was actually written as false.
        assertFalse(prefs().getBoolean("alarmOn", true));
    }

    private static Activity setAlarm(Intent intent) {
        return Robolectric.buildActivity(HandleSetAlarm.class, intent).create().get();
    }

    @Test
    public void setAlarmSchedulesTheGivenTimeOrOpensAlarmSet() {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 6).putExtra(AlarmClock.EXTRA_MINUTES, 45);
        // Confirms the manifest routes SET_ALARM to this handler, not just that the handler works
        // when started directly.
        assertEquals(HandleSetAlarm.class.getName(),
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity handler = setAlarm(intent);
        assertNextOccurrence(6, 45, nextAlarmClock().getTriggerTime());
        assertEquals(6, prefs().getInt("alarmHour", 0));
        assertTrue(handler.isFinishing());

        // Without hour and minute extras there is no time to schedule, so the handler opens the
        // alarm screen instead.
        handler = setAlarm(new Intent(AlarmClock.ACTION_SET_ALARM));
        assertEquals(AlarmSet.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void setAlarmIgnoresOtherActions() {
        // An unrelated action with a valid hour must still only finish, scheduling nothing and
        // starting nothing.
        Activity handler = setAlarm(new Intent(Intent.ACTION_VIEW).putExtra(AlarmClock.EXTRA_HOUR, 6));
        assertTrue(handler.isFinishing());
        assertNull(nextAlarmClock());
        assertNull(shadowOf(handler).getNextStartedActivity());
    }
}
