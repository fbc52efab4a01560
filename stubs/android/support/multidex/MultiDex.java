/* Stand-in for the multidex support library: on one class path every class already resolves,
   so there is nothing to install. */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}
