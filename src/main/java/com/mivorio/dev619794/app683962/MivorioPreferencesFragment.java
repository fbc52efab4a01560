package com.mivorio.dev619794.app683962;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
  extends PreferenceFragmentCompat
{
  /**
   * Empty override, so calling a() on this fragment has no effect.
   */
  @Override
  public final void a() {}
}
