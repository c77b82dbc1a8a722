package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records: track uri to CacheItem, at most capacity of them, least recently
 * used first. One entry more drops the least recently used one and deletes its file, which is
 * reported through the callback. Every status change is told to the listener. A map is kept in a
 * cache file, a bare name in the app's files directory.
 */
public class AudioCacheMap
{
    public interface Callback
    {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    CacheListener listener;
    Callback callback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if (size() <= capacity)
            {
                return false;
            }

            File file = new File(eldest.getValue().path);
            if (file.isFile())
            {
                boolean deleted = file.delete();
                if (callback != null)
                {
                    callback.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap()
    {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, Callback callback)
    {
        this.capacity = capacity;
        this.callback = callback;
    }

    /** The entry for the uri, made when there is none. */
    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            item.fileName = fromUri;
            items.put(fromUri, item);
        }
        return item;
    }

    private synchronized ArrayList<CacheItem> entries()
    {
        return new ArrayList<>(items.values());
    }

    public synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    /** The entry for the uri, or an empty one when there is none. */
    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fromUri)
    {
        return getItem(fromUri).state;
    }

    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).cached;
    }

    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    public String getFileName(String fromUri)
    {
        return getItem(fromUri).fileName;
    }

    public synchronized void setPath(String fromUri, String path)
    {
        item(fromUri).path = path;
    }

    public synchronized void setFlag(String fromUri, boolean cached)
    {
        item(fromUri).cached = cached;
    }

    public synchronized void setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public void setStatus(String fromUri, CacheItem.CacheState status)
    {
        synchronized (this)
        {
            item(fromUri).state = status;
        }

        if (listener != null)
        {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /** Takes in the other map's entries; where both have a uri, the other's entry wins. */
    public void merge(AudioCacheMap other)
    {
        for (CacheItem item : other.entries())
        {
            synchronized (this)
            {
                items.put(item.fileName, item);
            }
        }
    }

    /** Where tracks are downloaded: java.io.tmpdir is the app's cache directory on Android. */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file in getDirectory() named after the uri; the hash keeps two tracks of one name apart. */
    public String createPath(String fromUri)
    {
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null)).getPath();
    }

    /**
     * Adds the entries kept in the cache file, unless the task is cancelled meanwhile. A missing
     * file throws FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    public void load(Context context, String fileName, CacheTask task) throws IOException
    {
        BufferedInputStream buffered = new BufferedInputStream(context.openFileInput(fileName));
        ObjectInputStream in;
        try
        {
            in = new ObjectInputStream(buffered);
        }
        catch (IOException | RuntimeException e)
        {
            buffered.close();
            throw e;
        }
        try
        {
            ArrayList<CacheItem> loaded = (ArrayList<CacheItem>) in.readObject();
            synchronized (this)
            {
                for (int i = 0; i < loaded.size() && !task.isCancelled(); i++)
                {
                    items.put(loaded.get(i).fileName, loaded.get(i));
                }
            }
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(e);
        }
        finally
        {
            in.close();
        }
    }

    /** Writes the entries to the cache file, unless the task is cancelled first. */
    public void save(Context context, String fileName, CacheTask task) throws IOException
    {
        ArrayList<CacheItem> saved = entries();
        if (task.isCancelled())
        {
            return;
        }

        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            out.writeObject(saved);
        }
        finally
        {
            out.close();
        }
    }
}
