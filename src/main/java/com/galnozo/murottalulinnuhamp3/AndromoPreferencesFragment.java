package com.galnozo.murottalulinnuhamp3;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of a(), so this fragment adds no behavior there.
     */
    @Override
    public final void a() {

    }

}
