/*
 * Sounds the alarm as a started service and ends it on dismiss or snooze. A start with the dismiss
 * or snooze action calls that method. Any other start, including a sticky restart with no intent,
 * plays the alarm. From API 29 playback is paired with a foreground notification whose buttons
 * start this service again with those actions. Bound clients reach the same instance through
 * LocalBinder and can call dismiss or snooze directly.
 */
package cz.seldevia.alarm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Handles the playing of alarms.
 */
public class KlaxonService extends Service {

    /**
     * Intent actions matched in onStartCommand; the notification buttons send them back to this
     * service.
     */
    public static String ACTION_DISMISS = "cz.seldevia.alarm.dismiss";
    public static String ACTION_SNOOZE = "cz.seldevia.alarm.snooze";

    private LocalBinder binder = new LocalBinder();
    private SharedPreferences prefs = null;

    /**
     * Class for clients to access.
     */
    class LocalBinder extends Binder {
        /**
         * Gives a bound client the running service instance.
         */
        public KlaxonService service = KlaxonService.this;
    }

    /**
     * Stops alarm audio and the service
     */
    private void stopAlarm() {
        AlarmPlayer.stop(this);

        // Also removes the foreground notification. stopSelf then ends the service whatever start
        // requests are pending.
        stopForeground(true);
        stopSelf();
    }

    private Intent createDismissIntent() {
        Intent i = new Intent(this, KlaxonService.class);
        i.setAction(KlaxonService.ACTION_DISMISS);
        return i;
    }

    private Intent createSnoozeIntent() {
        Intent i = new Intent(this, KlaxonService.class);
        i.setAction(KlaxonService.ACTION_SNOOZE);
        return i;
    }

    @TargetApi(29)
    private void showAlertNotification() {
        String channelId = "cz.seldevia.alarm.alarm_alert_channel";

        Notification.Builder builder = new Notification.Builder(this, channelId);
        // Both service PendingIntents use request code 0, but their intents differ by action, so
        // they stay separate instead of one replacing the other.
        builder.addAction(new Notification.Action(
                R.drawable.ic_clock,
                this.getString(R.string.snooze),
                PendingIntent.getService(this, 0, createSnoozeIntent(), 0)));
        builder.addAction(new Notification.Action(
                R.drawable.ic_stop,
                this.getString(R.string.dismiss),
                PendingIntent.getService(this, 0, createDismissIntent(), 0)));
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, AlarmAlert.class), 0));

        builder.setContentTitle(this.getString(R.string.alarm));
        builder.setSmallIcon(R.drawable.ic_clock);
        builder.setCategory(Notification.CATEGORY_ALARM);
        // The full-screen intent can open AlarmAlert directly, for example over the lock screen,
        // in addition to the tap action.
        builder.setFullScreenIntent(PendingIntent.getActivity(this, 0, new Intent(this, AlarmAlert.class), 0), true);
        Notification notification = builder.build();
        Log.d("KlaxonService", "Calling startForeground");
        // Notification id 1; stopForeground(true) in stopAlarm removes it again.
        this.startForeground(1, notification);
    }

    /**
     * Starts the alarm klaxon.
     */
    private void startAlarm() {
        // Below API 29 the alarm plays with no foreground notification.
        if (Build.VERSION.SDK_INT >= 29) {
            Log.d("KlaxonService", "showAlertNotification");
            showAlertNotification();
        }
        Log.d("KlaxonService", "Starting klaxon");
        AlarmPlayer.start(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent); // Ensure onRebind() is not called
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("KlaxonService", "onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the system killed the service brings no intent: the alarm sounds
        // again.
        if (intent == null) intent = new Intent();
        Log.d("KlaxonService", String.format("onStartCommand action=%s", intent.getAction()));


        if (ACTION_DISMISS.equals(intent.getAction())) {
            dismiss();
        } else if (ACTION_SNOOZE.equals(intent.getAction())) {
            snooze();
        } else {
            startAlarm();
        }
        // START_STICKY asks the system to restart the service after it is killed, and that restart
        // arrives here with a null intent.
        return START_STICKY;
    }


    public void dismiss() {
        // A non-repeating alarm is cancelled once dismissed.
        if (prefs != null) {
            // A repeating alarm is not cancelled here; the dismissal count and time are recorded
            // either way.
            if (!prefs.getBoolean("alarmRepeat", false)) {
                AlarmScheduler.cancelAlarm(getApplicationContext());
            }

            prefs.edit()
                    .putLong("alerts_dismissed", prefs.getLong("alerts_dismissed", 0) + 1)
                    .putLong("alert_last_dismissed_at", System.currentTimeMillis())
                    .apply();
        }
        stopAlarm();
    }

    public void snooze() {
        // Snooze for five minutes.
        AlarmScheduler.scheduleAlarm(this, System.currentTimeMillis() + 300000);
        stopAlarm();
    }

}
