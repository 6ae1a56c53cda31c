/*
 * Gives every screen the same start-up: onCreate calls the subclass's setContentView, then sets up
 * the support action bar from the isToolbarEnabled, isDetailActivity and isParentReachable hooks
 * that subclasses override. onPostCreate reports no palette colours through onToolbarSwatchReady.
 * onStart logs the screen with AppManager each time it becomes visible. The up arrow closes the
 * screen with finish.
 */
package com.mivorio.dev674155.app689954;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, runs the
 * toolbar (the theme's action bar) with its up navigation to the dashboard, and reports the screen
 * to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go up to its parent: it can when the dashboard lists it.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            // True only for a MivorioActivity whose own class simple name appears in its
            // getParentClassNamesArray; any other Activity gives false.
            return activity instanceof MivorioActivity && Arrays.asList(((MivorioActivity) activity)
                    .getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so subclass views exist before getSupportActionBar is read.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                // A hidden toolbar still gets its up setting below, so showing it later shows the
                // arrow as chosen.
                toolbar.hide();
            }
            toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a palette from: no swatch colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen logs it again; a null title is logged
        // as the text "null" by String.valueOf.
        AppManager.Holder.INSTANCE.logScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up ends this activity, which returns to whatever lies under it on the back stack
            // rather than starting a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called with the toolbar's palette colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // The same resource array for every screen unless a subclass overrides it.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
