/*
 * Column-and-row pair whose compact constructor rejects zero or negative values, so a 0x24 size
 * throws IllegalArgumentException.
 */
package org.talvavan.terminal.detect;

/** Terminal size in columns and rows, both positive. */
public record TerminalSize(int width, int height) {

    public TerminalSize {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size must be positive: " + width + "x" + height);
        }
    }
}
