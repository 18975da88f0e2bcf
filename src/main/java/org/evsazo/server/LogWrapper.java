package org.evsazo.server;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Static logging front: every message passes the level set here (args[2] or POST /api/level)
 * before it reaches slf4j.
 */
public final class LogWrapper {

    private static volatile Level logLevel = Level.INFO;

    private static final int DUMP_LINE_BYTES = 16;

    private LogWrapper() {
    }

    public static Level getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(Level level) {
        if (null != level) logLevel = level;
    }

    /** Level by its name, case insensitive. */
    public static Level strToLevel(String level) {
        for (Level l : Level.values()) {
            if (l.name().equalsIgnoreCase(level)) return l;
        }
        throw new IllegalArgumentException("Unknown log level: " + level);
    }

    private static boolean enabled(Level level) {
        return level.compareTo(logLevel) <= 0;
    }

    /** Logs with slf4j {} placeholders; a trailing Throwable is logged with its stack trace. */
    public static void log(Logger log, Level level, String format, Object... args) {
        if (enabled(level)) log.atLevel(level).log(format, args);
    }

    public static void logException(Logger log, Throwable t) {
        if (enabled(Level.ERROR)) log.atLevel(Level.ERROR).setCause(t).log(String.valueOf(t));
    }

    /** Logs a request that is about to be made. */
    public static void logRequest(Logger log, HttpURLConnection conn) {
        log(log, Level.DEBUG, "Request {} {}", conn.getRequestMethod(), conn.getURL());
    }

    /** Logs the status and headers of a response; the body is left unread. */
    public static void logRequestResponse(Logger log, HttpURLConnection conn) {
        if (!enabled(Level.DEBUG)) return;
        try {
            log(log, Level.DEBUG, "Response of {} {}: {} {} {}", conn.getRequestMethod(), conn.getURL(),
                    conn.getResponseCode(), conn.getResponseMessage(), conn.getHeaderFields());
        } catch (Exception e) {
            logException(log, e);
        }
    }

    /**
     * Logs a hex dump, 16 bytes a line: a 5 character offset prefix, the hex bytes, then "  |" and
     * the printable text.
     */
    public static void dumpBytes(Logger log, Level level, String title, byte[] data) {
        if (!enabled(level) || null == data) return;
        StringBuilder sb = new StringBuilder(title).append(" (").append(data.length).append(" bytes)");
        for (int off = 0; off < data.length; off += DUMP_LINE_BYTES) {
            sb.append(System.lineSeparator()).append(String.format("%04x:", off & 0xffff));
            StringBuilder text = new StringBuilder();
            for (int i = off; i < off + DUMP_LINE_BYTES; i++) {
                if (i < data.length) {
                    sb.append(String.format(" %02x", data[i]));
                    text.append(data[i] >= 0x20 && data[i] < 0x7f ? (char) data[i] : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append("  |").append(text);
        }
        log.atLevel(level).log(sb.toString());
    }

    public static void dumpStr(Logger log, Level level, String str) {
        if (null != str) dumpBytes(log, level, "String", str.getBytes(StandardCharsets.UTF_8));
    }
}
