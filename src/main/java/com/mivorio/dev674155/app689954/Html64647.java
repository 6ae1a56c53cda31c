/*
 * Shows bundled HTML asset pages, or a default URL, in a WebView inside a toolbar activity.
 * onCreate configures the WebView, attaches NavigationClient and ChromeClient, and then picks what
 * to load: a page named in the launching intent first, then saved state, then a string resource.
 * NavigationClient decides which links leave the app through intents and which load in place. It
 * shares pageLoading and refreshItem with onCreateOptionsMenu, so the refresh item shows progress
 * whichever of the two runs first. A geolocation prompt is held in pendingGeoCallback and
 * pendingGeoOrigin until a dialog or onRequestPermissionsResult answers it under request code 1.
 */
package com.mivorio.dev674155.app689954;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html64647 extends MivorioActivity
{
    /**
     * Position of this class name in activity_000_classes, or -1 when the name is not listed.
     * onCreate fills it in.
     */
    int activityIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int lastIndex = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * When true, shouldOverrideUrlLoading keeps only asset URLs in the WebView and hands every
     * other URL to the browser.
     */
    private boolean useFileUrls = false;
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and ChromeClient's answer. While
     * it is false, every location prompt from a page is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings together in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    
    // Pending geolocation request while the location permission is being requested
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Set together with pendingGeoCallback. When both are null, no permission request is waiting,
     * and onRequestPermissionsResult checks for that.
     */
    private String pendingGeoOrigin = null;

@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html64647_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable (this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    

        // A new instance always starts at -1, so this lookup runs on every creation. Array entries
        // are relative to the package: for package p, the entry "Html64647" matches the class name
        // "p.Html64647".
        if (activityIndex == -1) {
                String[] parentlist = getResources().getStringArray(R.array.activity_000_classes);
                String name = this.getClass().getName();
                String pname = getPackageName() + ".";
                // Reset so that a class name with no match in the array leaves the index at -1.
                activityIndex = -1;
                for (int i = 0; i < parentlist.length; i++) {
                        if (name.equals(pname + parentlist[i]))
                        {
                                activityIndex = i;
                                break;
                        }
                }
    }
        
        setToolbarTitle(R.string.Html64647_activity_title);

        // The sync manager has to exist before the getInstance() calls in onPageFinished, onResume
        // and onPause.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Settings are applied here, before any loadUrl or restoreState further down, so the first
        // page already sees them.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name. For package "x.y" the path is "/data/data/x.y/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // enable mixed-content mode and third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            );
            // Third-party cookies are set per WebView here. The call sits inside the Lollipop
            // check because the method only exists from that API level.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // enable plugins for WebView
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the next line hides the on-screen zoom buttons
        // either way.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        // With wide viewport and overview mode on, pages are laid out at full width and first
        // shown zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to whatever app handles the URL with the server's MIME type. If no
        // app handles it, ActivityNotFoundException sends the URL to the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    LinkUtils.openInBrowser(webView.getContext(), url);
                }

            }
        });

        String webViewPage = "";
        String webViewContent = "";
        Intent intent = getIntent();
        if(intent != null) {
            webViewPage = intent.getStringExtra("com.mivorio.dev674155.app689954.NAVIGATION_PAGE");
        }

        if (webViewPage != null  &&  !webViewPage.equals(""))
        {
            webViewContent = "file:///android_asset/Html64647" + webViewPage;
            webView.loadUrl(webViewContent);
        }
		else if (savedInstanceState != null)
        {
            // Restores the history and current page that onSaveInstanceState stored through
            // saveState.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webViewContent = getString(R.string.Html64647_webview_content);
            webView.loadUrl(webViewContent);
        }

        // The layout must contain contentAdLayout, or the cast would receive null.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }

        /**
         * Handles link clicks in a fixed order: special links, tel, mailto/geo/market,
         * vnd.youtube, the useFileUrls rule, and finally loading in place. lastUrl holds the last
         * URL it loaded or handed off, and is used to replace about:blank.
         */
        private final class NavigationClient
                extends WebViewClient
        {
            String lastUrl = "";

            private NavigationClient () {
            }

            public final boolean shouldOverrideUrlLoading (WebView webView, String url) {
                if ((url != null) && (!(url.equals(""))))
                {
                    Uri parsedURL = Uri.parse(url);
                    String scheme = null;
                    // The scheme stays null when parsing yields no scheme, and then every scheme
                    // branch below is skipped.
                    if (parsedURL != null)
                    {
                        scheme = parsedURL.getScheme();
                    }
                    // Special links are tried first. If openSpecialLink returns false, the URL
                    // falls through to the scheme checks.
                    if (LinkUtils.isSpecialLink(url))
                    {
                        if (LinkUtils.openSpecialLink(Html64647.this, url))
                        {
                            return true;
                        }
                    }
                    if (scheme != null)
                    {
                        // tel opens the dialer with the number filled in rather than placing a
                        // call. If that fails, a toast is shown and true is still returned, so the
                        // WebView never tries to load the tel URL.
                        if (scheme.equals("tel"))
                        {
                            try
                            {
                                Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                                return true;
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                        else if ((scheme.equals("mailto")) || (scheme.equals("geo")) || (scheme.equals("market")))
                        {
                            try
                            {
                                // When no activity takes a mailto, geo or market URL, the catch
                                // block loads it in the WebView instead.
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                                return true;
                            }
                            catch (Exception e) {
                                webView.loadUrl(url);
                                lastUrl = url;
                                return true;
                            }
                        }
                        else if ((scheme.equals("vnd.youtube")))
                        {
                            try
                            {
                                // vnd.youtube uses the same fallback: hand it off if possible,
                                // otherwise load it in place.
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                                return true;
                            }
                            catch (Exception e) {
                                webView.loadUrl(url);
                                lastUrl = url;
                                return true;
                            }
                        }
                    }
                }
                // In file-URL mode, asset URLs stay in the WebView and all others go to the
                // browser. Any failure in that handoff loads the URL here instead.
                if (useFileUrls) {
                    try {
                        if (URLUtil.isAssetUrl(url)) {
                            webView.loadUrl(url);
                            lastUrl = url;
                        } else {
                            try {
                                LinkUtils.openInBrowser(webView.getContext(), url);
                                lastUrl = url;
                            } catch (ActivityNotFoundException e) {
                                webView.loadUrl(url);
                                lastUrl = url;
                            }
                        }
                    } catch (Exception e) {
                        webView.loadUrl(url);
                        lastUrl = url;
                    }
                    return true;
                }
                if (!(url.equals("file:///android_asset/webkit/"))) {
                    if (!(url.equals("about:blank"))) {
                        webView.loadUrl(url);
                        lastUrl = url;
                    } else {
                        webView.loadUrl(lastUrl);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public final void onPageStarted(WebView webView, String url, Bitmap favicon)
            {
            // pageLoading records the load so that onCreateOptionsMenu can show the indicator if
            // the menu is built after the page starts.
            pageLoading = true;
            showLoadingIndicator();
            }
                
            public final WebResourceResponse shouldInterceptRequest(WebView webView, String url)
            {
                // Defers to the default, so every request goes to the network or assets unchanged.
                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public final void onPageFinished(WebView view, String url)
            {
                pageLoading = false;
                if (refreshItem != null) {
                    // Collapsing the refresh item's action view hides the loading indicator that
                    // showLoadingIndicator expanded.
                    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
                }
                // Cookies set by the page are written out after each completed load.
                CookieSyncManager.getInstance().sync();
            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
            }

            @Override
            public final void onReceivedError (WebView webView, int errorCode, String description, String failingUrl)
            {
        }
    }


    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem. That method calls this again
     * if a load is already in progress.
     */
    protected final void showLoadingIndicator()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Grants extra database quota and answers page requests for geolocation.
     */
    private final class ChromeClient
            extends WebChromeClient
    {

        private ChromeClient () {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each quota overflow grants twice the page's estimated need. An estimate of 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        // Runtime permission request for geolocation
        @Override
        public final void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback)
        {
            // There are three outcomes: deny when geolocation is off, allow at once when
            // permission is already held, or park the callback and ask. Passing false as the last
            // argument keeps the WebView from remembering the answer, so the page is asked again
            // next time.
            if (geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Html64647.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Stored before asking, because the answer arrives later, in the dialog
                    // listener or in onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html64647.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        /*
                         * If we get here, the user has denied our request for the location permission at least once. Explain why we
                         * need it and request it again (if the user hasn't checked the Don't Ask Again box)
                         */
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick (DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 matches the case in
                                        // onRequestPermissionsResult that answers the parked
                                        // callback.
                                        ActivityCompat.requestPermissions(Html64647.this, new String[]
                                                {
                                                Manifest.permission.ACCESS_FINE_LOCATION
                                                }, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies location to the waiting page.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html64647.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel (DialogInterface dialogInterface)
                            {
                                // Dismissing the dialog without a button is treated the same as
                                // Cancel.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else
                    {
                        // First time asking for location permissions or the user denied permission with the "don't ask again" checkbox
                        // set. Request permission if we can.
                        ActivityCompat.requestPermissions(Html64647.this, new String[]
                                {
                                Manifest.permission.ACCESS_FINE_LOCATION
                                }, 1);
                    }
                } else
                {
                    // We have location permission - go ahead and use geolocation
                    callback.invoke(origin, true, false);
                }
            } else
            {
                // Geolocation is turned off for this activity, so the page is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Resumes the WebView's own processing, matching the pause in onPause.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground. stopSync in onPause
        // ends it.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history first and leaves the activity only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Any lookup or call
     * failure is ignored, so the call does nothing where the method is not available. It also does
     * nothing when webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName, new Class[0]);
                method.invoke(webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    protected void setContentView()
    {
        // The layout must provide the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // If a load began before the menu existed, onPageStarted could not show the indicator, so
        // it is shown here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading triggers onPageStarted again, which shows the indicator until
                    // onPageFinished.
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // With no parked geolocation callback, the result belongs to someone else and goes
                // to the superclass.
                if ((pendingGeoCallback == null) || (pendingGeoOrigin == null))
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }

                // If request is cancelled, the result arrays are empty.
                boolean enableLocation = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // Location is allowed only if the first result is a grant. Both fields are cleared
                // afterwards, so a later result cannot answer the same callback twice.
                pendingGeoCallback.invoke(pendingGeoOrigin, enableLocation, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
