package com.mivorio.dev335074.app440690;

/**
 * A CacheTask that is only a flag: cancel() sets it, and the load or save polls it.
 */
public class CancelFlag implements CacheTask
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
