package com.mivorio.dev619794.app683962;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
  extends PreferenceFragmentCompat
{
  /**
   * Empty override, so the fragment adds no preferences to its screen.
   */
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
