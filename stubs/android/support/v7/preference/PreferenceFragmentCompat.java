/* Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment
   that starts from an empty screen and then lets the subclass build its preferences. */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        onCreatePreferences(savedInstanceState, null);
    }

    /** Builds the preferences; rootKey names the screen to start from, or null for the root. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
