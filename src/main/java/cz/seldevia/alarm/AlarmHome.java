/*
 * Main screen that shows the alarm time and its on/off state, with buttons to toggle the alarm and
 * to pick a new time in AlarmSet. Its fields mirror preferences. onCreate and each onResume reload
 * them, updateUi renders them, and a toggle saves them before enableAlarm or disableAlarm passes
 * scheduling to AlarmScheduler. From API 23 both buttons first need permission to write system
 * settings, which is obtained through WizardActivity with request code 666. When the intent is
 * ACTION_MAIN, onStart asks AlarmApplication half a second later whether to show a review request.
 */
package cz.seldevia.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.seldevia.notifications.WizardActivity;

import java.util.Calendar;

public class AlarmHome extends Activity {
    SharedPreferences prefs;
    boolean alarmOn;
    boolean alarmRepeat;
    boolean is24Hour;
    int alarmHour = 0;
    int alarmMinute = 0;
    long alarmMillis = 0;

    private Handler handler = new Handler();

    /**
     * Cancels the scheduled alarm, then redraws with alarmOn false.
     */
    private void disableAlarm() {
        AlarmScheduler.cancelAlarm(getApplicationContext());
        alarmOn = false;
        updateUi();
    }

    /**
     * Masks the size bits of screenLayout. Only the SMALL size class returns true.
     */
    public static boolean isSmallScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * On API 23 and later, when settings can't be written, this launches WizardActivity and
     * returns false, so the caller stops. A RESULT_OK for code 666 then reopens the time picker,
     * even when the toggle button started the check.
     */
    private boolean checkWriteSettings() {
       if (Build.VERSION.SDK_INT >= 23) {
         if (!Settings.System.canWrite(this)) {
           startActivityForResult(new Intent(this, WizardActivity.class), 666);
           return false;
         }
       }

       return true;
    }

    private void loadPreferences() {
       alarmRepeat = prefs.getBoolean("alarmRepeat", false);
       alarmOn = prefs.getBoolean("alarmOn", false);
       alarmHour = prefs.getInt("alarmHour", 0);
       alarmMinute = prefs.getInt("alarmMinute", 0);
       alarmMillis = prefs.getLong("alarmMillis", 0);
    }

    private void updateUi() {
       // Uses today's date with the alarm's hour and minute and zero seconds. The clock shows this
       // as a fixed time, so only the hour and minute matter.
       Calendar cal = Calendar.getInstance();
       cal.setTimeInMillis(System.currentTimeMillis());
       cal.set(Calendar.HOUR_OF_DAY, alarmHour);
       cal.set(Calendar.MINUTE, alarmMinute);
       cal.set(Calendar.SECOND, 0);

       BigClockWidget clock = (BigClockWidget)findViewById(R.id.alarmTime);
       clock.setActive(alarmOn);
       clock.setStaticTime(cal.getTimeInMillis());

       TextView  alarmState = (TextView)findViewById(R.id.alarmState);
       Button alarmSwitch = (Button)findViewById(R.id.btn_alarm_switch);
       alarmState.setTextColor(alarmOn ? BigClockWidget.COLOR_ACTIVE : BigClockWidget.COLOR_INACTIVE);
       alarmState.setText(alarmOn ? R.string.alarm_on : R.string.alarm_off);
       alarmSwitch.setText(alarmOn ? R.string.turn_off : R.string.turn_on);

        if (Build.VERSION.SDK_INT < 17) {
          alarmSwitch.setCompoundDrawablesWithIntrinsicBounds((alarmOn ? (AlarmHome.isSmallScreen(this) ? R.drawable.ic_bell_off_scalable : R.drawable.ic_bell_off) : (AlarmHome.isSmallScreen(this) ? R.drawable.ic_bell_scalable : R.drawable.ic_bell)), 0, 0, 0);
        } else {
          alarmSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds((alarmOn ? (AlarmHome.isSmallScreen(this) ? R.drawable.ic_bell_off_scalable : R.drawable.ic_bell_off) : (AlarmHome.isSmallScreen(this) ? R.drawable.ic_bell_scalable : R.drawable.ic_bell)), 0, 0, 0);
        }
    }

