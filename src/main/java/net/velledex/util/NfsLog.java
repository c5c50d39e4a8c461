package net.velledex.util;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

/**
 * The log of the NFS and RPC code, on the platform logger {@code net.velledex}.
 * Messages are {@link String#format} patterns, formatted only when their level
 * is enabled.
 */
public final class NfsLog {
    private static final Logger LOG = System.getLogger("net.velledex");

    private NfsLog() {
    }

    public static void trace(String format, Object... args) {
        log(Level.TRACE, null, format, args);
    }

    public static void debug(String format, Object... args) {
        log(Level.DEBUG, null, format, args);
    }

    public static void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public static void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public static void error(Throwable thrown, String format, Object... args) {
        log(Level.ERROR, thrown, format, args);
    }

    private static void log(Level level, Throwable thrown, String format, Object... args) {
        if (LOG.isLoggable(level)) {
            LOG.log(level, String.format(format, args), thrown);
        }
    }
}
