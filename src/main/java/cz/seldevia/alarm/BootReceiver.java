/*
 * Re-arms the saved alarm when a broadcast arrives, reading its state from the default shared
 * preferences. An enabled alarm whose stored time is still ahead is scheduled as is. A past
 * repeating alarm is rescheduled from its saved hour and minute, and a past one-off alarm is
 * switched off instead.
 */
package cz.seldevia.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BIGALARM", "Boot completed");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("alarmOn", false)) {
            long now = System.currentTimeMillis();
            // A missing alarmMillis defaults to now, which is not before now, so it is scheduled
            // at the current time.
            long millis = prefs.getLong("alarmMillis", now);
            if (millis < now && prefs.getBoolean("alarmRepeat", false)) {
                millis = AlarmScheduler.computeTriggerMillis(
                            prefs.getInt("alarmHour", 0), prefs.getInt("alarmMinute", 0));
            } else if (millis < now && ! prefs.getBoolean("alarmRepeat", false)) {
                prefs.edit().putBoolean("alarmOn", false).commit();
                return;
            }
            AlarmScheduler.scheduleAlarm(context, millis);
        }
    }

}
