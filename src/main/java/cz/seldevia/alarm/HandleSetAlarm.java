package cz.seldevia.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;

import java.util.Calendar;

/**
 * Entry point for SET_ALARM intents from other apps. Without an hour it opens the AlarmSet
 * activity, otherwise it saves the requested time directly.
 */
public class HandleSetAlarm extends Activity {

    @Override
    /** Do the things to handle layout and such. */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        // Finishes immediately for any other action or a null intent.
        if( i == null || ! AlarmClock.ACTION_SET_ALARM.equals(i.getAction())) {
            finish();
            return;
        }

        // Without an hour, the user picks the time in AlarmSet.
        if( !i.hasExtra(AlarmClock.EXTRA_HOUR) ) {
            /** Fire up the activity to set the time like normal. */
            Intent setAlarmIntent = new Intent(this, AlarmSet.class);
            startActivity(setAlarmIntent);
        } else {
            /** Save the requested alarm time. */
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            int hour = i.getIntExtra(AlarmClock.EXTRA_HOUR, cal.get(Calendar.HOUR_OF_DAY));
            // If only an hour is given, the minute defaults to the current minute.
            int minutes = i.getIntExtra(AlarmClock.EXTRA_MINUTES, cal.get(Calendar.MINUTE));

            AlarmScheduler.saveAlarmTime(this, hour, minutes);
        }
        finish();
    }
}
