/*
 * Tests TerminalSizeQuery's stty fallback by running a shell script named stty from a temporary
 * directory. It also covers the parsing of stty output, the controlling-terminal check on /proc
 * stat lines, and the Windows path where kernel32 cannot be used.
 */
package org.talvavan.terminal.detect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalSizeQueryTest {

    @TempDir
    Path dir;

    /**
     * Writes a /bin/sh script with the given body and marks it executable; its path is passed
     * where the stty command is expected.
     */
    private String fakeStty(String body) throws IOException {
        Path script = dir.resolve("stty");
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        assertTrue(script.toFile().setExecutable(true));
        return script.toString();
    }

    @Test
    void sttySizeFromAFakeStty() throws IOException {
        File dev = new File("/dev/null");
        // stty prints rows then columns, so "24 80" becomes {80, 24}, columns first.
        assertArrayEquals(new int[] { 80, 24 }, TerminalSizeQuery.querySttySize(dev, fakeStty("echo '24 80'"), 5000));
        long start = System.nanoTime();
        // A script that sleeps 30 seconds under a 300 ms limit gives null, and the elapsed-time
        // check shows the wait was cut short rather than run to the end.
        assertNull(TerminalSizeQuery.querySttySize(dev, fakeStty("exec sleep 30"), 300));
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
        // Valid output is ignored when the exit status is nonzero.
        assertNull(TerminalSizeQuery.querySttySize(dev, fakeStty("echo '24 80'; exit 1"), 5000));
        assertNull(TerminalSizeQuery.querySttySize(new File(dir.toFile(), "missing"), fakeStty("echo '24 80'"), 5000));
    }

    @Test
    void parseSttySize() {
        // Surrounding whitespace and a tab separator are accepted; the result is columns first, so
        // " 43\t132\n" gives {132, 43}.
        assertArrayEquals(new int[] { 132, 43 }, TerminalSizeQuery.parseSttySize(" 43\t132\n"));
        for (String bad : new String[] { "", "24 80 1", "0 80", "24 x" }) {
            assertNull(TerminalSizeQuery.parseSttySize(bad), bad);
        }
    }

    @Test
    void controllingTerminalFromStat() {
        // The seventh field is the tty number: 0 means no controlling terminal, and 34816 means
        // there is one.
        assertTrue(TerminalSizeQuery.hasNoControllingTerminal("42 (java) S 1 42 42 0 -1 4194560"));
        assertFalse(TerminalSizeQuery.hasNoControllingTerminal("42 (java) S 1 42 42 34816 42 4194560"));
        // The command name may itself contain ") " and "))", so the fields are counted from the
        // last closing parenthesis.
        assertTrue(TerminalSizeQuery.hasNoControllingTerminal("42 (a) b (c)) S 1 42 42 0 -1 4194560"));
        // A line too short to hold the tty field is not reported as lacking a controlling
        // terminal.
        assertFalse(TerminalSizeQuery.hasNoControllingTerminal("42 (java) S 1 42"));
    }

    @Test
    void windowsWithoutKernel32IsEmptyEachTime() {
        // Called twice to show that the failure repeats: each call gives empty rather than a
        // different outcome the second time.
        assertEquals(Optional.empty(), TerminalSizeQuery.query("Windows 10"));
        assertEquals(Optional.empty(), TerminalSizeQuery.query("Windows 10"));
    }
}
