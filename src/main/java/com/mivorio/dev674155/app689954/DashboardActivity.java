/*
 * Maps a list position to a class by name. The name at that position, prefixed with the package
 * name, is loaded by reflection. The class is then either started as an activity or instantiated
 * and asked to runIntent.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * A screen that lists the app's entries (activity_000_classes, titled by activity_000_titles) and
 * opens them: an activity is started, any other entry is run through its runIntent(Context).
 */
public abstract class DashboardActivity extends MivorioActivity {

    protected String[] getEntryTitles() {
        return getResources().getStringArray(R.array.activity_000_titles);
    }

    protected void openEntry(int position) {
        String name = getPackageName() + "." + getParentClassNamesArray()[position];
        try {
            Class<?> entry = Class.forName(name);
            if (android.app.Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A non-activity entry needs an accessible no-argument constructor and a public
                // runIntent(Context). Exceptions thrown inside runIntent arrive wrapped in
                // InvocationTargetException and also end in the toast.
                entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
