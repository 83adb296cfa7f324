/*
 * Calls kernel32's GetStdHandle and GetConsoleScreenBufferInfo through FFM, linking a fresh
 * downcall handle for each call. The library lookup is cached in a volatile field after the first
 * success and is bound to the global arena, so the library stays loaded. getConsoleSize turns the
 * visible window rectangle into a width and a height.
 */
package org.talvavan.terminal.tty.impl;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;

/**
 * Win32 console calls into kernel32 through FFM. kernel32 is looked up on use, not when the class is initialised:
 * where it cannot be loaded, every call throws a {@link RuntimeException} and the class stays usable.
 */
public final class WinConsoleNative {

    private static volatile SymbolLookup kernel32;

    private WinConsoleNative() {
    }

    public static long getStdHandle(int nStdHandle) {
        // The returned pointer is handed back as its raw address; getConsoleSize turns it back
        // into a segment with MemorySegment.ofAddress.
        return ((MemorySegment) call("GetStdHandle", FunctionDescriptor.of(ADDRESS, JAVA_INT), nStdHandle)).address();
    }

    /** @return {columns, rows} of the console window, or null when the call fails. */
    public static int[] getConsoleSize(long handle) {
        // The confined arena frees the 22-byte buffer when the method returns, so the buffer is
        // read only inside this block.
        try (Arena arena = Arena.ofConfined()) {
            // CONSOLE_SCREEN_BUFFER_INFO: dwSize, dwCursorPosition, wAttributes, then srWindow's Left, Top, Right
            // and Bottom at offsets 10 to 16, and dwMaximumWindowSize: 22 bytes.
            MemorySegment info = arena.allocate(22, 2);
            int ok = (int) call("GetConsoleScreenBufferInfo", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS),
                    MemorySegment.ofAddress(handle), info);
            // GetConsoleScreenBufferInfo returns a zero BOOL when it fails, for example when the
            // handle is not a console.
            if (ok == 0) {
                return null;
            }
            // The window edges are inclusive, so Left 0 and Right 79 give 80 columns, and Top 0
            // and Bottom 24 give 25 rows.
            return new int[] { info.get(JAVA_SHORT, 14) - info.get(JAVA_SHORT, 10) + 1,
                    info.get(JAVA_SHORT, 16) - info.get(JAVA_SHORT, 12) + 1 };
        }
    }

    private static Object call(String name, FunctionDescriptor descriptor, Object... args) {
        SymbolLookup lookup = kernel32;
        if (lookup == null) {
            // Throws IllegalArgumentException where kernel32 cannot be loaded; nothing is kept, so each call fails.
            lookup = SymbolLookup.libraryLookup("kernel32", Arena.global());
            kernel32 = lookup;
        }
        try {
            return Linker.nativeLinker().downcallHandle(lookup.find(name).orElseThrow(), descriptor)
                    .invokeWithArguments(args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(name + " failed", t);
        }
    }
}
