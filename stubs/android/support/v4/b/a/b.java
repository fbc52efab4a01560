/* Stand-in for the support library's SupportMenuItem, under the shrunk name MenuItemCompat uses:
   a MenuItem that takes an action provider, a content description and a tooltip itself. */
package android.support.v4.b.a;

import android.support.v4.view.b_2;
import android.view.MenuItem;

public interface b extends MenuItem {

    /** Sets the action provider. */
    b a(b_2 provider);

    /** Sets the content description. */
    b a(CharSequence contentDescription);

    /** Sets the tooltip text. */
    b b(CharSequence tooltipText);
}
