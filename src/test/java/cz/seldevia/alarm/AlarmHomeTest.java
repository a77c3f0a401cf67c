/*
 * Drives AlarmHome under Robolectric. Each test seeds alarm values or review counters in the
 * default shared preferences through Fixtures, launches from the launcher intent, and clicks
 * buttons. It then reads the effects back from the same preferences, the alarm manager's next
 * alarm clock, the latest toast and the started activities. The tests cover the shown time and
 * state, the on/off switch, the write-settings wizard detour, the change screen's result, and the
 * review prompt timing.
 */
package cz.seldevia.alarm;

import static cz.seldevia.alarm.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import cz.seldevia.notifications.WizardActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AlarmHomeTest {

    /**
     * Runs create, start, resume and visible, then drains the main looper so work posted during
     * startup has run before any view is read.
     */
    private static AlarmHome launch() {
        AlarmHome home = Robolectric.buildActivity(AlarmHome.class, launcherIntent()).setup().get();
        idle();
        return home;
    }

    @Test
    public void launchShowsStoredAlarmTimeAndState() {
        storeAlarm(7, 30, true, false);
        AlarmHome home = launch();

        TextView time = home.findViewById(R.id.bc_time);
        assertEquals("7:30", time.getText().toString());
        assertEquals(BigClockWidget.COLOR_ACTIVE, time.getCurrentTextColor());
        assertEquals("Alarm is on", text(home, R.id.alarmState));
        Button toggle = home.findViewById(R.id.btn_alarm_switch);
        assertEquals("Turn off", toggle.getText().toString());
        // Index 0 of the relative compound drawables is the start-side icon; only its presence is
        // checked.
        assertNotNull(toggle.getCompoundDrawablesRelative()[0]);
        assertNotNull(((Button) home.findViewById(R.id.btn_change_alarm)).getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void switchSchedulesAtNextTimeWithToastThenCancels() {
        // An hour in the past, so the next occurrence of this hour and minute lies about 23 hours
        // ahead.
        Calendar at = inMinutes(-60);
        int hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE);
        storeAlarm(hour, minute, false, false);
        AlarmHome home = launch();
        // Kept so it can be compared with the icon after the switch flips.
        Drawable offIcon = ((Button) home.findViewById(R.id.btn_alarm_switch)).getCompoundDrawablesRelative()[0];

        home.findViewById(R.id.btn_alarm_switch).performClick();
        // The switch schedules through AlarmManager's alarm clock, which is read back here.
        long trigger = nextAlarmClock().getTriggerTime();
        assertNextOccurrence(hour, minute, trigger);
        assertTrue(prefs().getBoolean("alarmOn", false));
        // The stored alarmMillis must equal the scheduled trigger exactly.
        assertEquals(trigger, prefs().getLong("alarmMillis", 0));
        // The alarm clock's show intent opens AlarmHome.
        assertEquals(AlarmHome.class.getName(),
                shadowOf(nextAlarmClock().getShowIntent()).getSavedIntent().getComponent().getClassName());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(trigger);
        // For example, at 09:15 the stored alarm is 08:15, the trigger is 08:15 on the next day,
        // the days differ, and the expected text says "tomorrow".
        String day = when.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR) ? "today" : "tomorrow";
        // The expected time uses the 12-hour pattern with AM/PM, because this test stores no
        // 24-hour setting.
        String clock = android.text.format.DateFormat.format("h:mm aa", trigger).toString();
        assertEquals("Alarm set for " + day + " at " + clock, toastText());
        assertEquals("Alarm is on", text(home, R.id.alarmState));
        assertEquals(BigClockWidget.COLOR_ACTIVE, ((TextView) home.findViewById(R.id.bc_time)).getCurrentTextColor());
        // Comparing constant states shows whether the drawable resource changed; the switch icon
        // must differ once the alarm is on.
        assertNotSame(offIcon.getConstantState(),
                ((Button) home.findViewById(R.id.btn_alarm_switch)).getCompoundDrawablesRelative()[0].getConstantState());

        // A second click turns the alarm off. The alarm clock is removed, alarmOn becomes false,
        // and the time takes the inactive colour.
        home.findViewById(R.id.btn_alarm_switch).performClick();
        assertNull(nextAlarmClock());
        assertFalse(prefs().getBoolean("alarmOn", true));
        assertEquals("Alarm is off", text(home, R.id.alarmState));
        assertEquals(BigClockWidget.COLOR_INACTIVE, ((TextView) home.findViewById(R.id.bc_time)).getCurrentTextColor());
    }

    /**
     * With write settings denied, the switch routes through WizardActivity instead of scheduling.
     * Once the grant exists and the wizard reports RESULT_OK, home goes on to the change screen.
     */
    @Test
    public void withoutWriteSettingsGrantTheWizardRunsThenChangeScreenOpens() {
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        // MODE_ERRORED for this uid and package makes Settings.System.canWrite report false, which
        // is what WizardActivity checks.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        AlarmHome home = launch();

        // The click schedules nothing while the grant is missing.
        home.findViewById(R.id.btn_alarm_switch).performClick();
        assertNull(nextAlarmClock());
        IntentForResult toWizard = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WizardActivity.class.getName(), toWizard.intent.getComponent().getClassName());

        // The wizard is built from the exact intent home started. On its first create it asks for
        // the system settings screen.
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class, toWizard.intent).setup();
        IntentForResult toSettings = shadowOf(wizard.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, toSettings.intent.getAction());
        // The data URI names this app's package.
        assertEquals("package:cz.seldevia.alarm", toSettings.intent.getDataString());

        // Back from the system screen without the grant: cancelled.
        shadowOf(wizard.get()).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
        // Without the grant the wizard cancels, whatever result code the system screen returned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard.get()).getResultCode());

        // A fresh wizard is built, and the grant is allowed before the result arrives. The same
        // RESULT_CANCELED from the system screen now yields RESULT_OK, because only canWrite
        // decides.
        wizard = Robolectric.buildActivity(WizardActivity.class, toWizard.intent).setup();
        toSettings = shadowOf(wizard.get()).getNextStartedActivityForResult();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(wizard.get()).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard.get()).getResultCode());
        assertTrue(wizard.get().isFinishing());

        // Feeding RESULT_OK back to home makes it open AlarmSet for a result.
        shadowOf(home).receiveResult(toWizard.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AlarmSet.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void changedAlarmIsStoredScheduledAndShown() {
        // 7:28 is shown rounded up to 7:30. One hour-up click and one five-minute minute-up click
        // then give 8:35.
        storeAlarm(7, 28, false, false);
        AlarmHome home = launch();
        home.findViewById(R.id.btn_change_alarm).performClick();
        Intent toSet = shadowOf(home).getNextStartedActivityForResult().intent;
        AlarmSet set = Robolectric.buildActivity(AlarmSet.class, toSet).setup().get();

        // A stored non-repeating alarm shows Once; one click on the repeat button toggles it to
        // Repeat.
        assertEquals("Once", text(set, R.id.btn_alarm_repeat));
        set.findViewById(R.id.hourUpArrow).performClick();
        set.findViewById(R.id.minUpArrow).performClick();
        set.findViewById(R.id.btn_alarm_repeat).performClick();
        assertEquals("Repeat", text(set, R.id.btn_alarm_repeat));
        // Set finishes with RESULT_OK and a result intent that carries the chosen time.
        set.findViewById(R.id.btn_alarm_set).performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

        // Handing AlarmSet's result intent to home stores the new time and repeat flag, schedules
        // the alarm and shows a toast.
        shadowOf(home).receiveResult(toSet, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertEquals(8, prefs().getInt("alarmHour", 0));
        assertEquals(35, prefs().getInt("alarmMinute", 0));
        assertTrue(prefs().getBoolean("alarmRepeat", false));
        assertNextOccurrence(8, 35, nextAlarmClock().getTriggerTime());
        // Only the prefix is checked, so whatever the format adds after 8:35 does not matter.
        assertTrue(toastText().startsWith("Alarm set for every day at 8:35"));
        assertEquals("8:35", text(home, R.id.bc_time));
    }

    /**
     * Seeds the review counters: the dismissals so far, the last dismissal hoursAgo hours back at
     * 3600000 ms per hour, and the dismissal limit at which the review runs.
     */
    private static void dismissed(long count, long hoursAgo, long limit) {
        prefs().edit().putLong("alerts_dismissed", count)
                .putLong("alert_last_dismissed_at", System.currentTimeMillis() - hoursAgo * 3600000)
                .putLong("review_request_alert_dismiss_limit", limit).commit();
    }

    /**
     * Unlike launch, this advances the looper clock by 500 ms, so work posted with a delay of up
     * to that long also runs.
     */
    private static void launchAndWait() {
        Robolectric.buildActivity(AlarmHome.class, launcherIntent()).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void reviewRunsAfterEnoughDismissalsAndDoublesTheLimit() {
        // 5 dismissals reach the limit of 5 and the last one was 3 hours ago, so the review runs.
        // The limit doubles to 10, and the dismissal count at which the review was shown is
        // recorded.
        dismissed(5, 3, 5);
        launchAndWait();
        assertEquals(10, prefs().getLong("review_request_alert_dismiss_limit", 0));
        assertEquals(5, prefs().getLong("alerts_dismissed_review_shown", 0));
    }

    @Test
    public void reviewWaitsForDismissalsAndTwoHours() {
        // 4 of 5 dismissals is not enough, so the limit stays at 5.
        dismissed(4, 3, 5);
        launchAndWait();
        assertEquals(5, prefs().getLong("review_request_alert_dismiss_limit", 0));

        // Enough dismissals, but only 1 hour since the last one, where 3 hours passes in the other
        // cases. Nothing changes and no shown-count key is written.
        dismissed(5, 1, 5);
        launchAndWait();
        assertEquals(5, prefs().getLong("review_request_alert_dismiss_limit", 0));
        assertFalse(prefs().contains("alerts_dismissed_review_shown"));

        // Not from a non-launcher start either.
        dismissed(5, 3, 5);
        // Built without the launcher intent, the activity skips the review even though every other
        // condition is met.
        Robolectric.buildActivity(AlarmHome.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(5, prefs().getLong("review_request_alert_dismiss_limit", 0));
    }

    @Test
    public void reviewStopsAtLimit640() {
        // At limit 640 with 1300 dismissals the review runs once more. The limit doubles to 1280,
        // and the shown count is stored as Integer.MAX_VALUE instead of 1300.
        dismissed(1300, 3, 640);
        launchAndWait();
        assertEquals(Integer.MAX_VALUE, prefs().getLong("alerts_dismissed_review_shown", 0));
        assertEquals(1280, prefs().getLong("review_request_alert_dismiss_limit", 0));
    }
}
