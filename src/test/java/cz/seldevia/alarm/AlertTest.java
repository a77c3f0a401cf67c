/*
 * Covers the alarm going off and being ended. The alarm broadcast starts KlaxonService, which
 * shows a foreground notification and plays looping sound with vibration, and the AlarmAlert
 * screen or the notification actions dismiss or snooze it. Sound needs installAlarmSounds first,
 * and recordPlayers to see the MediaPlayers the service creates. The alert reaches the service
 * only after Robolectric is told which binder to return for KlaxonService. After each test
 * AlarmPlayer.stop ends any sound and vibration.
 */
package cz.seldevia.alarm;

import static cz.seldevia.alarm.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * Players created since the last sounding() call, in creation order; index 0 is the one the
     * klaxon started first.
     */
    private List<MediaPlayer> players;

    @After
    public void silence() {
        AlarmPlayer.stop(app());
    }

    private static void alarmGoesOff() {
        // Sent as an implicit broadcast; idle lets the receiving code run before the test inspects
        // started services.
        app().sendBroadcast(new Intent("cz.seldevia.alarm.ALARM_ALERT"));
        idle();
    }

    /** A sounding alarm: the klaxon service started with the intent the alarm broadcast sends. */
    private ServiceController<KlaxonService> sounding(Intent started) {
        installAlarmSounds();
        players = recordPlayers();
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(KlaxonService.class, started).create().startCommand(0, 1);
    }

    private ServiceController<KlaxonService> sounding() {
        return sounding(new Intent(app(), KlaxonService.class));
    }

    /** The alert screen, bound to the sounding service. */
    private static AlarmAlert alertBoundTo(KlaxonService service) {
        // Without this mapping, the alert's bindService would not connect to this service
        // instance, and the alert would act on its own as in the unbound cases.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), KlaxonService.class), service.onBind(null));
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class).setup().get();
        idle();
        return alert;
    }

    private void assertSilenced(KlaxonService service) {
        // A silenced alarm has its first player stopped, the vibrator off, foreground dropped and
        // the service stopped by itself.
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static void assertSnoozed() {
        // A snooze reschedules five minutes ahead, within assertAbout's two-second tolerance.
        assertAbout(System.currentTimeMillis() + 5 * 60000, nextAlarmClock().getTriggerTime());
        assertEquals("Alarm snoozed for 5 minutes", toastText());
    }

    @Test
    public void alarmStartsKlaxonWithNotificationSoundAndVibration() {
        // With no alarm sound on the device, the klaxon still vibrates.
        Robolectric.buildService(KlaxonService.class, new Intent(app(), KlaxonService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        // Stopped here so this vibration cannot satisfy the later vibration check.
        AlarmPlayer.stop(app());

        storeAlarm(7, 0, true, false);
        alarmGoesOff();
        // Whatever handled the broadcast started the service; its intent is reused to build the
        // sounding service.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(KlaxonService.class.getName(), started.getComponent().getClassName());

        KlaxonService service = sounding(started).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("cz.seldevia.alarm.alarm_alert_channel", notification.getChannelId());
        assertEquals(AlarmAlert.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // Action 0 is snooze and action 1 is dismiss.
        assertEquals(KlaxonService.ACTION_SNOOZE, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(KlaxonService.ACTION_DISMISS, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());

        // Killed and restarted by the system, the service gets no intent and sounds again.
        AlarmPlayer.stop(app());
        // A null intent with START_FLAG_RETRY and start id 2. A new player is created, so the
        // check moves to index 1.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void alarmOffStartsNothingAndRepeatingIsRescheduled() {
        // The alarm is stored off, so the broadcast starts nothing and schedules nothing, even
        // with repeat set.
        storeAlarm(7, 0, false, true);
        alarmGoesOff();
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(nextAlarmClock());

        // A minute ago, with the alarm on and repeating: the broadcast reschedules the same time
        // for tomorrow and still starts the klaxon.
        Calendar at = inMinutes(-1);
        storeAlarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), true, true);
        alarmGoesOff();
        assertNextOccurrence(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), nextAlarmClock().getTriggerTime());
        assertTrue(shadowOf(app()).getNextStartedService() != null);
    }

    @Test
    public void alertDismissStopsSoundCancelsOneShotAndCounts() {
        storeAlarm(7, 0, true, false);
        AlarmScheduler.saveAlarmTime(app(), 7, 0);
        // Before the binding connects, the alert dismisses by itself.
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class).setup().get();
        alert.findViewById(R.id.btn_dismiss).performClick();
        assertNull(nextAlarmClock());
        // Each dismissal adds one to alerts_dismissed, the counter that AlarmHome's review reads.
        assertEquals(1, prefs().getLong("alerts_dismissed", 0));

        // Saved again because the first dismissal cancelled the one-shot alarm.
        AlarmScheduler.saveAlarmTime(app(), 7, 0);
        KlaxonService service = sounding().get();
        alert = alertBoundTo(service);

        alert.findViewById(R.id.btn_dismiss).performClick();
        assertSilenced(service);
        assertNull(nextAlarmClock());
        // For a one-shot alarm, dismissing turns alarmOn off; compare the repeating case in
        // notificationActionsSnoozeAndDismiss.
        assertFalse(prefs().getBoolean("alarmOn", true));
        assertEquals(2, prefs().getLong("alerts_dismissed", 0));
        // The dismissal time is stamped as now, within two seconds.
        assertAbout(System.currentTimeMillis(), prefs().getLong("alert_last_dismissed_at", 0));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void alertSnoozeBackKeyAndTimeoutScheduleFiveMinutesAhead() {
        // Unbound, the alert snoozes by itself.
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class).setup().get();
        // The back key snoozes rather than dismisses.
        alert.onBackPressed();
        assertSnoozed();
        assertTrue(alert.isFinishing());

        // Clears the earlier snooze so the next assertSnoozed checks an alarm that was just
        // scheduled.
        AlarmScheduler.cancelAlarm(app());
        alert = Robolectric.buildActivity(AlarmAlert.class).setup().get();
        // An open alert listens for this broadcast and snoozes, then finishes.
        app().sendBroadcast(new Intent("cz.seldevia.alarm.snoozeAndFinish"));
        idle();
        assertSnoozed();
        assertTrue(alert.isFinishing());

        AlarmScheduler.cancelAlarm(app());
        KlaxonService service = sounding().get();
        alert = alertBoundTo(service);
        alert.findViewById(R.id.btn_snooze).performClick();
        assertSilenced(service);
        assertSnoozed();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void notificationActionsSnoozeAndDismiss() {
        ServiceController<KlaxonService> klaxon = sounding();
        // Restarting the same service with ACTION_SNOOZE as start id 2 ends the sound the same way
        // the alert's button does.
        klaxon.withIntent(new Intent(app(), KlaxonService.class).setAction(KlaxonService.ACTION_SNOOZE)).startCommand(0, 2);
        assertSilenced(klaxon.get());
        assertSnoozed();

        // With repeat set, dismissing keeps alarmOn true, unlike the one-shot dismissal above.
        prefs().edit().putBoolean("alarmRepeat", true).commit();
        klaxon = sounding();
        klaxon.withIntent(new Intent(app(), KlaxonService.class).setAction(KlaxonService.ACTION_DISMISS)).startCommand(0, 2);
        assertSilenced(klaxon.get());
        // The count is 1 because preferences start empty in each test.
        assertEquals(1, prefs().getLong("alerts_dismissed", 0));
        assertTrue("a repeating alarm stays", prefs().getBoolean("alarmOn", false));
    }
}
