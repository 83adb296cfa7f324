/*
 * Immutable set of three independent grants (terminal queries, IDE file reads, platform
 * subprocesses), built through all(), none() or of() and read back through the matching allow
 * accessors.
 */
package org.talvavan.terminal.detect;

/**
 * Host/application authority for terminal detection operations.
 *
 * <p>
 * These permissions grant authority only. They do not themselves prove that a transport is usable.
 */
public final class ProbePermissions {

    private final boolean terminalQuery;
    private final boolean ideFiles;
    private final boolean platformSubprocess;

    private ProbePermissions(boolean terminalQuery, boolean ideFiles, boolean platformSubprocess) {
        this.terminalQuery = terminalQuery;
        this.ideFiles = ideFiles;
        this.platformSubprocess = platformSubprocess;
    }

    public static ProbePermissions all() {
        return new ProbePermissions(true, true, true);
    }

    public static ProbePermissions none() {
        return new ProbePermissions(false, false, false);
    }

    /**
     * Arguments map in order onto allowTerminalQuery, allowIdeFiles and allowPlatformSubprocess;
     * for example of(true, false, false) grants only terminal queries.
     */
    public static ProbePermissions of(boolean terminalQuery, boolean ideFiles, boolean platformSubprocess) {
        return new ProbePermissions(terminalQuery, ideFiles, platformSubprocess);
    }

    public boolean allowTerminalQuery() {
        return terminalQuery;
    }

    public boolean allowIdeFiles() {
        return ideFiles;
    }

    public boolean allowPlatformSubprocess() {
        return platformSubprocess;
    }
}
