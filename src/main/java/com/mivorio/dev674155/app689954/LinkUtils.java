package com.mivorio.dev674155.app689954;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, and opening a store page with a web fallback.
 */
public final class LinkUtils {

    private LinkUtils() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Huawei devices carry their own store, AppGallery. */
    public static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The link's asin parameter, or "" when it has none. */
    public static String getAmazonAsin(String link) {
        String asin = Uri.parse("store://" + link).getQueryParameter("asin");
        return asin == null ? "" : asin;
    }

    /** The alternate store's page for a details link, or "" for any other link. */
    public static String getAlternateStoreLink(Context context, String link) {
        return link.startsWith("details?") ? "appmarket://" + link : "";
    }

    /** Opens the store app's link, or the web link where no app takes it. */
    public static void openMarketLink(Context context, String appLink, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
