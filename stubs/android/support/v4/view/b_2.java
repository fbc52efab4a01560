/* Stand-in for the support library's ActionProvider, under the shrunk name MenuItemCompat uses:
   the framework ActionProvider. */
package android.support.v4.view;

import android.content.Context;
import android.view.ActionProvider;

public abstract class b_2 extends ActionProvider {

    public b_2(Context context) {
        super(context);
    }
}
