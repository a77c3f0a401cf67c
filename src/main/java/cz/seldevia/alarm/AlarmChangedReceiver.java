/*
 * Reacts to the system ALARM_CHANGED broadcast, but only below API 21. When the alarm is on and
 * the broadcast did not come from this package, it re-announces the alarm and updates the
 * next-alarm setting through AlarmScheduler.
 */
package cz.seldevia.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class AlarmChangedReceiver extends BroadcastReceiver {
	SharedPreferences prefs;
	@Override
	public void onReceive(Context context, Intent intent) {
        // From API 21 the receiver returns at once.
        if (Build.VERSION.SDK_INT >= 21)
            return;

		prefs =  PreferenceManager.getDefaultSharedPreferences(context);
		boolean alarmOn = prefs.getBoolean("alarmOn", false);
		if(alarmOn) {
			if (intent.getAction().equals("android.intent.action.ALARM_CHANGED")) {
				String from = intent.getStringExtra("from");
				// A missing from extra counts as foreign. Broadcasts tagged with this package's
				// name are ignored.
				if (from == null || !from.equals(context.getPackageName())) {
					AlarmScheduler.broadcastAlarmChanged(true, context);
					AlarmScheduler.updateNextAlarmSetting(context, prefs.getLong("alarmMillis", -1));
				}
			}
		}
	}
}
