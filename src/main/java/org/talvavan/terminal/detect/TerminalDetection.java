/*
 * Wraps one TerminalCapabilities instance and tracks each snapshot listener registered through it,
 * so close() can cancel them together. A subscribe call first records an OwnedSubscription under
 * the owner lock, then registers that wrapper with the capabilities object outside the lock, and
 * finally hands it the returned delegate handle. The owner lock guards the list and closed flag;
 * each wrapper has its own monitor, on which close() waits until an in-flight registration ends,
 * so a delegate issued during shutdown is still closed.
 */
package org.talvavan.terminal.detect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Owns a {@link TerminalCapabilities} facade for a bounded object graph.
 *
 * <p>
 * Closing the detection owner prevents later registrations and cancels registrations that it issued. The supplied
 * capabilities facade is not closed; callers that own the facade should close it separately.
 */
public final class TerminalDetection implements AutoCloseable {

    private final TerminalCapabilities capabilities;
    /**
     * Created on first subscribe and set to null by close(); a handle removes itself from it when
     * it closes.
     */
    private List<OwnedSubscription> subscriptions;
    private boolean closed;

    private TerminalDetection(TerminalCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public static TerminalDetection environmentOnly() {
        return new TerminalDetection(TerminalCapabilities.detect());
    }

    public static TerminalDetection environmentOnly(Map<String, String> environment) {
        return new TerminalDetection(TerminalCapabilities.fromEnvironment(environment));
    }

    public static TerminalDetection managed(TerminalCapabilities capabilities) {
        return new TerminalDetection(capabilities == null
                ? TerminalCapabilities.fromEnvironment(Collections.emptyMap())
                : capabilities);
    }

    public TerminalCapabilities capabilities() {
        return capabilities;
    }

    public TerminalSubscription subscribe(Consumer<TerminalSnapshot> listener) {
        return subscribe(listener, null);
    }

    public TerminalSubscription subscribe(Consumer<TerminalSnapshot> listener, Executor executor) {
        return subscribeWithReplayBarrierForTests(listener, executor, null);
    }

    TerminalSubscription subscribeWithReplayBarrierForTests(
            Consumer<TerminalSnapshot> listener, Executor executor, Runnable beforeReplay) {
        Objects.requireNonNull(listener, "listener");
        // Capabilities receives this wrapper rather than the listener, so the wrapper's closed
        // flag can silence callbacks after close.
        OwnedSubscription owned = new OwnedSubscription(this, listener);
        synchronized (this) {
            // Once the owner is closed, the handle comes back already closed and is never
            // registered with capabilities.
            if (closed) {
                owned.rejectRegistration();
                return owned;
            }
            if (subscriptions == null) {
                subscriptions = new ArrayList<>();
            }
            subscriptions.add(owned);
        }

        try {
            // Called outside the owner lock, so that lock is not held while capabilities registers
            // the wrapper and may replay a snapshot.
            TerminalSubscription delegate = capabilities.subscribeWithReplayBarrierForTests(
                    owned, executor, beforeReplay);
            owned.finishRegistration(delegate);
            return owned;
        } catch (RuntimeException | Error e) {
            // Registration ends, releasing a concurrent close(), and the handle is closed and removed
            // from the owner before the failure is rethrown.
            owned.rejectRegistration();
            owned.close();
            throw e;
        }
    }

    private synchronized void remove(OwnedSubscription subscription) {
        if (subscriptions != null) {
            subscriptions.remove(subscription);
        }
    }

    @Override
    public void close() {
        List<OwnedSubscription> close;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (subscriptions == null) {
                return;
            }
            // The list is copied and detached under the lock and closed outside it, because each
            // subscription.close() calls remove(), which takes this lock, and may wait for a
            // registration still in progress.
            close = new ArrayList<>(subscriptions);
            subscriptions = null;
        }
        for (OwnedSubscription subscription : close) {
            subscription.close();
        }
    }

    private static final class OwnedSubscription implements TerminalSubscription, Consumer<TerminalSnapshot> {

        private final TerminalDetection owner;
        private final Consumer<TerminalSnapshot> listener;
        private final Object monitor = new Object();
        private final Thread registeringThread;
        private TerminalSubscription delegate;
        /**
         * True from construction until finishRegistration or rejectRegistration runs; a close() on
         * another thread waits while it is true.
         */
        private boolean registering = true;
        private volatile boolean closed;

        OwnedSubscription(TerminalDetection owner, Consumer<TerminalSnapshot> listener) {
            this.owner = owner;
            this.listener = listener;
            // Recorded so that a close() on the thread still inside registration does not wait on
            // its own registration forever.
            this.registeringThread = Thread.currentThread();
        }

        @Override
        public void accept(TerminalSnapshot snapshot) {
            if (!closed) {
                listener.accept(snapshot);
            }
        }

        private void rejectRegistration() {
            synchronized (monitor) {
                closed = true;
                registering = false;
                monitor.notifyAll();
            }
        }

        private void finishRegistration(TerminalSubscription subscription) {
            boolean close;
            synchronized (monitor) {
                delegate = subscription;
                registering = false;
                // If closed was set meanwhile, the new delegate is closed here too, covering a
                // close() that ran on the registering thread and found no delegate yet.
                close = closed;
                monitor.notifyAll();
            }
            if (close) {
                subscription.close();
            }
        }

        @Override
        public void close() {
            boolean interrupted = false;
            TerminalSubscription current;
            synchronized (monitor) {
                closed = true;
                // The wait ends when registration finishes or is rejected, both of which call
                // notifyAll; an interrupt is only recorded and the wait resumes, so close does not
                // return before the delegate is known.
                while (registering && registeringThread != Thread.currentThread()) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                current = delegate;
            }
            owner.remove(this);
            if (current != null) {
                current.close();
            }
            // Restores the interrupt status absorbed by the wait loop.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
