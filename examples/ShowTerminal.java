/*
 * Opens an environment-only detection and prints the snapshot that subscribing replays: revision,
 * theme and the three mode-support values. It then prints the terminal's current columns and rows,
 * or a fallback line when no size can be read. Try-with-resources closes the detection at the end.
 */
import org.talvavan.terminal.detect.TerminalDetection;

/** Prints what environment-only detection sees of this terminal, and its size. */
public class ShowTerminal {
    public static void main(String[] args) {
        try (TerminalDetection detection = TerminalDetection.environmentOnly()) {
            detection.subscribe(snapshot -> System.out.println("revision " + snapshot.revision()
                    + ", theme " + snapshot.theme()
                    + ", mode 2026 " + snapshot.mode2026Support()
                    + ", mode 2027 " + snapshot.mode2027Support()
                    + ", mode 2048 " + snapshot.mode2048Support()));
            detection.capabilities().size().ifPresentOrElse(
                    size -> System.out.println("size " + size.width() + " columns, " + size.height() + " rows"),
                    () -> System.out.println("no terminal size could be read"));
        }
    }
}
