/*
 * Abstract ContentProvider base that keeps one per-thread Boolean, transactionActive.
 */
package com.mivorio.dev137436.app258891;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
