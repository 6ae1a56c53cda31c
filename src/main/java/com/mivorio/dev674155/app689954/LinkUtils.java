/*
 * Static helpers that pick a store by device manufacturer, turn store links into app and web
 * forms, and open them. Every link is opened with ACTION_VIEW in a new task, since callers may
 * pass a context that is not an activity.
 */
package com.mivorio.dev674155.app689954;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, and opening a store page with a web fallback; web
 * links: store pages met in a page, and opening a link in the browser.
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
            // If no app takes the web link either, this second ActivityNotFoundException reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** A store app page met in a page: market://... or a play.google.com/store/apps/... web link. */
    public static boolean isSpecialLink(String url) {
        // The prefixes are case-sensitive, and web store links on a www host do not match.
        return url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps/")
                || url.startsWith("https://play.google.com/store/apps/");
    }

    /** Opens a store app page in the store app, or its web page; false when nothing takes it. */
    public static boolean openSpecialLink(Activity activity, String url) {
        String link = url.startsWith("market://") ? url.substring(9) : url.substring(url.indexOf("/store/apps/") + 12);
        try {
            openMarketLink(activity, "market://" + link, "https://play.google.com/store/apps/" + link);
            return true;
        } catch (ActivityNotFoundException e) {
            // Reached only when neither the store app nor a browser takes the link.
            return false;
        }
    }

    /** Opens the url in the browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
