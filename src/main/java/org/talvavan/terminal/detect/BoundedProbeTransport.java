package org.talvavan.terminal.detect;

import java.io.IOException;

/**
 * A terminal-response transport that understands an absolute {@link ProbeDeadline}.
 */
public interface BoundedProbeTransport extends TerminalProbeTransport {

    /**
     * Opens a probe session bounded by the given deadline.
     */
    TerminalProbeSession open(ProbeDeadline deadline) throws IOException;
}
