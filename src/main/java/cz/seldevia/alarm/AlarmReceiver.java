/*
 * Handles the app's ALARM_ALERT broadcast when an alarm fires. If the alarm is off in preferences
 * it returns. For a repeating alarm it first passes the same hour and minute back to
 * AlarmScheduler. It then shows the alert: below API 29 by starting AlarmAlert directly, and from
 * API 29 by starting KlaxonService as a foreground service.
 */
package cz.seldevia.alarm;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private void launchAlertActivity(final Context context) {
        Log.d("AlarmReceiver","Launch alert activity");

        // Launch alert activity
        Intent i = new Intent();
        i.setClass(context, AlarmAlert.class);
        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK (API 11+)
        // clears any existing task for the alert first. NO_USER_ACTION keeps the covered activity
        // from getting onUserLeaveHint.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | (Build.VERSION.SDK_INT < 11 ? 0 : Intent.FLAG_ACTIVITY_CLEAR_TASK));
        context.startActivity(i);
    }

    private void showAlert(final Context context) {
        Log.d("AlarmReceiver","Show alert");
        // From API 29 apps can't start activities from the background, so the alert goes through a
        // foreground service.
        if (Build.VERSION.SDK_INT >= 29) {
            launchAlertNotification(context);
        } else {
            launchAlertActivity(context);
        }
    }

    @TargetApi(29)
    private void launchAlertNotification(Context context) {
        Log.d("AlarmReceiver","Launch alert notification");
        context.startForegroundService(new Intent(context, KlaxonService.class));
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("AlarmReceiver","Alarm received");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean alarmOn;
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("cz.seldevia.alarm.ALARM_ALERT")) {
            Log.d("AlarmReceiver","cz.seldevia.alarm.ALARM_ALERT");
            alarmOn = prefs.getBoolean("alarmOn", false);
            if (!alarmOn) {
                Log.d("AlarmReceiver","Alarm is off");
                return;
            }

            boolean repeating = prefs.getBoolean("alarmRepeat", false);
            if (repeating) {
                Log.d("AlarmReceiver","Setting repeating alarm");
                AlarmScheduler.saveAlarmTime(context,
                    prefs.getInt("alarmHour", 0),
                    prefs.getInt("alarmMinute", 0)
                );
            }

            showAlert(context);
        }
    }
}
