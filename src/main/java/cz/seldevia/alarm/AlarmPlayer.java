/*
 * Plays the default alarm sound on a loop and vibrates in a repeating pattern until stopped. The
 * player, the sound's URI and the vibrator live in static fields that start and stop share, so one
 * alarm plays at a time per process. start does nothing while a player exists, and stop releases
 * it and clears the fields so the next start builds a fresh one. A null alarmUri marks that no
 * sound plays, and stop reads it to decide whether to stop the player.
 */
package cz.seldevia.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class AlarmPlayer {
    private static MediaPlayer mediaPlayer;
    private static Uri alarmUri;
    private static Vibrator vibrator;

    public static void start(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (mediaPlayer == null) {
            // Load the sound
            mediaPlayer = new MediaPlayer();
            alarmUri = RingtoneManager.getActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_ALARM);

            // With no default alarm sound, or when loading it fails, alarmUri is left null and the
            // player is neither prepared, started nor stopped: only the vibration runs.
            if (alarmUri != null) {
                try {
                    mediaPlayer.setDataSource(applicationContext, alarmUri);
                } catch (IOException e) {
                    Log.e("BIG_ALARM Klaxon", "setDataSourceFailed");
                    alarmUri = null;
                }
            }

            AudioManager audioManager =
                    (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
            // The stream type is set before prepare, as MediaPlayer requires, and looping keeps
            // the sound going until stop.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);

            vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);

            if (alarmUri != null) {
                try {
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    Log.e("BIG_ALARM Klaxon", "failed to prepare MediaPlayer");
                    alarmUri = null;
                }
            }

            audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);

            if (alarmUri != null) mediaPlayer.start();
            // Repeat index 0 replays the whole pattern from its start until stop calls cancel.
            vibrator.vibrate(AlarmScheduler.VIBRATE_PATTERN, 0);
        }
    }

    public static void stop(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (mediaPlayer != null) {
            AudioManager audioManager =
                    (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
            // Stopping is skipped when no sound was prepared, since the player was never started.
            if (alarmUri != null) mediaPlayer.stop();
            audioManager.abandonAudioFocus(null);
            mediaPlayer.release();
        }
        if (vibrator != null) vibrator.cancel();
        vibrator = null;
        mediaPlayer = null;
    }
}
