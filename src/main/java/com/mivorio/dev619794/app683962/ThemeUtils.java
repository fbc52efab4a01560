package com.mivorio.dev619794.app683962;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {

    /** The colour the theme gives the attribute; 0 when it gives none. */
    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** The resource the theme's attribute names; 0 when it names none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getStyledContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme gives none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        int color = getColor(context, android.R.attr.textColorSecondary);
        return color != 0 ? color : fallback;
    }
}
