/*
 * Builds one immutable snapshot from environment variables and replays it once to each subscriber.
 * The snapshot has revision 0, a theme read from COLORFGBG and UNKNOWN for all three modes. Replay
 * runs on the given executor, or inline when there is none, and is dropped if the subscription or
 * this object is closed by the time it runs. close only sets a volatile flag. size is not part of
 * the snapshot and queries the terminal on every call.
 */
package org.talvavan.terminal.detect;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Capabilities of the terminal, held as one {@link TerminalSnapshot} that each new subscriber is handed.
 */
public final class TerminalCapabilities implements AutoCloseable {

    private final TerminalSnapshot snapshot;
    private volatile boolean closed;

    private TerminalCapabilities(TerminalSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public static TerminalCapabilities detect() {
        return fromEnvironment(System.getenv());
    }

    /** Environment-only detection: reads the variables and probes nothing. */
    public static TerminalCapabilities fromEnvironment(Map<String, String> environment) {
        return new TerminalCapabilities(new TerminalSnapshot(0L, theme(environment.get("COLORFGBG")), null, null,
                null, ModeSupport.UNKNOWN, ModeSupport.UNKNOWN, ModeSupport.UNKNOWN, 0, null));
    }

    /** The last {@code ;}-separated field of COLORFGBG is the background colour index. */
    private static TerminalTheme theme(String colorFgBg) {
        if (colorFgBg == null) {
            return TerminalTheme.UNKNOWN;
        }
        try {
            // Only the text after the last semicolon is parsed, or the whole value when there is
            // none: "0;default;7" gives 7 and LIGHT, "8" gives DARK, and "15;16" gives 16, which
            // falls in neither range, and so UNKNOWN.
            int background = Integer.parseInt(colorFgBg.substring(colorFgBg.lastIndexOf(';') + 1));
            if (background >= 0 && background <= 6 || background == 8) {
                return TerminalTheme.DARK;
            }
            if (background == 7 || background >= 9 && background <= 15) {
                return TerminalTheme.LIGHT;
            }
        } catch (NumberFormatException e) {
            // Not a colour index, such as "default".
        }
        return TerminalTheme.UNKNOWN;
    }

    /** Asks the terminal afresh on each call. */
    public Optional<TerminalSize> size() {
        return TerminalSizeQuery.query();
    }

    TerminalSubscription subscribeWithReplayBarrierForTests(
            Consumer<TerminalSnapshot> listener, Executor executor, Runnable beforeReplay) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // Runs before the replay is scheduled; if it throws, the exception propagates, nothing is
        // delivered and no handle is returned.
        if (beforeReplay != null) {
            beforeReplay.run();
        }
        // Checked when the replay runs, so closing the handle or this facade first stops it.
        Runnable replay = () -> {
            if (!cancelled.get() && !closed) {
                listener.accept(snapshot);
            }
        };
        if (executor != null) {
            executor.execute(replay);
        } else {
            replay.run();
        }
        // Closing the returned handle only sets the flag, so it stops a replay that has not yet
        // run but does not undo one that has.
        return () -> cancelled.set(true);
    }

    @Override
    public void close() {
        // The field is volatile so that a replay running on the executor's thread sees the close.
        closed = true;
    }
}
