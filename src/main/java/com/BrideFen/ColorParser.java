/*
 * A thin wrapper that hands colour text straight to Color.parseColor and returns its packed ARGB
 * int.
 */
package com.BrideFen;

import android.graphics.Color;

/** Reads colours written as #rrggbb, #aarrggbb or a colour name. */
final class ColorParser {

    private ColorParser() {
    }

    /** IllegalArgumentException for text that names no colour. */
    static int parse(String color) {
        return Color.parseColor(color);
    }
}
