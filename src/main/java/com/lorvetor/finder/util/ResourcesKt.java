/*
 * Reads the system navigation bar height in pixels, returning 0 when the platform dimension is not
 * found.
 */
package com.lorvetor.finder.util;

import android.content.res.Resources;

public final class ResourcesKt {
    public static final int getNavigationBarHeight(Resources resources) {
        int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return identifier > 0 ? resources.getDimensionPixelSize(identifier) : 0;
    }
}
