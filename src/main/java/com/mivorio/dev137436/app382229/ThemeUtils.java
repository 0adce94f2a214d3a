/*
 * Resolves theme attributes to resource ids and colours. Each colour getter reads one attribute
 * through obtainStyledAttributes, recycles the TypedArray in a finally block and falls back when
 * the theme leaves the attribute unset.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Theme lookups for colouring controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when unset. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through the given theme. */
    public static Context obtainStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // An unset textColorPrimary gives opaque black: alpha FF, with red, green and blue all
            // zero.
            return a.getColor(0, 0xFF000000);
        } finally {
            a.recycle();
        }
    }

    public static int getAccentColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
