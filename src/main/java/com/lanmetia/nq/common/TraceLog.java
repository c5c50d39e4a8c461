package com.lanmetia.nq.common;

/**
 * Method entry and exit tracing. A call is recorded on standard error when its level is at most
 * the threshold given by the system property {@code nq.trace} (default 0: nothing is recorded);
 * each line names the calling class and method.
 */
public final class TraceLog {

    private static final TraceLog INSTANCE = new TraceLog(Integer.getInteger("nq.trace", 0));

    private final int threshold;

    private TraceLog(int threshold) {
        this.threshold = threshold;
    }

    /** @return the process-wide trace log */
    public static TraceLog get() {
        return INSTANCE;
    }

    /** Records entry into the calling method. */
    public void enter(int level) {
        record("enter", "", level);
    }

    /** Records entry into the calling method, with its arguments described in {@code text}. */
    public void enter(String text, int level) {
        record("enter", text, level);
    }

    /** Records exit from the calling method. */
    public void exit(int level) {
        record("exit", "", level);
    }

    /** Records exit from the calling method, with its result described in {@code text}. */
    public void exit(String text, int level) {
        record("exit", text, level);
    }

    /** Records exit from the calling method, with {@code text} followed by {@code value}. */
    public void exit(String text, Object value, int level) {
        if (level <= threshold) {
            record("exit", text + value, level);
        }
    }

    private void record(String event, String text, int level) {
        if (level > threshold) {
            return;
        }
        String caller = StackWalker.getInstance()
                .walk(frames -> frames.dropWhile(f -> f.getClassName().equals(TraceLog.class.getName()))
                        .findFirst()
                        .map(f -> f.getClassName() + "." + f.getMethodName())
                        .orElse("?"));
        System.err.println("[nq " + level + "] " + event + " " + caller + (text.isEmpty() ? "" : ": " + text));
    }
}
