/*
 * Schedules, cancels and announces a single alarm through AlarmManager and records its state in
 * the default shared preferences. saveAlarmTime turns an hour and minute into the next matching
 * instant and passes it to scheduleAlarm. scheduleAlarm replaces any pending broadcast to
 * AlarmReceiver, picks the AlarmManager call by API level, shows a toast and stores alarmOn and
 * alarmMillis. cancelAlarm removes the same pending broadcast and clears alarmOn. Before Lollipop
 * both also send an ALARM_CHANGED broadcast and write the formatted next-alarm time into system
 * settings.
 */
package cz.seldevia.alarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class AlarmScheduler {
    /**
     * Vibrator pattern in milliseconds: no delay, one second on, one second off; AlarmPlayer
     * repeats it from index 0.
     */
    public static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    /**
     * Computes the next time from the current time that a specific hour and
     * minute will occur. If the time has passed for the current day then the
     * time will be set for the next day.
     */
    public static long computeTriggerMillis(int hour, int minute) {
        long currentMillis = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentMillis);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        // If now is 14:30:20 and the alarm is 07:00, today's 07:00 is earlier, so one day is added
        // and the result is tomorrow at 07:00. The same happens for 14:30 itself once its first
        // second has passed, because only seconds are zeroed and the milliseconds keep the current
        // value.
        if (c.getTimeInMillis() < currentMillis) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
        }
        return c.getTimeInMillis();
    }

    public static String getTextPadding() {
        if (Build.VERSION.SDK_INT < 12 || Build.VERSION.SDK_INT > 15) {
            return "";
        }
        // Ideographic space as text padding on API 12 to 15
        return "　";
    }

    static String formatToastText(Context context, long triggerMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(triggerMillis);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        boolean repeat = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alarmRepeat", false);

        String text = context.getResources().getString(R.string.alarm_toast_format);
        // The day word is everyday when alarmRepeat is set; otherwise it is today when the trigger
        // falls on the same day of the month as now, else tomorrow.
        String timeSum = repeat ? context.getResources().getString(R.string.everyday) : (c.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) ? context.getResources().getString(R.string.today) : context.getResources().getString(R.string.tomorrow));

        // The format string receives three arguments in order: the alarm label, the day word and
        // the time, in 24-hour 'k:mm' or 12-hour 'h:mm aa' following the device setting.
        text = String.format(text, context.getResources().getString(R.string.alarm_toast), timeSum,  DateFormat.format(isUse24HourFormat(context)? "k:mm" : "h:mm aa", c));

        return text;
    }

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);


        // FLAG_NO_CREATE returns the existing pending broadcast, or null if there is none, without
        // creating one; the intent and request code 0 must match scheduleAlarm's for the cancel to
        // reach it.
        PendingIntent oldPi = PendingIntent.getBroadcast(context, 0, createAlarmIntent(context), PendingIntent.FLAG_NO_CREATE);
        if (oldPi != null) {
            am.cancel(oldPi);
        }
        sp.edit().putBoolean("alarmOn", false).commit();
        // Below Lollipop the change is published through the ALARM_CHANGED broadcast and the
        // next-alarm setting, where -1 writes an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            broadcastAlarmChanged(false, context);
            updateNextAlarmSetting(context, -1);
        }
    }

    public static void saveAlarmTime(Context context, int hour, int minute) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        long when = computeTriggerMillis(hour, minute);

        scheduleAlarm(context, when);

        sp.edit().putInt("alarmHour", hour)
                .putInt("alarmMinute", minute)
                .commit();
    }

    @TargetApi(20)
    public static void broadcastAlarmChanged(boolean isSet, Context context) {
        Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
        intent.putExtra("alarmSet", isSet);
        intent.putExtra("from", context.getPackageName());
        context.sendBroadcast(intent);
    }


    static void showAlarmToast(Context context, long when) {
        String text = formatToastText(context, when);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_textview);
        textView.setText(text);
        toast.setView(view);
        toast.show();
    }

    public static boolean isUse24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }


    /**
     * Every PendingIntent here is built from this intent with request code 0, so scheduling and
     * cancelling refer to the same single alarm.
     */
    private static Intent createAlarmIntent(Context context){
        Intent intent = new Intent("cz.seldevia.alarm.ALARM_ALERT");
        intent.setClass(context, AlarmReceiver.class);
        return intent;
    }

    public static void scheduleAlarm(Context context, long when) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Any earlier alarm is cancelled first, so at most one pending alarm exists.
        PendingIntent oldPi = PendingIntent.getBroadcast(context, 0, createAlarmIntent(context), PendingIntent.FLAG_NO_CREATE);
        if (oldPi != null) {
            am.cancel(oldPi);
        }

        // FLAG_CANCEL_CURRENT replaces any remaining PendingIntent with a fresh one carrying this
        // intent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, createAlarmIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
        // KitKat made set() inexact, so setExact is used there; Lollipop and later use
        // setAlarmClock so the system shows the upcoming alarm, and a tap on it opens the home
        // screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(when,
                    PendingIntent.getActivity(context, 0, new Intent(context, AlarmHome.class), 0));
            am.setAlarmClock(alarmClockInfo, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        }

        // From AlarmAlert or KlaxonService this call is a snooze and shows the snooze message;
        // from any other activity it shows the scheduled day and time; other contexts show no
        // toast.
        if(context instanceof AlarmAlert || context instanceof KlaxonService) showSnoozeToast(context);
        else if(context instanceof Activity) showAlarmToast(context, when);

        sp.edit().putBoolean("alarmOn", true).putLong("alarmMillis", when).commit();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) broadcastAlarmChanged(true, context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) updateNextAlarmSetting(context, when);
    }

    static void showSnoozeToast(Context context) {

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_textview);
        textView.setText(R.string.alarm_snooze_toast);
        toast.setView(view);
        toast.show();
    }

    @TargetApi(20)
    public static void updateNextAlarmSetting(Context context, long millis) {
        String timeString = "";
        // A millis of -1 leaves the string empty, which cancelAlarm uses to clear the setting; the
        // 24-hour pattern here is 'kk:mm', which pads the hour to two digits, unlike the toast's
        // 'k:mm'.
        if (millis != -1) {
            String format = AlarmScheduler.isUse24HourFormat(context) ? "kk:mm" : "h:mm aa";
            timeString = (String)android.text.format.DateFormat.format(format, millis);
        }
        Settings.System.putString(context.getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED,
                timeString);
    }
}
