/*
 * Abstract dashboard activity base that adds list item click handling to DashboardActivity and
 * declares no members.
 */
package com.galnozo.murottalulinnuhamp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
