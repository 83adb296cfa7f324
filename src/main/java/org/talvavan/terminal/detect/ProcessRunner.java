/*
 * Starts the builder's process with standard error discarded and waits up to the given
 * milliseconds. It reports either a timeout or the exit code together with all of standard output.
 */
package org.talvavan.terminal.detect;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Runs a short child process with a bounded wait. */
final class ProcessRunner {

    /** {@code output} is the child's standard output; it is null when the child timed out. */
    record Result(boolean timedOut, int exitCode, byte[] output) {
    }

    private ProcessRunner() {
    }

    static Result execute(ProcessBuilder pb, long timeoutMs) throws IOException, InterruptedException {
        // Standard error is not part of the result, and a discarded stream cannot fill up and block the child.
        Process process = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // On a timeout the exit code is -1 and the output is null, so callers must check
            // timedOut before they read output.
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                return new Result(true, -1, null);
            }
            return new Result(false, process.exitValue(), process.getInputStream().readAllBytes());
        } finally {
            // Runs on every path, including a timeout and an interrupted wait, so no child is left
            // running after execute returns.
            process.destroyForcibly();
        }
    }
}
