/*
 * Holds icon outlines in an immutable map from a name to a pair of SVG path strings, back first
 * and front second.
 */
package uz.efunds.ui;

import java.util.Map;

/**
 * Icon geometry: name → {back, front} SVG path pair in a 256×256 box (back may be "", never null).
 * The icon art is not part of this build, so one blank placeholder glyph stands in; every unknown
 * name falls back to "wallet".
 */
public final class IconPaths {
    private IconPaths() {}

    /**
     * The front path is an outer square plus an inner square traced the other way, which leaves a
     * hole.
     */
    public static final Map<String, String[]> PATHS = Map.of(
            // A plain rounded square: filled body plus its outline ring.
            "wallet", new String[]{
                    "M64 64H192V192H64Z",
                    "M48 48H208V208H48Z M72 72V184H184V72Z"});
}
