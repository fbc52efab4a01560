/* Stand-in for the support library's ActionProvider, the type MenuItemCompat uses: the framework
   ActionProvider. */
package android.support.v4.view;

import android.content.Context;

public abstract class ActionProvider extends android.view.ActionProvider {

    public ActionProvider(Context context) {
        super(context);
    }
}
