package com.mivorio.dev335074.app440690;

/**
 * A type the screens hold work of the download cache by, and AudioCacheService implements; it
 * declares nothing.
 */
public interface ServiceTask
{
}
