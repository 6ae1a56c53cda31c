package com.mivorio.dev674155.app689954;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final and empty, so subclasses cannot supply their own a().
     */
    @Override
    public final void a() {
    }
}
