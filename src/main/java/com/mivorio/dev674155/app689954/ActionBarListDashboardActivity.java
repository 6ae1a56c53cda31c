/*
 * Abstract DashboardActivity base that requires subclasses to handle AdapterView item clicks.
 */
package com.mivorio.dev674155.app689954;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
