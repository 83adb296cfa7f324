package org.talvavan.terminal.detect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.talvavan.terminal.tty.impl.WinConsoleNative;

/**
 * Queries the terminal size from the controlling terminal: the Windows console on Windows, otherwise FFM with a
 * {@code stty size} fallback.
 */
final class TerminalSizeQuery {

    /** Used as stdin of the {@code stty size} fallback. */
    static final File DEV_TTY = new File("/dev/tty");

    /**
     * Upper bound on the stty child process, in milliseconds.
     */
    static final long STTY_TIMEOUT_MS = 2000L;
    /**
     * Resolved once by reflection. A race between threads only repeats the lookup, and both fields
     * hold the same result.
     */
    private static volatile Class<?> cachedFfmSizeClass;
    private static volatile Method cachedFfmSizeQuery;

    private TerminalSizeQuery() {
    }

    /**
     * Windows console on Windows; otherwise FFM, then {@code stty size} fallback.
     */
    static Optional<TerminalSize> query() {
        return query(System.getProperty("os.name", ""));
    }

    static Optional<TerminalSize> query(String osName) {
        final String lower = osName == null ? "" : osName.toLowerCase();
        // Any OS name containing "win" uses the Windows console only, with no FFM or stty
        // fallback.
        if (lower.contains("win")) {
            return queryWindowsSize();
        }
        // stty runs only when FFM gives null.
        int[] dims = queryFfmSize();
        if (dims == null) {
            dims = querySttySize();
        }
        return toSize(dims);
    }

