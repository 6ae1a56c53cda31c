/*
 * Resolves the app's display name from a string resource, or else from the application label; the
 * private constructor leaves the static method as the only way in.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;

/**
 * The name the app goes by in texts it sends, such as the share text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource titleRes, or the app's label when titleRes is -1. */
    public static String getAppName(Context context, int titleRes) {
        // -1 marks that no resource was given; any other value must be a real string id, since
        // getString throws for an unknown one.
        if (titleRes != -1) {
            return context.getString(titleRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
