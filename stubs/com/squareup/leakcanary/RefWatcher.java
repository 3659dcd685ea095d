// Stand-in for LeakCanary's watcher: DISABLED is a plain instance that watches nothing.
package com.squareup.leakcanary;

public final class RefWatcher {
    public static final RefWatcher DISABLED = new RefWatcher();
}