    /**
     * Converts {@code {columns, rows}} or null into a validated {@link TerminalSize}.
     */
    static Optional<TerminalSize> toSize(int[] dims) {
        if (dims == null || dims.length != 2) {
            return Optional.empty();
        }
        final int width = dims[0];
        final int height = dims[1];
        if (width <= 0 || height <= 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(new TerminalSize(width, height));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Queries the Unix terminal size via {@link FfmTerminalSize#query()}. Returns {@code {columns, rows}} when FFM is
     * available, or null when unavailable.
     */
    static int[] queryFfmSize() {
        try {
            Class<?> ffm = cachedFfmSizeClass;
            Method query = cachedFfmSizeQuery;
            if (ffm == null || query == null) {
                // Loaded by name, so this class still links where FFM is unavailable; LinkageError
                // then yields null and stty is tried.
                ffm = Class.forName("org.talvavan.terminal.detect.FfmTerminalSize");
                query = ffm.getDeclaredMethod("query");
                query.setAccessible(true);
                cachedFfmSizeClass = ffm;
                cachedFfmSizeQuery = query;
            }
            return (int[]) query.invoke(null);
        } catch (LinkageError | Exception ignored) {
            return null;
        }
    }

    /**
     * Queries the Windows console size via Win32. Returns an empty result on failure.
     */
    static Optional<TerminalSize> queryWindowsSize() {
        try {
            // -11 = STD_OUTPUT_HANDLE
            long out = WinConsoleNative.getStdHandle(-11);
            // -1 is treated as an invalid handle.
            if (out == -1L) {
                return Optional.empty();
            }
            return toSize(WinConsoleNative.getConsoleSize(out));
        } catch (UnsatisfiedLinkError | ExceptionInInitializerError | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Runs {@code stty size} with {@code /dev/tty} as stdin. Returns {@code {columns, rows}}, or null when
     * unavailable.
     */
    static int[] querySttySize() {
        // Avoids spawning stty when Linux reports no controlling terminal.
        if (hasNoControllingTerminal()) {
            return null;
        }
        return querySttySize(DEV_TTY, "stty", STTY_TIMEOUT_MS);
    }

    /**
     * Returns true on Linux only when this process has no controlling terminal (tty_nr == 0); then
     * {@code stty size < /dev/tty} is skipped. Foreground TTYs (tty_nr != 0) return false so stty keeps working.
     *
     * @return true iff stat is readable, tty_nr is present, and tty_nr == 0 (no controlling terminal).
     */
    static boolean hasNoControllingTerminal() {
        final String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("linux")) {
            return false;
        }
        // Reads at most 512 bytes. tty_nr is field 7, near the start of the line; if it is cut
        // off, parsing fails and the result is false.
        final byte[] buf = new byte[512];
        int total = 0;
        try (FileInputStream in = new FileInputStream("/proc/self/stat")) {
            int n;
            while (total < buf.length
                    && (n = in.read(buf, total, buf.length - total)) != -1) {
                total += n;
            }
        } catch (IOException | RuntimeException e) {
            // procfs unreadable: do not skip the stty path.
            return false;
        }
        if (total <= 0) {
            return false;
        }
        // /proc stat is ASCII.
        return hasNoControllingTerminal(new String(buf, 0, total, StandardCharsets.US_ASCII));
    }

    static boolean hasNoControllingTerminal(String stat) {
        if (stat == null) {
            return false;
        }
        // Fields after the closing paren of comm: pid(1) comm(2) state(3) ppid(4) pgrp(5)
        // session(6) tty_nr(7) ...
        int commEnd = stat.lastIndexOf(')');
        if (commEnd < 0) {
            return false;
        }
        int pos = commEnd + 1;
        final int end = stat.length();
        // Skips state, ppid, pgrp and session; the next field is tty_nr.
        for (int f = 0; f < 4; f++) {
            pos = skipBlank(stat, pos, end);
            if (pos < 0) {
                return false;
            }
            pos = skipField(stat, pos, end);
            if (pos < 0) {
                return false;
            }
        }
        pos = skipBlank(stat, pos, end);
        if (pos < 0) {
            return false;
        }
        final int valueStart = pos;
        pos = skipField(stat, pos, end);
        if (pos < 0) {
            return false;
        }
        try {
            // For "... ) S 1 42 42 0 -1 ...", tty_nr is "0", so the result is true; any non-zero
            // value or non-number gives false.
            return Long.parseLong(stat.substring(valueStart, pos)) == 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int skipBlank(String stat, int pos, int end) {
        while (pos < end) {
            char c = stat.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return pos;
            }
            pos++;
        }
        // -1 means the input ended, so a missing field gives false.
        return -1;
    }

    private static int skipField(String stat, int pos, int end) {
        while (pos < end) {
            char c = stat.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * Runs {@code stty size} with the given tty as stdin, bounded by {@code timeoutMs}.
     *
     * @param dev the {@code /dev/tty} file.
     * @param stty the {@code stty} command.
     * @param timeoutMs timeout in milliseconds.
     * @return {@code {columns, rows}} from stty stdout on success, or null. Never throws.
     */
    static int[] querySttySize(File dev, String stty, long timeoutMs) {
        // No tty file means there is nothing to redirect from, so stty is not started.
        if (dev == null || !dev.exists()) {
            return null;
        }
        try {
            final ProcessBuilder pb = new ProcessBuilder(stty, "size")
                    .redirectInput(dev);
            final ProcessRunner.Result result = ProcessRunner.execute(pb, timeoutMs);
            // A timeout or non-zero exit is treated as no size.
            if (result == null || result.timedOut() || result.exitCode() != 0) {
                return null;
            }
            final byte[] out = result.output();
            if (out == null) {
                return null;
            }
            return parseSttySize(new String(out, StandardCharsets.US_ASCII));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Parses {@code stty size} stdout ({@code ROWS COLUMNS}) into {@code {columns, rows}}, or null on any
     * malformed/short/negative/zero output.
     */
    static int[] parseSttySize(String output) {
        if (output == null) {
            return null;
        }
        final String trimmed = output.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // For "24 80\n", parts are ["24", "80"] and the result is {80, 24}.
        final String[] parts = trimmed.split("\\s+");
        if (parts.length != 2) {
            return null;
        }
        try {
            final int rows = Integer.parseInt(parts[0]);
            final int cols = Integer.parseInt(parts[1]);
            if (rows <= 0 || cols <= 0) {
                return null;
            }
            // contract order: {columns, rows}
            return new int[] { cols, rows };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
