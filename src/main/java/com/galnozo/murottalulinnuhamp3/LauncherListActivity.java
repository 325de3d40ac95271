/*
 * Fills the list from a title array. On a tap it looks up a class name in a parallel array and
 * uses reflection to start that activity or run that helper.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher list: one row per title of activity_000_titles. A tap opens the entry named at the
 * same index of activity_000_classes: an Activity is started, any other class is created and its
 * runIntent(Context) is called.
 */
public class LauncherListActivity extends ActionBarListActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_list);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both arrays must line up by index; names are relative to the package, so an entry "Foo"
        // loads getPackageName() + ".Foo".
        String className = getPackageName() + "." + getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // Needs a public no-arg constructor and a public runIntent(Context); an exception
                // thrown inside runIntent arrives as InvocationTargetException and is caught
                // below.
                entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure is rethrown unchecked.
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }
}
