package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment that calls its
 * abstract {@link #onCreatePreferences} when created, where a subclass adds its preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here; the library reads it from the arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
