/*
 * Wraps the C library's open, ioctl and close as FFM downcalls used to read the terminal size. The
 * static flags read only system properties and the module, so they can be checked without linking
 * anything native. The method handles sit in a nested holder that is initialised on the first call
 * to a wrapper. Each wrapper turns any Throwable from its downcall into IOException. open and
 * ioctl return the raw C result, while close also treats a nonzero result as failure.
 */
package org.talvavan.terminal.detect;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.Locale;

/** The POSIX calls behind {@link FfmTerminalSize}, as FFM downcalls into the C library. */
final class FfmPosix {

    /**
     * Lowercased with Locale.ROOT so the contains checks do not depend on the default locale; a
     * missing property gives an empty string, and so no supported OS.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String ARCH = System.getProperty("os.arch", "");
    private static final boolean MAC = OS.contains("mac");

    /** Linux or macOS on x86_64 or aarch64, where the constants below hold. */
    static final boolean IS_SUPPORTED_ABI = (OS.contains("linux") || MAC)
            && (ARCH.equals("amd64") || ARCH.equals("x86_64") || ARCH.equals("aarch64"));

    /**
     * The TIOCGWINSZ request number differs between macOS and Linux, so it is chosen here; it is
     * meaningful only where IS_SUPPORTED_ABI holds.
     */
    static final long TIOCGWINSZ = MAC ? 0x40087468L : 0x5413L;

    private FfmPosix() {
    }

    static boolean isNativeAccessEnabled() {
        return FfmPosix.class.getModule().isNativeAccessEnabled();
    }

    /** Made on first use, so reading the fields above makes no restricted call. */
    private static final class Handles {
        static final MethodHandle OPEN = downcall("open", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
        // ioctl is variadic after the request.
        static final MethodHandle IOCTL = downcall("ioctl", FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_LONG,
                ADDRESS), Linker.Option.firstVariadicArg(2));
        static final MethodHandle CLOSE = downcall("close", FunctionDescriptor.of(JAVA_INT, JAVA_INT));

        /**
         * A missing symbol makes orElseThrow fail the holder's initialisation, and later uses then
         * throw an Error; both happen inside the wrappers' try blocks, so callers see them as
         * IOException.
         */
        private static MethodHandle downcall(String name, FunctionDescriptor descriptor, Linker.Option... options) {
            Linker linker = Linker.nativeLinker();
            return linker.downcallHandle(linker.defaultLookup().find(name).orElseThrow(), descriptor, options);
        }
    }

    /** @return the file descriptor, or a negative value when the file cannot be opened. */
    static int open(String path, int flags, Arena arena) throws IOException {
        try {
            // allocateFrom copies the path into the arena as a NUL-terminated string, so the arena
            // must stay open for the call; the (int) cast gives invokeExact its exact return type.
            return (int) Handles.OPEN.invokeExact(arena.allocateFrom(path), flags);
        } catch (Throwable t) {
            throw new IOException("open failed", t);
        }
    }

    static int ioctl(int fd, long request, MemorySegment arg) throws IOException {
        try {
            return (int) Handles.IOCTL.invokeExact(fd, request, arg);
        } catch (Throwable t) {
            throw new IOException("ioctl failed", t);
        }
    }

    static void close(int fd) throws IOException {
        int rc;
        try {
            rc = (int) Handles.CLOSE.invokeExact(fd);
        } catch (Throwable t) {
            throw new IOException("close failed", t);
        }
        // A nonzero return, such as -1, is reported with the descriptor in the message, even
        // though the downcall itself succeeded.
        if (rc != 0) {
            throw new IOException("close(" + fd + ") returned " + rc);
        }
    }
}
