/*
 * Checks the app's self-sizing views: the button that fits its text to its bounds, and the big
 * clock on the home and alert screens. The button is measured and laid out by hand at exact sizes,
 * so each layout pass can be watched changing the text size. The clock tests build real
 * activities, then read the shown time, the AM/PM marker and the text size, and check that the
 * home clock stops observing system settings once destroyed.
 */
package cz.seldevia.alarm;

import static cz.seldevia.alarm.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give real text measurement, which the size-fitting results depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * Starts every button at 60 px text and forces an exact measure and layout, since the fitting
     * is expected to react to the laid-out bounds.
     */
    private static ResizeButton laidOut(String text, int width, int height) {
        ResizeButton button = new ResizeButton(app());
        button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
        button.setText(text);
        button.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, width, height);
        return button;
    }

    @Test
    public void resizeButtonShrinksTextToFitAndEllipsizesAtMinimum() {
        // At 400 by 40 px, 60 px text does not fit, so it must shrink, yet it still fits before
        // reaching the 20 px floor, so nothing is cut.
        ResizeButton fits = laidOut("Snooze", 400, 40);
        assertTrue(fits.getTextSize() < 60);
        assertTrue(fits.getTextSize() > 20);
        assertEquals("Snooze", fits.getText().toString());
        // Given room again, the text grows back to its full size.
        fits.layout(0, 0, 400, 200);
        assertEquals(60, fits.getTextSize(), 0);

        // At 120 by 30 px the text overflows even at the 20 px floor, so it stays at 20 and is
        // ellipsized.
        ResizeButton cut = laidOut("Snooze the alarm for a while", 120, 30);
        assertEquals(20, cut.getTextSize(), 0);
        assertTrue(cut.getText().toString().endsWith("..."));
    }

    @Test
    public void homeClockShowsTheStoredTimeStatically() {
        // 15:05 should be shown in 12-hour form as 3:05 with a PM marker.
        storeAlarm(15, 5, false, false);
        ActivityController<AlarmHome> controller = Robolectric.buildActivity(AlarmHome.class).setup();
        AlarmHome home = controller.get();
        idle();
        assertEquals("3:05", text(home, R.id.bc_time));
        assertEquals("PM", text(home, R.id.bc_format));
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 3);
        ((BigClockWidget) home.findViewById(R.id.alarmTime)).setStaticTime(morning.getTimeInMillis());
        assertEquals("AM", text(home, R.id.bc_format));

        // The clock listens to the settings only while it is shown.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void alertClockShowsTheTimeNowShrunkToFit() {
        // Truncates to whole seconds, e.g. 12:34:56.789 becomes 12:34:56.000; the next second is
        // also accepted in case the clock ticks during setup.
        long before = System.currentTimeMillis() / 1000 * 1000;
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class).setup().get();
        idle();
        String shown = text(alert, R.id.bc_time);
        assertTrue(shown, shown.equals(DateFormat.format("h:mm:ss", before).toString())
                || shown.equals(DateFormat.format("h:mm:ss", before + 1000).toString()));

        TextView time = alert.findViewById(R.id.bc_time);
        View clock = (View) time.getParent();
        // The full size is 120 sp in pixels for this screen; the shown text must be smaller and
        // must fit inside its parent.
        float fullSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 120, app().getResources().getDisplayMetrics());
        assertTrue(time.getTextSize() < fullSize);
        assertTrue(time.getHeight() <= clock.getHeight());
    }
}
