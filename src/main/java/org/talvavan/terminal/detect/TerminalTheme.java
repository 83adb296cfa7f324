/*
 * Three-way result of reading COLORFGBG; UNKNOWN covers a missing, unparsable or out-of-range
 * value.
 */
package org.talvavan.terminal.detect;

/** Whether the terminal background is dark or light. */
public enum TerminalTheme {
    DARK,
    LIGHT,
    UNKNOWN
}
