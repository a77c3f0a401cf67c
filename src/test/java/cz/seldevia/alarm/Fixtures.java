/*
 * Static helpers shared by the alarm tests, which import them all statically. State lives in
 * Robolectric's per-test application. The default shared preferences hold the alarm values the app
 * reads. A media store provider registered here and ShadowMediaPlayer entries supply the device's
 * alarm sounds. Results come back through the alarm manager's next alarm clock and the latest
 * toast.
 */
package cz.seldevia.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The device's part for the tests: preferences, alarm sounds, the alarm manager, toasts. */
final class Fixtures {
    /**
     * Sound i is served with row id i + 1, matching soundUri(i), so Bells is media 1 and Chimes is
     * media 2.
     */
    static final String[] SOUNDS = {"Bells", "Chimes"};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static Uri soundUri(int index) {
        // Index 0 gives media/1; the +1 keeps the URIs in step with the provider's row ids.
        return Uri.parse("content://media/internal/audio/media/" + (index + 1));
    }

    /** The media store's internal alarm sounds, each one playable. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Answers only the internal audio URI, with one row per sound; any other URI gets an empty
         * cursor with the same columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                for (int i = 0; i < SOUNDS.length; i++) {
                    // addRow needs exactly one value per projection column, so this serves a
                    // four-column query: id, the title twice, then its lowercase form.
                    cursor.addRow(new Object[] {i + 1, SOUNDS[i], SOUNDS[i], SOUNDS[i].toLowerCase()});
                }
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Registers the alarm sounds, makes the second the default and turns the alarm volume up. */
    static void installAlarmSounds() {
        // Registers the provider under the media store authority so content resolver queries for
        // the sounds reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (int i = 0; i < SOUNDS.length; i++) {
            // Each sound URI gets a 5000 ms clip with no preparation delay, so a MediaPlayer
            // pointed at it can prepare and play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), soundUri(i)),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Chimes, the second sound, becomes the default alarm sound, which RingtonePickerTest
        // expects to find marked.
        RingtoneManager.setActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM, soundUri(1));
        // Sets the alarm stream to volume 5 so it is not muted; flags 0 shows no volume UI.
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /** Collects every media player the app creates from now on. */
    static List<MediaPlayer> recordPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener replaces any earlier one, so only the most recently returned list keeps
        // filling.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    static AlarmManager.AlarmClockInfo nextAlarmClock() {
        return app().getSystemService(AlarmManager.class).getNextAlarmClock();
    }

    /**
     * commit writes synchronously, so the values are in place before the activity or service reads
     * them.
     */
    static void storeAlarm(int hour, int minute, boolean on, boolean repeat) {
        prefs().edit().putInt("alarmHour", hour).putInt("alarmMinute", minute)
                .putBoolean("alarmOn", on).putBoolean("alarmRepeat", repeat).commit();
    }

    static Calendar inMinutes(int minutes) {
        // Minutes may be negative, and Calendar.add rolls the date: -60 at 00:30 gives 23:30 the
        // day before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    /** The first time at hour:minute from now on: within a day ahead, on that hour and minute. */
    static void assertNextOccurrence(int hour, int minute, long millis) {
        long now = System.currentTimeMillis();
        // One second of slack below now lets a trigger computed just before this check pass.
        assertTrue("not before now", millis > now - 1000);
        // Up to 24 hours ahead, inclusive.
        assertTrue("within a day", millis <= now + 24 * 60 * 60000L);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, c.get(Calendar.MINUTE));
        // Triggers must fall on a whole minute.
        assertEquals(0, c.get(Calendar.SECOND));
    }

    static void assertAbout(long expected, long actual) {
        // Two seconds either way covers the time that passes between the action and the check.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 2000);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toastText() {
        // Looks inside the app's custom toast layout for its text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_textview))
                .getText().toString();
    }

    /**
     * Never instantiated; all members are static.
     */
    private Fixtures() {
    }
}
