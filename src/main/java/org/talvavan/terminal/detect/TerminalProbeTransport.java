package org.talvavan.terminal.detect;

/** A transport that carries terminal queries and their responses. */
public interface TerminalProbeTransport {
}
