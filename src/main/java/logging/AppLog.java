/*
 * Collects log lines in one shared instance: each call writes to logcat and appends a timestamped
 * line to a bounded deque, which getLog and describe read back. The deque and the drop and
 * exception counters are all guarded by locking on the deque, so threads can log concurrently.
 */
package logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Every entry goes to android.util.Log and into a short in-memory history, which
 * getLog returns for the feedback mail. One shared instance is reachable under several names
 * (logger, instance, Logger, shared, log, tracker); they all write to the same history.
 */
public class AppLog {
    /**
     * Entries kept in memory; older ones are dropped first.
     */
    public static final int MAX_ENTRIES = 500;

    static final String DEFAULT_TAG = "GentleWakeup";

    public static final AppLog logger = new AppLog();
    /**
     * Aliases of logger, not separate instances.
     */
    public static final AppLog instance = logger;
    public static final AppLog Logger = logger;
    public static final AppLog shared = logger;
    public static final AppLog log = logger;
    public static final AppLog tracker = logger;

    /**
     * When set, nothing is fetched from the network; cached data is used instead.
     */
    public static boolean offlineMode = false;

    /**
     * Holds the oldest entry at the head, where append trims.
     */
    private final ArrayDeque<String> entries = new ArrayDeque<>();
    /**
     * Counts the entries trimmed so far; getLog shows this count so a reader knows the history is
     * cut.
     */
    private int droppedCount = 0;
    private int exceptionCount = 0;
    /**
     * SimpleDateFormat is not thread-safe, so timeFormatNow locks it.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    protected AppLog() {
    }

    public void log(String tag, String message) {
        // String.valueOf turns a null message into the text "null" for logcat.
        Log.d(toTag(tag), String.valueOf(message));
        append("D", tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(toTag(tag), String.valueOf(message));
        append("D", tag, message);
    }

    public void info(String tag, String message) {
        Log.i(toTag(tag), String.valueOf(message));
        append("I", tag, message);
    }

    public void e(String tag, String message) {
        Log.e(toTag(tag), String.valueOf(message));
        append("E", tag, message);
    }

    public void logException(Throwable throwable) {
        // Logcat gets the throwable itself, while the history gets its printed stack trace, causes
        // included.
        Log.e(DEFAULT_TAG, "exception", throwable);
        synchronized (entries) {
            exceptionCount++;
        }
        append("E", "exception", getStackTraceText(throwable));
    }

    public void exception(Throwable throwable) {
        logException(throwable);
    }

    public void error(Throwable throwable) {
        logException(throwable);
    }

    /**
     * Analytics-style event: kept in the log with the event name as tag.
     */
    public void logEvent(String event, String detail) {
        Log.i(toTag(event), String.valueOf(detail));
        // The history tag is prefixed with "event " so events stand apart from ordinary log lines,
        // while logcat uses the bare event name.
        append("I", "event " + event, detail);
    }

    /**
     * The in-memory history, oldest entry first, one entry per line.
     */
    public String getLog() {
        StringBuilder text = new StringBuilder();
        synchronized (entries) {
            // The dropped-entries note comes first, before the oldest kept entry.
            if (droppedCount > 0) {
                text.append("(").append(droppedCount).append(" older entries dropped)\n");
            }
            for (String entry : entries) {
                text.append(entry).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * A one-line summary of the log state for error reports.
     */
    public String describe() {
        synchronized (entries) {
            return "log entries=" + entries.size() + ", dropped=" + droppedCount
                    + ", exceptions=" + exceptionCount + ", offlineMode=" + offlineMode;
        }
    }

    /**
     * The printed stack trace of throwable, or an empty string for null.
     */
    public static String getStackTraceText(Throwable throwable) {
        // Returning "" for null lets callers append the result without a check.
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private void append(String level, String tag, String message) {
        // Built outside the lock; a null tag becomes empty here, while logcat uses DEFAULT_TAG for
        // it instead.
        String entry = timeFormatNow() + " " + level + "/" + (tag == null ? "" : tag) + ": " + message;
        synchronized (entries) {
            entries.addLast(entry);
            // With 500 entries held, the 501st pushes out the oldest and droppedCount rises by 1.
            while (entries.size() > MAX_ENTRIES) {
                entries.removeFirst();
                droppedCount++;
            }
        }
    }

    private String timeFormatNow() {
        synchronized (timeFormat) {
            return timeFormat.format(new Date());
        }
    }

    private static String toTag(String tag) {
        return tag == null || tag.isEmpty() ? DEFAULT_TAG : tag;
    }
}
