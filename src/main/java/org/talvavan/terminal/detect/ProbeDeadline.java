/*
 * Holds one fixed point on the System.nanoTime clock and reports the time left until it, so
 * repeated checks share a single budget.
 */
package org.talvavan.terminal.detect;

import java.util.concurrent.TimeUnit;

/** Absolute monotonic deadline for a terminal query. */
public final class ProbeDeadline {

    private final long deadlineNanos;

    private ProbeDeadline(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    public static ProbeDeadline after(long timeout, TimeUnit unit) {
        return new ProbeDeadline(System.nanoTime() + unit.toNanos(timeout));
    }

    public static ProbeDeadline expired() {
        return new ProbeDeadline(System.nanoTime() - 1L);
    }

    public long remainingNanos() {
        long remaining = deadlineNanos - System.nanoTime();
        // Time left is clamped at 0 once the point passes, which is what isExpired tests; a
        // deadline from expired() yields 0 at once.
        return remaining <= 0 ? 0L : remaining;
    }

    public long remainingMillis() {
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos());
    }

    public boolean isExpired() {
        return remainingNanos() == 0L;
    }
}
