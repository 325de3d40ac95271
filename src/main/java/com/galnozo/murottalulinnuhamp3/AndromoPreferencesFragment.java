package com.galnozo.murottalulinnuhamp3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of onCreatePreferences, so this fragment adds no behavior there.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

}
