package app.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards log calls to all planted logging trees.
 */
public final class Logger {
    /**
     * Shared zero-length array so an empty forest needs no allocation and the fan-out loops simply
     * run zero times.
     */
    private static final LogTree[] EMPTY_TREES = new LogTree[0];
    private static final List<LogTree> FOREST = new ArrayList<LogTree>();

    /** A {@link LogTree} that forwards every call to all planted trees. */
    private static final LogTree TREE_OF_SOULS = new LogTree() {
        @Override
        public void debug(final String message, final Object... args) {
            // Iterates the array read once from the volatile field, so a concurrent replacement of
            // the array never affects a loop already running.
            for (final LogTree tree : trees) {
                tree.debug(message, args);
            }
        }

        @Override
        public void error(final Throwable t) {
            for (final LogTree tree : trees) {
                tree.error(t);
            }
        }

        @Override
        public void info(final String message, final Object... args) {
            for (final LogTree tree : trees) {
                tree.info(message, args);
            }
        }
    };

    /** Array containing all planted trees. */
    static volatile LogTree[] trees = EMPTY_TREES;

    /** Log a debug message with optional format args. */
    public static void debug(final String message, final Object... args) {
        TREE_OF_SOULS.debug(message, args);
    }

    /** Log an error. */
    public static void error(final Throwable t) {
        TREE_OF_SOULS.error(t);
    }

    /** Adds a tree that receives every following log call. */
    public static void plant(final LogTree tree) {
        synchronized (FOREST) {
            FOREST.add(tree);
            trees = FOREST.toArray(EMPTY_TREES);
        }
    }

    /** Log an info message with optional format args. */
    public static void info(final String message, final Object... args) {
        TREE_OF_SOULS.info(message, args);
    }

    /** Set of methods which log information. */
    public abstract static class LogTree {
        /**
         * Per-thread value, so each thread keeps its own tag without locking.
         */
        private final ThreadLocal<String> tag = new ThreadLocal<>();

        abstract public void debug(final String message, final Object... args);
        abstract public void error(final Throwable t);
        abstract public void info(final String message, final Object... args);
    }
}
