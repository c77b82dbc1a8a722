package com.mivorio.dev335074.app440690;

/**
 * Told by AudioCacheMap of every status change of an item, keyed by its uri.
 */
public interface CacheListener
{
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
