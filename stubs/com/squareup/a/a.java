// Stand-in for LeakCanary's watcher: a plain instance that watches nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();
}
