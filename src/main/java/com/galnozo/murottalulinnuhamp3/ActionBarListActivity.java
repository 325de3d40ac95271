/*
 * Abstract activity base that adds list item click handling to AndromoActivity and declares no
 * members.
 */
package com.galnozo.murottalulinnuhamp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
