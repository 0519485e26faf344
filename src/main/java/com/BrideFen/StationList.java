package com.BrideFen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start screen: one row for each station screen, Settings and the store link. The rows come
 * from R.array.start_titles and R.array.start_screens, which name the screen each row opens.
 */
public class StationList extends SherlockListActivity {

    private String[] screens;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.start_screens);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.start_titles)));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        String screen = screens[position];
        if ("Market68616".equals(screen)) {
            new Market68616().runIntent(this);
        } else {
            try {
                startActivity(new Intent(this, Class.forName(getPackageName() + "." + screen)));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No screen " + screen, e);
            }
        }
    }
}
