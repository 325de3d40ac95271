package com.galnozo.murottalulinnuhamp3;

/**
 * Base of the dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
