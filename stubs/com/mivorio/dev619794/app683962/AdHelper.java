/* Stand-in for the ad helper: there is no ad network, so the content ad slot stays empty and
   hidden, and a restart has no ad to reload. */
package com.mivorio.dev619794.app683962;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
