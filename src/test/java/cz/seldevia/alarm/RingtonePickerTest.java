/*
 * Follows a sound pick from AlarmSet through RingtonePicker and back. The list shows a header and
 * one row per installed sound, with the current default marked. A first click checks and previews
 * a row, and a second click on it or the back key returns its URI. AlarmSet's result handling then
 * makes that URI the default alarm sound. Leaving with nothing checked returns no URI and keeps
 * the default.
 */
package cz.seldevia.alarm;

import static cz.seldevia.alarm.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtonePickerTest {

    /**
     * Drawables from one resource share a constant state, so backgrounds are compared by resource
     * rather than by Drawable instance.
     */
    private static Drawable.ConstantState background(int id) {
        return app().getDrawable(id).getConstantState();
    }

    @Test
    public void pickedSoundBecomesTheDefaultAlarmSound() {
        installAlarmSounds();
        AlarmSet set = Robolectric.buildActivity(AlarmSet.class).setup().get();
        set.findViewById(R.id.btn_ringtone).performClick();
        Intent toPicker = shadowOf(set).getNextStartedActivityForResult().intent;
        RingtonePicker picker = Robolectric.buildActivity(RingtonePicker.class, toPicker).setup().get();
        idle();

        // Row 0 is the header and the sounds follow in provider order, so Bells is row 1 and
        // Chimes row 2.
        assertEquals("Alarm sound", ((TextView) picker.ringtoneList.getChildAt(0)).getText().toString());
        RingtoneItem bells = (RingtoneItem) picker.ringtoneList.getChildAt(1);
        RingtoneItem chimes = (RingtoneItem) picker.ringtoneList.getChildAt(2);
        assertEquals("Bells", ((TextView) bells.findViewById(R.id.ringtoneTitle)).getText().toString());
        // Only Chimes, the default set by installAlarmSounds, carries the default marker.
        assertNull(((ImageView) bells.findViewById(R.id.ringtoneDefault)).getDrawable());
        assertTrue(((ImageView) chimes.findViewById(R.id.ringtoneDefault)).getDrawable() != null);

        // Robolectric has no remote ringtone player, so the preview falls back to the system's sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fallback");
        // The fallback data source needs media info of its own to be playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fallback"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = recordPlayers();
        // The first click checks the row and starts a preview without finishing the picker.
        bells.performClick();
        idle();
        // The list lays its rows out anew once an item is checked.
        bells = (RingtoneItem) picker.ringtoneList.getChildAt(1);
        chimes = (RingtoneItem) picker.ringtoneList.getChildAt(2);
        assertTrue(bells.isChecked());
        assertFalse(picker.isFinishing());
        // The checked row takes the selected background; the other row stays on bg_light.
        assertSame(background(R.drawable.bg_ringtone_selected), bells.getBackground().getConstantState());
        assertSame(background(R.drawable.bg_light), chimes.getBackground().getConstantState());
        // The preview is the newest player created.
        assertTrue(players.get(players.size() - 1).isPlaying());

        // Clicking the checked row again picks it, and the picker finishes with its URI.
        bells.performClick();
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(soundUri(0), picked.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        shadowOf(set).receiveResult(toPicker, Activity.RESULT_OK, picked);
        // AlarmSet stored the picked Bells URI as the default alarm sound.
        assertEquals(soundUri(0), RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));

        // A sound checked once and left with the back key is picked as well.
        picker = Robolectric.buildActivity(RingtonePicker.class, toPicker).setup().get();
        idle();
        // Chimes is checked once; the back key then returns it as the pick.
        picker.ringtoneList.getChildAt(2).performClick();
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(soundUri(1), shadowOf(picker).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
    }

    @Test
    public void leavingWithNothingCheckedKeepsTheDefault() {
        installAlarmSounds();
        ActivityController<RingtonePicker> picker = Robolectric.buildActivity(RingtonePicker.class).setup();
        // Pausing is enough for the picker to set its result, and with nothing checked the result
        // has no picked URI.
        picker.pause();
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertNull(result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        AlarmSet set = Robolectric.buildActivity(AlarmSet.class).setup().get();
        // Delivered directly with request code 1. A result without a URI leaves the default at
        // Chimes.
        shadowOf(set).callOnActivityResult(1, Activity.RESULT_OK, result);
        assertEquals(soundUri(1), RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
    }
}
