package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity: a framework Activity whose support action
 * bar is the framework action bar set from the toolbar.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Makes a new wrapper on each call, where the library returns one cached bar.
        return bar != null ? new ActionBar(bar) : null;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
