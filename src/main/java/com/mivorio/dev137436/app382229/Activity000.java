/*
 * Shows the titles of one string array in a list and, on a tap, loads the class named at the same
 * position of a second array, relative to the app package, by reflection. Activity classes are
 * started. Any other class is instantiated and its runIntent(Context) is called.
 */
package com.mivorio.dev137436.app382229;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher, activity 000: lists its entries and opens the one tapped. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    /** An activity entry is started; a Market entry runs its runIntent. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and classes arrays are matched by position, so they must keep the same length
        // and order.
        String name = getPackageName() + "." + getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> entry = Class.forName(name);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context) method.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class or method, is rethrown unchecked
            // with the full class name.
            throw new IllegalStateException("No entry " + name, e);
        }
    }
}
