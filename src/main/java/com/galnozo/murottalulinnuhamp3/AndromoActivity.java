/*
 * Gives every screen the same creation order: the subclass sets its layout first, so the toolbar
 * can then be found in it, installed as the action bar and given an Up arrow when
 * isParentReachable says so. Once creation is complete, onToolbarSwatchReady receives the theme's
 * primary colour. Subclasses change the behaviour only by overriding the boolean and string hooks.
 * Up in the options menu finishes the screen rather than opening a named parent.
 */
package com.galnozo.murottalulinnuhamp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the {@link #setContentView()} hook, installs
 * the toolbar, shows the Up arrow when a parent screen is reachable, and closes on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the toolbar lives in the layout that the
        // subclass sets; without that layout the lookup finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps whatever action bar the theme supplies, if
            // any.
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        // Null when the theme has no action bar and no toolbar was installed; then no Up arrow is
        // shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Once the subclass has built its views: the toolbar's background is the theme's
        // colorPrimary, and the text colour is left to the theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        // setTitle changes the screen's own title; the action bar, when one exists, is also given
        // the resolved string directly.
        if (actionBar != null) actionBar.setTitle(getString(resId));
    }

    /** Called once the toolbar's colours are known; -1 stands for a colour that is not known. */
    protected void onToolbarSwatchReady(int colorBackground, int colorText) {
    }

    /** Finishes the options menu that a subclass inflated; the flag asks for no extra items here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // The inflater and the flag are not used; the result is whatever the platform returns for
        // this menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow reports android.R.id.home; finish returns to whichever screen lies below on
        // the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Class names, relative to the package, of the screens that lead here. */
    public String[] getParentClassNamesArray() {
        // An empty array means ParentChecker finds no match for a screen that does not override
        // this.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Tells whether a screen is listed among its own parent screens, so that Up leads back. */
    static class ParentChecker {

        /**
         * theme is not read. For example, with the app package as prefix and a parent name
         * "MainActivity", only a screen whose class is that package plus ".MainActivity" matches,
         * so a screen counts only when it lists its own class.
         */
        boolean isReachable(AndromoActivity activity, String theme) {
            String className = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";
            for (String parentClassName : activity.getParentClassNamesArray()) {
                if (className.equals(packagePrefix + parentClassName)) return true;
            }
            return false;
        }
    }
}
