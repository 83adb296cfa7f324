package org.talvavan.terminal.detect;

/** One open exchange with the terminal, opened by a {@link BoundedProbeTransport}. */
public interface TerminalProbeSession {
}
