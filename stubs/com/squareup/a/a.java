/* Stand-in for the shrunk leak watcher the application keeps: one shared instance that watches
   nothing. */
package com.squareup.a;

public final class a {

    public static final a a = new a();

    private a() {
    }
}
