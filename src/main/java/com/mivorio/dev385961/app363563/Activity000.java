/*
 * Shows the screen titles from one string array in a ListView and, on a tap, starts the activity
 * whose class name sits at the same position in a second array. It also gives this screen's
 * analytics title and type.
 */
package com.mivorio.dev385961.app363563;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        list.setId(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The tapped position indexes the screens array, so that array needs an entry for every
        // title, in the same order.
        intent.setClassName(this, getResources().getStringArray(R.array.activity_000_screens)[position]);
        startActivity(intent);
    }

    /**
     * The analytics title is the app's name, and the type is the fixed label "Launcher".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }
}
