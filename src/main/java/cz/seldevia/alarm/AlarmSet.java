/*
 * Lets the user pick an alarm time in five-minute steps, toggle repeat and choose the alarm
 * ringtone, then hands the result back to the activity that started it. Start values come from the
 * default shared preferences. The arrow handlers change the hour and minute fields freely, and
 * updateTimeDisplay pushes them into the lenient calendar, which rolls out-of-range values into a
 * valid time. setAlarm returns the normalised time and the repeat flag as result extras, while a
 * ringtone choice is written straight to the system default alarm ringtone.
 */
package cz.seldevia.alarm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Class for the popup to set the bigalarm. Shows a time picker and a ringtone picker.
 */
public class AlarmSet extends Activity {

    private boolean use24HourFormat() {
        return android.text.format.DateFormat.is24HourFormat(getApplicationContext());
    }

    SharedPreferences prefs;

    /**
     * Holds the shown time. It is lenient, so setting a minute of 60 or an hour of -1 carries into
     * the neighbouring hour or day rather than failing.
     */
    Calendar calendar;
    /**
     * Raw value changed in steps of 5 by minUp and minDown. It may leave 0..59, and only the
     * calendar holds the normalised minute.
     */
    int minute = 0;
    /**
     * Raw hour changed by hourUp and hourDown. It can pass 23 or drop below 0 and is normalised
     * only through the calendar.
     */
    int hour = 0;

    boolean repeat;
    Button repeatButton;
    /**
     * Sets the label and the leading icon to match repeat. Before API 17 the icon goes on the left
     * side. From API 17 the relative call puts it at the start, so it moves to the right in
     * right-to-left layouts. The scalable drawable is used when AlarmHome.isSmallScreen returns
     * true.
     */
    private void updateRepeatButton() {
        if (repeat) {
            repeatButton.setText(R.string.repeat_on);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                repeatButton.setCompoundDrawablesWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_repeat_scalable : R.drawable.ic_repeat, 0, 0, 0);
            } else {
                repeatButton.setCompoundDrawablesRelativeWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_repeat_scalable : R.drawable.ic_repeat, 0, 0, 0);
            }
        } else {
            repeatButton.setText(R.string.repeat_off);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                repeatButton.setCompoundDrawablesWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_repeat_off_scalable : R.drawable.ic_repeat_off, 0, 0, 0);
            } else {
                repeatButton.setCompoundDrawablesRelativeWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_repeat_off_scalable : R.drawable.ic_repeat_off, 0, 0, 0);
            }
        }
    }

    @Override
    /** Do the things to handle layout and such. */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_set);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        hour = prefs.getInt("alarmHour", hour);
        // Round up to the next multiple of 5 min for quick changes.
        minute = (prefs.getInt("alarmMinute", minute)+4)/5*5;

        // Seconds are zeroed so only hour and minute matter. A saved 7:58 rounds to minute 60,
        // which the lenient calendar turns into 8:00 when it is next read.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        updateTimeDisplay();

        repeat = prefs.getBoolean("alarmRepeat", true);
        repeatButton = (Button) findViewById(R.id.btn_alarm_repeat);
        updateRepeatButton();

        ArrowDrawable downArrow = new ArrowDrawable(Color.parseColor("#373737"), ArrowDrawable.Direction.SOUTH);
        ArrowDrawable upArrow = new ArrowDrawable(Color.parseColor("#373737"), ArrowDrawable.Direction.NORTH);

        ((ImageView)findViewById(R.id.hourDownArrow)).setImageDrawable(downArrow);
        ((ImageView)findViewById(R.id.minDownArrow)).setImageDrawable(downArrow);
        ((ImageView)findViewById(R.id.hourUpArrow)).setImageDrawable(upArrow);
        ((ImageView)findViewById(R.id.minUpArrow)).setImageDrawable(upArrow);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((ResizeButton) findViewById(R.id.btn_alarm_set)).setCompoundDrawablesWithIntrinsicBounds(
                    AlarmHome.isSmallScreen(this) ? R.drawable.ic_ok_scalable : R.drawable.ic_ok, 0, 0, 0);
            ((ResizeButton) findViewById(R.id.btn_ringtone)).setCompoundDrawablesWithIntrinsicBounds(
                    AlarmHome.isSmallScreen(this) ? R.drawable.ic_ringtone_scalable : R.drawable.ic_ringtone, 0, 0, 0);
        } else {
            ((ResizeButton) findViewById(R.id.btn_alarm_set)).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    AlarmHome.isSmallScreen(this) ? R.drawable.ic_ok_scalable : R.drawable.ic_ok, 0, 0, 0);
            ((ResizeButton) findViewById(R.id.btn_ringtone)).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    AlarmHome.isSmallScreen(this) ? R.drawable.ic_ringtone_scalable : R.drawable.ic_ringtone, 0, 0, 0);
        }
        // Hardware volume keys adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    /**
     * Copies the raw hour and minute into the calendar and formats from it, so roll-over is
     * resolved here: hour 7 with minute 60 shows 8:00. In 12-hour mode the AM/PM marker is
     * upper-cased and shrunk by four nested small tags beside the hour.
     */
    private void updateTimeDisplay() {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        TextView view = (TextView) findViewById(R.id.hours);
        view.setText( use24HourFormat()
                ? AlarmScheduler.getTextPadding() + android.text.format.DateFormat.format("kk", calendar) + AlarmScheduler.getTextPadding()
                : Html.fromHtml(AlarmScheduler.getTextPadding() + android.text.format.DateFormat.format("h", calendar) +
                    "<small><small><small><small><b>" +
                    android.text.format.DateFormat.format("aa", calendar).toString().toUpperCase() +
                    "</b></small></small></small></small>" + AlarmScheduler.getTextPadding()));

        view = (TextView) findViewById(R.id.minutes);
        view.setText( AlarmScheduler.getTextPadding()+ android.text.format.DateFormat.format("mm", calendar) + AlarmScheduler.getTextPadding() );
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /** Do the thing when the set button is toggled. */
    public void setAlarm(View button) {
        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        Intent data = new Intent();
        data.putExtra("alarmRepeat", repeat);
        // Read from the calendar, not the raw fields, so an hour stepped to 24 comes back as 0 and
        // minute 60 as minute 0 of the next hour.
        data.putExtra("alarmHour", calendar.get(Calendar.HOUR_OF_DAY));
        data.putExtra("alarmMinute", calendar.get(Calendar.MINUTE));
        // Nothing is saved here; the caller receives the time and repeat flag through its result.
        setResult(RESULT_OK, data);
        finish();
    }

    public void setRepeat(View button) {
        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        repeat = !repeat;
        updateRepeatButton();
    }

    public void changeRingtone(View button) {
        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Request code 1. onActivityResult does not check it and acts on any OK result that
        // carries a picked ringtone URI.
        startActivityForResult(new Intent(this, RingtonePicker.class), 1);
    }

    public void hourDown(View button) {
        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Going below 0 is allowed: hour -1 shows as 23 once the calendar rolls it back a day.
        --hour;
        updateTimeDisplay();
    }

    public void hourUp(View button) {
        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        ++hour;
        updateTimeDisplay();
    }

    public void minDown(View button) {
        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // From minute 0 this gives -5, which the calendar shows as 55 of the previous hour, e.g.
        // 8:00 becomes 7:55.
        minute -= 5;
        updateTimeDisplay();
    }
    public void minUp(View button) {
        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        minute += 5;
        updateTimeDisplay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                // Changes the device-wide default alarm ringtone, not a setting private to this
                // app.
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, uri);
            }
        }
    }
}
