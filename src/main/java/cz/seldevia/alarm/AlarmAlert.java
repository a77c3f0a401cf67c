/*
 * Full-screen alert shown while an alarm rings, with snooze and dismiss buttons. Below API 29 the
 * activity starts AlarmPlayer itself in onStart and handles snooze and dismiss through
 * AlarmScheduler, AlarmPlayer and preferences. From API 29 onCreate binds KlaxonService, and once
 * it is connected snooze and dismiss are forwarded to it. onStart schedules a one-shot task that
 * broadcasts the snoozeAndFinish action after 60 seconds, and the receiver registered between
 * onResume and onPause turns that broadcast into snoozeAndFinish(). A back press also snoozes.
 * Leaving right after a user interaction, or being destroyed while the screen is interactive and
 * without a finish call, snoozes as well.
 */
package cz.seldevia.alarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AlarmAlert extends Activity {
    // Snoozes the alert automatically after 60 seconds
    ScheduledFuture<?> snoozeTask;
    /**
     * Single-thread scheduler that runs only the auto-snooze task. A new one is created in each
     * onStart and shut down in onStop.
     */
    ScheduledExecutorService executor;
    /**
     * Wall-clock time of the latest touch or key event, read by onUserLeaveHint. It stays 0 until
     * the first interaction.
     */
    private long lastInteractionTime = 0;
    private PowerManager powerManager;
    private BroadcastReceiver snoozeReceiver;
    /**
     * Set only by the binding callback on API 29 and later. While it is null (not yet connected,
     * or disconnected), dismissAlarm and snoozeAlarm handle the alarm locally.
     */
    private KlaxonService klaxonService = null;
    SharedPreferences prefs;

    private ServiceConnection klaxonConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Only the in-process LocalBinder exposes the service instance. Any other binder
            // leaves klaxonService null.
            if (service instanceof KlaxonService.LocalBinder) {
                KlaxonService.LocalBinder binder = (KlaxonService.LocalBinder)service;
                klaxonService = binder.service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            klaxonService = null;
        }
    };

    private void finishAlert() {
        // finishAndRemoveTask, available from API 21, also removes the alert's task from the
        // recent-tasks list. Older versions only finish.
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    @TargetApi(29)
    private void bindKlaxonService() {
        // Binds only while no service instance is held.
        if (klaxonService == null) {
            bindService(new Intent(this, KlaxonService.class), klaxonConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void dismissAlarm() {
        if (Build.VERSION.SDK_INT >= 29 && klaxonService != null) {
            // From API 29 the service owns the alarm state; until the binding has connected the
            // alert dismisses by itself, as snoozeAlarm does.
            klaxonService.dismiss();
        } else {
            // Stop alarm
            if (!prefs.getBoolean("alarmRepeat", false)) {
                // Only non-repeating alarms are cancelled on dismiss. Repeating ones are left
                // scheduled.
                AlarmScheduler.cancelAlarm(getApplicationContext());
            }

            // Counts dismissals and stamps the time. AlarmApplication.maybeRequestReview reads
            // both keys to decide when to ask for a review.
            prefs.edit()
                .putLong("alerts_dismissed", prefs.getLong("alerts_dismissed", 0) + 1)
                .putLong("alert_last_dismissed_at", System.currentTimeMillis()).apply();
            AlarmPlayer.stop(this);
        }

        finishAlert();
    }

    private void snoozeAlarm() {
        if (Build.VERSION.SDK_INT >= 29 && klaxonService != null) {
            klaxonService.snooze();
        } else {
            // Local snooze: reschedules the alarm 1000 * 60 * 5 = 300000 ms (five minutes) from
            // now and stops the player.
            AlarmScheduler.scheduleAlarm(this, System.currentTimeMillis() + 1000 * 60 * 5);
            AlarmPlayer.stop(this);
        }
    }

    // Snooze alarm and kill alert activity
    public void snoozeAndFinish() {
        snoozeAlarm();
        // Finishing marks the activity as finishing, so onDestroy will not snooze a second time.
        finishAlert();
    }

    public void dismiss(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        dismissAlarm();
    }

    public void snooze(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        snoozeAndFinish();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so a back press snoozes and finishes instead of just closing the
        // alert.
        snoozeAndFinish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs =  PreferenceManager.getDefaultSharedPreferences(this);

        // These flags let the alert appear over the lock screen, turn the screen on and keep it on
        // while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm_alert);

        // Relative (start-side) drawables exist only from API 17. Small screens get the scalable
        // icons.
        if (Build.VERSION.SDK_INT < 17) {
        ((ResizeButton) this.findViewById(R.id.btn_snooze)).setCompoundDrawablesWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_clock_scalable : R.drawable.ic_clock, 0, 0, 0);
        ((ResizeButton) this.findViewById(R.id.btn_dismiss)).setCompoundDrawablesWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_stop_scalable : R.drawable.ic_stop, 0, 0, 0);
        } else {
            ((ResizeButton) this.findViewById(R.id.btn_snooze)).setCompoundDrawablesRelativeWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_clock_scalable : R.drawable.ic_clock, 0, 0, 0);
            ((ResizeButton) this.findViewById(R.id.btn_dismiss)).setCompoundDrawablesRelativeWithIntrinsicBounds(AlarmHome.isSmallScreen(this) ? R.drawable.ic_stop_scalable : R.drawable.ic_stop, 0, 0, 0);
        }


        // Hardware volume keys adjust the alarm stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Created here but registered only in onResume, so the auto-snooze broadcast is acted on
        // only while the activity is resumed.
        snoozeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kill this alert if scheduled snooze time is reached
                if (intent.getAction().equals("cz.seldevia.alarm.snoozeAndFinish"))
                    snoozeAndFinish();
            }
        };

        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 KlaxonService plays the alarm, and binding to it lets the buttons
            // control it.
            bindKlaxonService();
        }
}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When the activity is destroyed without a finish call while the screen is still
        // interactive, the alarm is snoozed. isScreenOn is used below API 20 and isInteractive
        // from API 20 on.
        if (Build.VERSION.SDK_INT < 20) {
            if (powerManager.isScreenOn() && !isFinishing())
                snoozeAlarm();
        } else {
            if (powerManager.isInteractive() && !isFinishing())
                snoozeAlarm();
        }

        // onCreate binds from API 29; the binding is let go even if it never connected or was
        // disconnected.
        if (Build.VERSION.SDK_INT >= 29) {
            unbindService(klaxonConnection);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(snoozeReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(snoozeReceiver, new IntentFilter(
                "cz.seldevia.alarm.snoozeAndFinish"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Neither the player nor the timer is started for an activity that is already finishing.
        if (!isFinishing()) {
            if (Build.VERSION.SDK_INT < 29) {
                AlarmPlayer.start(this);
            }
            executor = Executors.newScheduledThreadPool(1);
            // The task broadcasts instead of calling snoozeAndFinish directly. The work then runs
            // on the main thread in the registered receiver, and only while the activity is
            // resumed.
            snoozeTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(new Intent(
                            "cz.seldevia.alarm.snoozeAndFinish"));
                }
            }, 60, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) stops a pending or running timer, and shutdown lets the worker thread end.
        snoozeTask.cancel(true);
        executor.shutdown();
    }


    @Override
    public void onUserInteraction() {
        lastInteractionTime = System.currentTimeMillis();
        super.onUserInteraction();
    }


    @Override
    public void onUserLeaveHint() {
        // A gap under 100 ms since the last interaction ties this leave to a user action such as
        // pressing Home. The alarm is then snoozed, but the activity is not finished.
        long timeSinceInteraction = System.currentTimeMillis() - lastInteractionTime;
        super.onUserLeaveHint();
        if (timeSinceInteraction < 100) {
            snoozeAlarm();
        }
    }
}
