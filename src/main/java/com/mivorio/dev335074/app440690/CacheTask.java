package com.mivorio.dev335074.app440690;

/**
 * A load or save of an AudioCacheMap that another thread can cancel.
 */
public interface CacheTask
{
    void cancel();

    boolean isCancelled();
}
