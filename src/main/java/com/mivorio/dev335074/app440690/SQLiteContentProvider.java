/*
 * Abstract content provider base that keeps a per-thread Boolean batch-mode flag.
 */
package com.mivorio.dev335074.app440690;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<>();

}
