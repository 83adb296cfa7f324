package org.talvavan.terminal.detect;

/**
 * A handle for a registered snapshot listener.
 */
public interface TerminalSubscription extends AutoCloseable {

    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
