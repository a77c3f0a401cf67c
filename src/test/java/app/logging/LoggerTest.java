/*
 * Checks through Robolectric's captured log that Logger calls reach the Android log tree for tag
 * BIGALARM. It covers a message already logged before the test body runs, formatted info,
 * unformatted debug, and an error that carries the very same throwable.
 */
package app.logging;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static boolean logged(Predicate<LogItem> item) {
        return ShadowLog.getLogsForTag("BIGALARM").stream().anyMatch(item);
    }

    @Test
    public void callsReachThePlantedAndroidLogTree() {
        assertTrue("review flow", logged(item -> "Init reviews success".equals(item.msg)));

        Logger.info("Alarm at %s", "7:30");
        // With no arguments the %s stays literal, because AndroidLogTree.format skips
        // String.format.
        Logger.debug("plain %s");
        Exception failure = new IllegalStateException("review");
        Logger.error(failure);
        assertTrue(logged(item -> item.type == Log.INFO && "Alarm at 7:30".equals(item.msg)));
        assertTrue(logged(item -> item.type == Log.DEBUG && "plain %s".equals(item.msg)));
        assertTrue(logged(item -> item.type == Log.ERROR && item.throwable == failure));
    }
}
