package org.talvavan.terminal.detect;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Queries the Unix terminal size via ioctl(TIOCGWINSZ) on /dev/tty.
 * Returns null when unavailable (no FFM, no tty, or any error).
 */
final class FfmTerminalSize {
    private FfmTerminalSize() {}

    /** @return {columns, rows} or null */
    static int[] query() {
        // Checked first so no native call is attempted when the ABI is unsupported or native
        // access is off; null sends the caller to its fallback.
        if (!FfmPosix.IS_SUPPORTED_ABI || !FfmPosix.isNativeAccessEnabled()) {
            return null;
        }
        // The confined arena frees the winsize buffer and the path string when the block exits, on
        // every return path.
        try (Arena arena = Arena.ofConfined()) {
            // flags 0 = O_RDONLY
            int fd = FfmPosix.open("/dev/tty", 0, arena);
            if (fd < 0) {
                return null;
            }
            try {
                // struct winsize { unsigned short ws_row, ws_col, ws_xpixel, ws_ypixel; } = 8 bytes.
                MemorySegment ws = arena.allocate(8, 2);
                int rc = FfmPosix.ioctl(fd, FfmPosix.TIOCGWINSZ, ws);
                if (rc != 0) {
                    return null;
                }
                // ws_row sits at offset 0 and ws_col at offset 2; a value above 32767 reads as a
                // negative short and is rejected below.
                short rows = ws.get(ValueLayout.JAVA_SHORT, 0);
                short cols = ws.get(ValueLayout.JAVA_SHORT, 2);
                if (rows <= 0 || cols <= 0) {
                    return null;
                }
                // Returned as {columns, rows}, the reverse of the struct order.
                return new int[] { cols, rows };
            } finally {
                try {
                    FfmPosix.close(fd);
                } catch (IOException ignored) {
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
