/*
 * Shows the dashboard entries as a plain text list and forwards each tap's position to openEntry.
 */
package com.mivorio.dev674155.app689954;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the dashboard as a list.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
        ListView list = (ListView) findViewById(R.id.list);
        // openEntry indexes the class-name array with the same position, so the titles array must
        // list entries in the same order.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getEntryTitles()));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openEntry(position);
    }
}
