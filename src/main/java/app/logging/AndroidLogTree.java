/*
 * Routes debug, info and error calls to android.util.Log under the tag given at construction.
 * Messages pass through format first, and errors log the fixed text "Error" with the throwable
 * attached.
 */
package app.logging;

import android.util.Log;

/**
 * A {@link Logger.LogTree} that writes every call to the Android log under one tag.
 */
public class AndroidLogTree extends Logger.LogTree {
    private final String tag;

    public AndroidLogTree(final String tag) {
        this.tag = tag;
    }

    private static String format(final String message, final Object... args) {
        // With no arguments the message is left untouched, so "plain %s" is logged exactly as
        // written.
        return args.length == 0 ? message : String.format(message, args);
    }

    @Override
    public void debug(final String message, final Object... args) {
        Log.d(tag, format(message, args));
    }

    @Override
    public void error(final Throwable t) {
        Log.e(tag, "Error", t);
    }

    @Override
    public void info(final String message, final Object... args) {
        Log.i(tag, format(message, args));
    }
}
