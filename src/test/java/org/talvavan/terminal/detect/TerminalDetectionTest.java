/*
 * Exercises the detection facade through its replay-on-subscribe behaviour. Cases cover the theme
 * derived from COLORFGBG and closing a subscription, the detection or the underlying capabilities
 * before a queued replay runs. They also cover managed detections with and without capabilities, a
 * concurrent close during a failing registration, and ProbeDeadline arithmetic.
 */
package org.talvavan.terminal.detect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TerminalDetectionTest {

    /**
     * Subscribes without an executor, so the replay is expected to run inline; the helper asserts
     * that exactly one snapshot arrived and returns it.
     */
    private static TerminalSnapshot replay(TerminalDetection detection) {
        List<TerminalSnapshot> seen = new ArrayList<>();
        detection.subscribe(seen::add);
        assertEquals(1, seen.size());
        return seen.get(0);
    }

    @Test
    void themeFollowsColorFgBg() {
        // The last field decides each case: "15;0" ends in 0 and gives DARK, "0;15" ends in 15 and
        // gives LIGHT, and "15;16" ends in 16, outside both ranges, and gives UNKNOWN.
        Map<String, TerminalTheme> cases = Map.of("15;0", TerminalTheme.DARK, "0;15", TerminalTheme.LIGHT,
                "0;default;7", TerminalTheme.LIGHT, "default", TerminalTheme.UNKNOWN, "15;16", TerminalTheme.UNKNOWN);
        cases.forEach((value, theme) -> {
            try (TerminalDetection detection = TerminalDetection.environmentOnly(Map.of("COLORFGBG", value))) {
                TerminalSnapshot snapshot = replay(detection);
                assertEquals(theme, snapshot.theme(), value);
                assertEquals(0L, snapshot.revision());
                assertEquals(ModeSupport.UNKNOWN, snapshot.mode2026Support());
                assertEquals(ModeSupport.UNKNOWN, snapshot.mode2048Support());
            }
        });
        assertEquals(TerminalTheme.UNKNOWN, replay(TerminalDetection.environmentOnly(Map.of())).theme());
    }

    @Test
    void closingBeforeAQueuedReplayRunsDeliversNothing() {
        List<Runnable> queue = new ArrayList<>();
        List<TerminalSnapshot> seen = new ArrayList<>();
        TerminalDetection detection = TerminalDetection.environmentOnly(Map.of());
        // The first subscription is closed before its queued replay runs, and the second is
        // stopped by closing the detection; both replays are still queued, and running them
        // delivers nothing.
        detection.subscribe(seen::add, queue::add).close();
        detection.subscribe(seen::add, queue::add);
        detection.close();
        assertEquals(2, queue.size());
        queue.forEach(Runnable::run);
        assertTrue(seen.isEmpty());
    }

    @Test
    void closedCapabilitiesReplayNothing() {
        TerminalCapabilities capabilities = TerminalCapabilities.fromEnvironment(Map.of());
        List<Runnable> queue = new ArrayList<>();
        List<TerminalSnapshot> seen = new ArrayList<>();
        // Closing the capabilities directly, not the detection, stops the queued replay, and a
        // later inline subscribe on the same capabilities also delivers nothing.
        TerminalDetection.managed(capabilities).subscribe(seen::add, queue::add);
        capabilities.close();
        queue.forEach(Runnable::run);
        TerminalDetection.managed(capabilities).subscribe(seen::add);
        assertTrue(seen.isEmpty());
    }

    @Test
    void subscribeAfterCloseDeliversNothingAndManagedNullStillDelivers() {
        TerminalDetection detection = TerminalDetection.environmentOnly(Map.of("COLORFGBG", "15;0"));
        detection.close();
        List<TerminalSnapshot> seen = new ArrayList<>();
        TerminalSubscription subscription = detection.subscribe(seen::add);
        assertNotNull(subscription);
        subscription.close();
        assertTrue(seen.isEmpty());

        TerminalCapabilities capabilities = TerminalCapabilities.fromEnvironment(Map.of("COLORFGBG", "15;0"));
        TerminalDetection.managed(capabilities).close();
        // The detection does not close the capabilities it was handed.
        assertEquals(TerminalTheme.DARK, replay(TerminalDetection.managed(capabilities)).theme());
        // A managed detection over null still replays a snapshot, and its theme is UNKNOWN.
        assertEquals(TerminalTheme.UNKNOWN, replay(TerminalDetection.managed(null)).theme());
    }

    @Test
    void failedRegistrationReleasesAConcurrentOwnerClose() throws InterruptedException {
        TerminalDetection detection = TerminalDetection.environmentOnly(Map.of());
        Thread closer = new Thread(detection::close);
        // Daemon, so a close that never returns cannot keep the test JVM running.
        closer.setDaemon(true);
        assertThrows(IllegalStateException.class, () -> detection.subscribeWithReplayBarrierForTests(s -> {
        }, null, () -> {
            closer.start();
            // Waits until the closer thread is WAITING, which the test takes as close being held
            // back by the registration still in progress; only then does the registration throw.
            while (closer.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            throw new IllegalStateException("registration failed");
        }));
        // The closer must finish within five seconds once the failed registration has released it.
        closer.join(5_000);
        assertFalse(closer.isAlive());
    }

    @Test
    void probeDeadline() {
        ProbeDeadline expired = ProbeDeadline.expired();
        assertTrue(expired.isExpired());
        assertEquals(0L, expired.remainingNanos());
        ProbeDeadline later = ProbeDeadline.after(1, TimeUnit.HOURS);
        assertFalse(later.isExpired());
        // The assertion allows a minute of slack for time elapsed since the deadline was created.
        assertTrue(later.remainingMillis() > TimeUnit.MINUTES.toMillis(59));
    }
}
