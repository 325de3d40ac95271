/*
 * Reads values from the context's theme and adjusts colours for toolbar icons.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {

    /** The resource id the theme's attribute points at, 0 when it has none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the lookup follows references to the final value; resourceId is 0
        // when that value is not a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The theme's colour for the attribute, -1 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /** The text colour of a toolbar style, 0 when it has none. */
    static int getThemeStyle(Context context, int style) {
        TypedArray a = context.obtainStyledAttributes(style, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        // recycle hands the array back to a shared pool, so the colour is read out first.
        a.recycle();
        return color;
    }

    /** The colour at the toolbar icons' opacity (0xDF). */
    static int toolbarColorFrom(int color) {
        // Replaces the alpha instead of scaling it: 0xFF336699 and 0x80336699 both give
        // 0xDF336699.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }

    /** As {@link #toolbarColorFrom(int)}, or the fallback when the colour is 0. */
    static int toolbarColorFrom(int color, int fallback) {
        // A colour of 0, as getThemeStyle returns for none, picks the fallback.
        return color != 0 ? toolbarColorFrom(color) : fallback;
    }
}
