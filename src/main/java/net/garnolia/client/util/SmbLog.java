package net.garnolia.client.util;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.text.MessageFormat;

/**
 * The SMB client's log: debug and warning messages go to the platform logger named after the
 * class; trace messages (every PDU) go to standard error when {@code -Dsmb3.trace=true} is set.
 * Patterns use {@link MessageFormat} placeholders such as {@code {0}}.
 */
public final class SmbLog {

    /** The system property that turns on PDU tracing. */
    private static final String TRACE_PROPERTY = "smb3.trace";

    private final String name;
    private final Logger logger;

    private SmbLog(String name) {
        this.name = name;
        this.logger = System.getLogger(name);
    }

    public static SmbLog of(Class<?> type) {
        return new SmbLog(type.getName());
    }

    /** Whether {@code -Dsmb3.trace=true} is set, so callers can skip building dumps. */
    public static boolean traceEnabled() {
        return Boolean.getBoolean(TRACE_PROPERTY);
    }

    public void debug(String pattern, Object... args) {
        if (logger.isLoggable(Level.DEBUG)) {
            logger.log(Level.DEBUG, format(pattern, args));
        }
    }

    public void trace(String pattern, Object... args) {
        if (traceEnabled()) {
            System.err.println("[" + name + "] " + format(pattern, args));
        }
    }

    public void warn(String message, Throwable thrown) {
        logger.log(Level.WARNING, message, thrown);
    }

    /** Arguments are turned into text first, so numbers print without grouping separators. */
    private static String format(String pattern, Object[] args) {
        Object[] text = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            text[i] = String.valueOf(args[i]);
        }
        return MessageFormat.format(pattern, text);
    }
}
