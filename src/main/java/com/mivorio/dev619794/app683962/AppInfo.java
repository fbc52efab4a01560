package com.mivorio.dev619794.app683962;

import android.content.Context;

final class AppInfo {

    /**
     * The app's name, as the launcher shows it. The theme colour is the one the caller shows it
     * in; a plain name reads the same in every colour.
     */
    static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getThemeColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorPrimary);
    }
}
