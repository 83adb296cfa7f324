/*
 * Carries one revision of detected terminal state (theme, foreground, background and palette
 * colors, support for three numbered modes, kitty keyboard flags and grapheme clustering) as a
 * value object. Arrays and the palette map are cloned on the way in and again on each read, so
 * neither the builder nor any reader can change what others see.
 */
package org.talvavan.terminal.detect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One immutable detection snapshot with its own copies of mutable arrays/collections.
 *
 * <p>
 * Accessors return defensive copies so no mutable internal state is exposed to consumers.
 */
public final class TerminalSnapshot {

    private final long revision;
    private final TerminalTheme theme;
    private final int[] foregroundRGB;
    private final int[] backgroundRGB;
    private final Map<Integer, int[]> paletteColors;
    private final ModeSupport mode2026Support;
    private final ModeSupport mode2027Support;
    private final ModeSupport mode2048Support;
    private final int kittyKeyboardFlags;
    /**
     * Boxed so it can be null, a third value beside true and false.
     */
    private final Boolean nativeGraphemeClustering;

    TerminalSnapshot(long revision, TerminalTheme theme, int[] foregroundRGB,
            int[] backgroundRGB, Map<Integer, int[]> paletteColors,
            ModeSupport mode2026Support, ModeSupport mode2027Support,
            ModeSupport mode2048Support, int kittyKeyboardFlags,
            Boolean nativeGraphemeClustering) {
        this.revision = revision;
        this.theme = theme;
        // A null array stays null; otherwise the clone cuts the link to the caller's array.
        this.foregroundRGB = foregroundRGB == null ? null : foregroundRGB.clone();
        this.backgroundRGB = backgroundRGB == null ? null : backgroundRGB.clone();
        if (paletteColors == null) {
            this.paletteColors = null;
        } else {
            // Each RGB array is cloned one by one, because copying only the map would still share
            // the arrays; null values carry over as null.
            final Map<Integer, int[]> copy = new HashMap<>();
            for (Map.Entry<Integer, int[]> e : paletteColors.entrySet()) {
                final int[] rgb = e.getValue();
                copy.put(e.getKey(), rgb == null ? null : rgb.clone());
            }
            // Made unmodifiable, yet the accessor still builds a fresh copy because the inner
            // arrays stay mutable.
            this.paletteColors = Collections.unmodifiableMap(copy);
        }
        this.mode2026Support = mode2026Support;
        this.mode2027Support = mode2027Support;
        this.mode2048Support = mode2048Support;
        this.kittyKeyboardFlags = kittyKeyboardFlags;
        this.nativeGraphemeClustering = nativeGraphemeClustering;
    }

    public long revision() {
        return revision;
    }

    public TerminalTheme theme() {
        return theme;
    }

    public int[] foregroundRGB() {
        return foregroundRGB == null ? null : foregroundRGB.clone();
    }

    public int[] backgroundRGB() {
        return backgroundRGB == null ? null : backgroundRGB.clone();
    }

    /** Defensive copy of the palette; inner values are copied too. */
    public Map<Integer, int[]> paletteColors() {
        if (paletteColors == null) {
            return null;
        }
        // A new map is built on each call; for example, if key 1 is present, editing
        // paletteColors().get(1)[0] changes only that copy, not this snapshot.
        final Map<Integer, int[]> copy = new HashMap<>();
        for (Map.Entry<Integer, int[]> e : paletteColors.entrySet()) {
            final int[] rgb = e.getValue();
            copy.put(e.getKey(), rgb == null ? null : rgb.clone());
        }
        return Collections.unmodifiableMap(copy);
    }

    public ModeSupport mode2026Support() {
        return mode2026Support;
    }

    public ModeSupport mode2027Support() {
        return mode2027Support;
    }

    public ModeSupport mode2048Support() {
        return mode2048Support;
    }

    public int kittyKeyboardFlags() {
        return kittyKeyboardFlags;
    }

    public Boolean nativeGraphemeClustering() {
        return nativeGraphemeClustering;
    }
}
