/* Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment
   that starts from an empty screen and calls a() where the real one builds its preferences. */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        a();
    }

    /** Builds the preferences. */
    public abstract void a();
}
