package com.mivorio.dev658544.app673735;

import android.content.Context;

public final class AppConfig {

    /**
     * INSTANCE is built lazily, when Holder is first initialized.
     */
    static final class Holder {
        public static final AppConfig INSTANCE = new AppConfig();
    }
    private AppConfig() {}

    /**
     * The string resource of the app's label; 0 when the label is plain text.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