    private void savePreferences() {
        // commit writes synchronously, so the values are stored before enableAlarm or disableAlarm
        // runs.
        prefs.edit().putInt("alarmHour", alarmHour)
            .putInt("alarmMinute", alarmMinute)
            .putBoolean("is24", is24Hour)
            .putBoolean("alarmOn", alarmOn)
            .putBoolean("alarmRepeat", alarmRepeat)
            .putLong("alarmMillis", alarmMillis)
            .commit();
    }

    private void enableAlarm() {
        // AlarmScheduler gets only the hour and minute. After that, alarmOn is set in memory and
        // the UI is redrawn.
        AlarmScheduler.saveAlarmTime(this, alarmHour, alarmMinute);
        alarmOn = true;
        updateUi();
    }

    public void alarmToggle(View view) {
        if (!checkWriteSettings())
          return;

        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

         // Saves the state as it was before the toggle.
         savePreferences();

        if (!alarmOn)
          enableAlarm();
        else
          disableAlarm();
    }


    public void changeAlarm(View view) {
        if (!checkWriteSettings())
          return;

        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Request code 0 marks the time picker, and onActivityResult handles its result.
        startActivityForResult(new Intent(this, AlarmSet.class), 0);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {

        super.onActivityResult(reqCode, resCode, data);
        // A picked time is stored at once and the alarm is enabled, whatever its previous state.
        // Example: the picker returns 7, 30 and repeat true, so a repeating 07:30 alarm is saved
        // and scheduled.
        if (reqCode == 0 && resCode == Activity.RESULT_OK) {
            alarmHour = data.getIntExtra("alarmHour", 0);
            alarmMinute = data.getIntExtra("alarmMinute", 0);
            alarmRepeat = data.getBooleanExtra("alarmRepeat", false);

            prefs.edit().putBoolean("alarmRepeat", alarmRepeat)
                        .putInt("alarmHour", alarmHour)
                        .putInt("alarmMinute", alarmMinute)
                        .commit();
            enableAlarm();
        } else if (reqCode == 666 && resCode == RESULT_OK) {
            // Write permission was granted, so the time change is retried and now passes
            // checkWriteSettings.
            changeAlarm(findViewById(R.id.btn_change_alarm));
        }
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_home);

        prefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The current field values act as defaults, so an unset hour or minute stays 0.
        alarmHour = prefs.getInt("alarmHour", alarmHour);
        alarmMinute = prefs.getInt("alarmMinute", alarmMinute);
        alarmOn = prefs.getBoolean("alarmOn", false);
        alarmRepeat = prefs.getBoolean("alarmRepeat", false);
        alarmMillis = prefs.getLong("alarmMillis", 0);

        if (Build.VERSION.SDK_INT < 17) {
          ((ResizeButton) this.findViewById(R.id.btn_change_alarm)).setCompoundDrawablesWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_clock_scalable : R.drawable.ic_clock, 0, 0, 0);
        } else {
          ((ResizeButton) this.findViewById(R.id.btn_change_alarm)).setCompoundDrawablesRelativeWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_clock_scalable : R.drawable.ic_clock, 0, 0, 0);
        }

        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPreferences();
        updateUi();
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Intent intent = getIntent();
        final String action = intent.getAction();


        // This runs on every onStart while the launching intent is ACTION_MAIN. The 500 ms delay
        // is posted to the main thread through handler.
        if (Intent.ACTION_MAIN.equals(action)) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cast requires the app's Application class to be AlarmApplication.
                    AlarmApplication application = (AlarmApplication) AlarmHome.this.getApplication();
                    application.maybeRequestReview(AlarmHome.this);
                }
            }, 500);

        }
    }
}
