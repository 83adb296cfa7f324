/*
 * Enum with only UNKNOWN, which every environment-built snapshot carries for each mode.
 */
package org.talvavan.terminal.detect;

/** Support for a terminal mode; environment-only detection cannot tell, so it reports UNKNOWN. */
public enum ModeSupport {
    UNKNOWN
}
