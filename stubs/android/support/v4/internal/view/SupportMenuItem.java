/* Stand-in for the support library's SupportMenuItem, the type MenuItemCompat uses: a MenuItem
   that takes an action provider, a content description and a tooltip itself. */
package android.support.v4.internal.view;

import android.support.v4.view.ActionProvider;
import android.view.MenuItem;

public interface SupportMenuItem extends MenuItem {

    SupportMenuItem setSupportActionProvider(ActionProvider provider);

    @Override
    SupportMenuItem setContentDescription(CharSequence contentDescription);

    @Override
    SupportMenuItem setTooltipText(CharSequence tooltipText);
}
