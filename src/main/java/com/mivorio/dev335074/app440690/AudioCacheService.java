/*
 * Keeps an in-memory map of audio items keyed by source URI, hands the slow work to other services
 * by intent (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), and listens
 * for their local broadcasts through four inner receivers to update item state and send its own
 * AudioCache broadcasts. The active map is `cache`, tied to `currentFileName`. A static
 * name-to-map registry lets the loader and saver exchange maps using only a file name. Each
 * download request raises a foreground notification and bumps `activeDownloads`. Completions,
 * cancels and errors for tracked downloads lower it, and at zero the map is saved if dirty and
 * foreground state ends. `pendingSaveName` and `loadingFileName` allow one save and one load per
 * name at a time, and dirtiness is `lastChangeTime` compared with `lastSaveTime`.
 */
package com.mivorio.dev335074.app440690;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service: onStartCommand dispatches action intents, onBind
 * hands out a ServiceBinder around this instance, and onUnbind returns true so the system calls
 * onRebind rather than onBind when clients bind again.
 */
public class AudioCacheService extends Service implements ServiceTask
{
    /**
     * Registry shared by every instance and reachable through putCacheMap and getCacheMap. It is
     * created lazily as a ConcurrentHashMap on the first put with a non-empty name, so until then
     * getCacheMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file the active map belongs to. Empty means no file has been chosen yet, which
     * switchCacheFile treats as a signal to carry the current in-memory items into the first file
     * activated.
     */
    private String currentFileName = "";
    /**
     * Name of the save currently in flight. startSaver refuses a second save under the same name
     * until the saver receiver clears this on SAVED, CANCELLED or ERROR. It is null until onCreate
     * sets it to "".
     */
    private String pendingSaveName;
    /**
     * Name of the load currently in flight, set by startLoader and cleared by the loader receiver.
     * Loader replies for any other name are ignored by the CANCELLED, FILE_NOT_FOUND and ERROR
     * branches.
     */
    private String loadingFileName;
    /**
     * File to load once the pending save ends. The saver receiver starts the loader for it after
     * SAVED, CANCELLED or ERROR, and startLoader clears it when it starts that same name itself.
     */
    private String queuedFileName = "";
    /**
     * Count of foreground download requests still outstanding. It is raised in
     * startForegroundNotification and lowered by the receivers, and it is clamped back to 0
     * whenever it drops to 0 or below, so a stray extra decrement cannot leave it negative.
     */
    private int activeDownloads;
    /**
     * Set on every item status change and after a load or merge. While it is later than
     * lastSaveTime, isCacheChanged reports the map as dirty.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms SAVED for the pending name. A cancelled or failed save
     * leaves it unchanged, so the map stays dirty.
     */
    private long lastSaveTime;

    /**
     * The four receivers are created and registered in onCreate only while null, then unregistered
     * and nulled in onDestroy. Each is registered with LocalBroadcastManager, so only broadcasts
     * sent inside this process reach it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download was started by requestDownload or reported as DOWNLOADING. The set is
     * created lazily and reset to null when it empties, so isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Value passed as the first constructor argument to every AudioCacheMap this service creates:
     * in the field initialiser, in activateCacheFile and in onCreate.
     */
    static int getDefaultCacheSize()
    {
        // default cache size
        return 1024;
    }

    /**
     * Each call must later be balanced by one decrement of activeDownloads. Repeated calls reuse
     * the same notification id, so startForeground replaces the shown notification rather than
     * adding a second one.
     */
    private void startForegroundNotification(Notification notif)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * Registers cache under fileName, or removes the entry when cache is null. A null or empty
     * name does nothing at all, so no map is ever stored under "".
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(fileName, cache);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap result = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(fileName);
        }

        return result;
    }

    /**
     * Writes the boolean key "notfound_" plus the file name as true in the private
     * "AudioCacheService" preferences. startMergeAndDelete reads this key and will not ask the
     * loader for that file again. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for the given map. The intent carries only the file name, so the map is
     * first put into the registry where it can be found by that name. A second call with the same
     * name while that save is pending is dropped; for example, saving "a" twice before SAVED
     * arrives starts one save.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingSaveName))
        {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

            // Registered before the service starts, so the map is already reachable under fileName
            // when the saver runs.
            putCacheMap(fileName, cache);

            serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.FILENAME", fileName);

            pendingSaveName = fileName;

            // On Android O and later a service started this way must call startForeground soon
            // after it starts, or the system stops it.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Turns the map's delete reports into broadcasts: DELETED with the URI and path on success,
     * otherwise an ERROR broadcast whose message is built from the unable_to_delete_file string
     * with the path filled in.
     */
    private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback() {

        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map in use before any file is activated. It gets its callback here, and onCreate attaches
     * the item listener or replaces the map if it is EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

    /**
     * When non-null, this listener also receives every status change, after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheListener externalListener;

    /**
     * Attached as the listener of every map this service activates. Each status change marks the
     * map dirty and is announced as a STATUS_CHANGE broadcast carrying the state's enum name and
     * the URI.
     */
    private CacheListener itemListener = new CacheListener()
    {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status)
        {
            // Stamping the time here is what lets saveCacheIfChanged and ONLY_IF_CHANGED saves
            // detect that items changed since the last confirmed save.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.mivorio.dev335074.app440690.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FILE", fromUri);

            localBroadcastManager.sendBroadcast(broadcast);

            if (externalListener != null)
            {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Makes fileName the active cache file. When no map is registered under that name, a new
     * map is registered in its place and the loader is started to fill it. The LOADED reply calls
     * back here with merge set, so if a different map is registered under the name by then, the
     * items gathered in the meantime are merged into it. With merge set, the previous items are
     * carried over into the new or existing map.
     */
    private void activateCacheFile(String fileName, boolean merge)
    {
        AudioCacheMap nextCache = getCacheMap(fileName);
        if (nextCache == null)
        {
            AudioCacheMap previous = cache;
            // The fresh map stands in while the loader runs. Items requested during the load land
            // here and are merged into the loaded map when LOADED calls back with merge set.
            cache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
            cache.listener = itemListener;

            if (merge && previous != null)
            {
                cache.merge(previous);
            }

            // Registered before the loader starts. If the loader's LOADED reply finds this same
            // placeholder under the name, nothing is merged. If a loaded map replaced it, the
            // placeholder's items are merged in.
            putCacheMap(fileName, cache);

            // No second loader starts if one for this name is already in flight.
            startLoader(fileName);
        }
        else
        {
            // attach the callbacks to the loaded cache
            nextCache.callback = mapCallback;
            // A map taken from the registry may still carry another owner's hooks, so both the
            // callback and the listener are reattached before it becomes active.
            nextCache.listener = itemListener;

            // Skips the merge when the registered map already is the current one, so a map is
            // never merged into itself.
            if (merge && cache != null && nextCache != cache)
            {
                // merge in items from the current cache
                nextCache.merge(cache);
            }

            cache = nextCache;
        }

        // Set synchronously after activation. LocalBroadcastManager delivers replies later on the
        // main thread, so the LOADED handler's currentFileName check sees the new name.
        currentFileName = fileName;
    }

    /**
     * Runs when a MERGE_AND_DELETE load reports LOADED. It merges the current items into the map
     * loaded under fileName, makes that map current under currentFileName, deletes fileName's file
     * from private storage, marks it not found, and drops its registry entry. Returns true only
     * when a loaded map was found. Example: with "main" current, startMergeAndDelete("old") leads
     * here, the merged map is registered as "main", and the file "old" is deleted.
     */
    private boolean mergeCacheFile(String fileName)
    {
        boolean merged = false;

        // Merging the current file into itself is refused, as is a null or empty name.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
        {
            AudioCacheMap mergeCache = getCacheMap(fileName);
            if (mergeCache != null)
            {
                // merge the current items into the loaded cache
                if (mergeCache != null)
                {
                    mergeCache.callback = mapCallback;
                    mergeCache.listener = itemListener;

                    if (mergeCache != cache && cache != null)
                    {
                        mergeCache.merge(cache);
                    }

                    cache = mergeCache;

                    // The merged map takes over the current name in the registry, so a later
                    // switch back to this name reuses it instead of reloading.
                    putCacheMap(currentFileName, cache);
                }

                // delete the merged file from disk
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();

                if (file.exists())
                {
                    // delete the file
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted)
                        {
                            // noop
                        }
                    });
                    deleteTask.execute(path);
                }

                // After this, startMergeAndDelete skips this name without starting the loader.
                markNotFound(this, fileName);

                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                {
                    cacheMaps.remove(fileName);
                }

                merged = true;
            }
        }

        return merged;
    }

    /**
     * Starts a save of the active map under currentFileName only when there are changes since the
     * last confirmed save. An empty currentFileName makes startSaver do nothing.
     */
    private void saveCacheIfChanged()
    {
        if (isCacheChanged())
        {
            startSaver(currentFileName, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A strict comparison, so equal timestamps count as saved. Example: change at 2000 and save at
     * 1500 gives true; once SAVED arrives at 2100 it gives false.
     */
    private boolean isCacheChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once on channel "audio_cache" and then shared. requestDownload clears
     * its text and the progress handler sets text and progress, so each build reflects the latest
     * values. The channel itself is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();

            notificationBuilder =
                    new NotificationCompat.Builder(context, "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
                    ;
        }

        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/' or, if there is none, after the last '\\'. Examples:
     * "/data/a/song.mp3" gives "song.mp3", "c:\\a\\b.ogg" gives "b.ogg", "dir/" gives "", a name
     * with no separator is returned whole, and null gives "".
     */
    private static String fileNameOf(String fileName)
    {
        String result = "";

        if (fileName != null)
        {
            result = fileName;

            int index = result.lastIndexOf('/');
            if (index < 0)
            {
                index = result.lastIndexOf('\\');
            }
            if (index >= 0)
            {
                result = result.substring(index + 1);
            }
        }

        return result;
    }

    /**
     * Saves the active map under the given name, which need not be currentFileName, as in the
     * SAVE_CACHE action with an explicit name.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * Set semantics make a repeated URI a no-op, so a URI marked pending both here and by the
     * DOWNLOADING reply is still one entry.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Loads from file by starting the loader with a plain startService. A call naming the load
     * already in flight is dropped. A different name overwrites loadingFileName, so later
     * CANCELLED, FILE_NOT_FOUND or ERROR replies for the earlier name no longer match. A queued
     * request for this name is cleared because it is now running.
     */
    final void startLoader(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

            serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(serviceIntent);

            if (fileName.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    /**
     * The item setters only pass through to the active map. After onDestroy has nulled cache they
     * do nothing, and the map's listener turns any status change into a broadcast.
     */
    public final void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setStatus(fromUri, state);
        }
    }

    /**
     * Sent both for downloads finished in the active file and, through the updater receiver, for
     * downloads saved into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemFlag(String fromUri, boolean value)
    {
        if (cache != null)
        {
            cache.setFlag(fromUri, value);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * handed to FileDownloader. It returns false for a null or empty URI, a null cache, or when
     * CachePrefs.canDownload() refuses. The notification is raised before the outcome is known and
     * undone if nothing started. Example: with a count of 0 and a cached file present, the count
     * goes to 1, the item becomes READY, ALREADY_IN_CACHE is sent, the count drops back to 0 and
     * foreground stops.
     */
    public final boolean requestDownload(String fromUri, boolean overwriteIfCached, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean requested = false;

        // is the uri already being downloaded?
        if (!isPendingDownload(fromUri))
        {
            // create/show the notification
            NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
            notificationBuilder.setContentText("");

            Notification notification = notificationBuilder.build();
            startForegroundNotification(notification);
            boolean started = false;

            if (cache != null && fromUri != null && fromUri.length() > 0)
            {
                // check cache to see if already downloaded
                boolean download = overwriteIfCached;

                // Both checks are needed. An entry marked cached whose file was deleted outside
                // this service falls through to a fresh download into the same slot.
                if (!download && cache.isCached(fromUri))
                {
                    String cachePath = cache.getPath(fromUri);
                    File cacheFile = new File(cachePath);

                    if (cacheFile.exists())
                    {
                        // already in cache!
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(fromUri, cachePath);

                        requested = true;
                    }
                    else
                    {
                        // cached file doesn't exist, mark as download required
                        download = true;
                    }
                }
                else
                {
                    // either overwrite or item not cached
                    download = true;
                }

                // The preference gate covers both overwrites and first downloads, while a hit in
                // the cache is answered even when downloads are refused.
                if (download)
                {
                    // check prefs allow downloads
                    download = CachePrefs.canDownload();
                }

                if (download)
                {
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    // create the cache folder
                    File folder = new File(cache.getDirectory());
                    // mkdirs returns false when the folder already exists, which is harmless here,
                    // so its result is not checked.
                    folder.mkdirs();

                    // The path is created and stored in the entry first, and the intent reads it
                    // back through getPath, so the downloader receives exactly the path the map
                    // holds.
                    String cachePath = cache.createPath(fromUri);

                    // add / update the entry
                    cache.setPath(fromUri, cachePath);

                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.TO_PATH", cache.getPath(fromUri));
                    serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", autoplay);
                    // Tags the job with the file active now. If the user switches files before it
                    // finishes, the receiver sees a mismatch and routes the result through
                    // AudioCacheUpdater to the tagged file.
                    serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                    {
                        serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always sent false here. overwriteIfCached only decides
                    // whether the cache check above is skipped.
                    serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");

                    serviceIntent.putStringArrayListExtra("com.mivorio.dev335074.app440690.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(serviceIntent);

                    // Marked pending so a repeated request for the same URI returns true without
                    // raising another notification or bumping the count.
                    addPendingDownload(fromUri);

                    requested = true;
                    started = true;
                }
            }

            // Undoes the increment from startForegroundNotification for requests that were
            // answered from the cache or refused. Foreground ends only if no other download is
            // outstanding.
            if (!started)
            {
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;

                    stopForeground(true);
                }
            }
        }
        else
        {
            // A duplicate request leaves both the notification and the counter untouched.
            requested = true;
        }

        return requested;
    }

    /**
     * Falls back to "" once onDestroy has nulled the map.
     */
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra, used when there is no message or no specific item to
     * report.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Asks the loader to load fileName with MERGE_AND_DELETE set; the LOADED reply then runs
     * mergeCacheFile. Files already marked not found and the current file are skipped.
     * loadingFileName is not set, so this load neither blocks nor is blocked by startLoader.
     */
    public final void startMergeAndDelete(String fileName)
    {
        if (fileName.length() <= 0)
        {
            return;
        }

        // check if file not found in prefs
        boolean notFound = false;
        if (fileName.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                String key = "notfound_" + fileName;
                notFound = prefs.getBoolean(key, false);
            }
        }

        if (!notFound && !fileName.equals(currentFileName))
        {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.FILENAME", fileName);
            serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.MERGE_AND_DELETE", true);

            startService(serviceIntent);
        }
    }

    /**
     * Same ERROR action as broadcastError, but carrying a message and the item's URI.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Makes fileName the active file. The same name does nothing. With no current name, the
     * in-memory items are carried into the new file. Otherwise the current map is registered and
     * saved under its name before the new one is activated without merging. Example: switching "a"
     * to "b" saves "a", then reuses a registered "b" or loads it. When cache is null after
     * onDestroy, it just activates.
     */
    public final void switchCacheFile(String fileName)
    {
        if (fileName.length() <= 0)
        {
            return;
        }

        // do we have a cache in memory?
        if (cache != null)
        {
            // are we switching?
            if (fileName.equals(currentFileName))
            {
                // no, don't change
                return;
            }

            // do we have an active cache file (current)
            if (currentFileName == null || currentFileName.length() <= 0)
            {
                // no, initialize starting with the current cache
                activateCacheFile(fileName, true);
                return;
            }

            // Keeps the outgoing map in the registry, so switching back to this name reuses it in
            // memory through activateCacheFile rather than loading it from disk.
            putCacheMap(currentFileName, cache);

            // yes, save the current cache to disk
            saveCache(currentFileName);
        }

        // activate the specified file
        activateCacheFile(fileName, false);
    }

    /**
     * False for a null URI or when nothing is pending, since the set is nulled once empty.
     */
    final boolean isPendingDownload(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Same as requestDownload without overwrite or autoplay.
     */
    public final boolean downloadFile(String fromUri)
    {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending a CANCEL action to
     * FileDownloader. Status and counters change later, when the downloader's CANCELLED reply
     * reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // check the current status of file
            CacheItem.CacheState status = cache.getState(fromUri);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent downloadIntent = new Intent("com.mivorio.dev335074.app440690.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true whenever downloads are allowed and the item is cached, even if its path is
     * empty or the later deletion fails. Deletion runs in FileDeleteTask: on success the flag is
     * cleared, the status becomes READY and DELETED is broadcast; on failure an ERROR with the
     * path is sent. A file already missing just resets the flag and status without a broadcast.
     */
    public final boolean deleteCachedFile(String fromUri)
    {
        boolean accepted = false;

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // is the file currently cached?
            if (CachePrefs.canDownload() && cache.isCached(fromUri))
            {
                accepted = true;

                // get the cached file path
                final String path = cache.getPath(fromUri);

                if (path != null && path.length() > 0)
                {
                    File file = new File(path);

                    // does the file exist?
                    if (file.exists())
                    {
                        // delete the file
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted)
                            {
                                if (deleted)
                                {
                                    // The callback reads the cache field when it runs, not when
                                    // the task started, so it acts on whichever map is active by
                                    // then.
                                    cache.setFlag(fromUri, false);

                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                                    broadcastDeleted(fromUri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);

                    }
                    else
                    {
                        // file doesn't exist
                        cache.setFlag(fromUri, false);

                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
            }
        }

        return accepted;
    }

    /**
     * The item accessors read the active map and return fixed defaults (an empty item, false or
     * "") once onDestroy has nulled it.
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri)
    {
        return cache != null ? cache.contains(fromUri) : false;
    }

    public final boolean isItemCached(String fromUri)
    {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    public final String getItemPath(String fromUri)
    {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri)
    {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    /**
     * Sent after a normal load of the current file and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both loader and saver cancellations, so receivers cannot tell them apart by action
     * alone.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a fresh ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the active map's listener and the
     * four receivers. The in-flight save and load names are reset to "" here so neither blocks the
     * first request.
     */
    @Override
    public void onCreate()
    {
        // call super
        super.onCreate();

        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create the notification channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel has low importance, is hidden on the lock screen, shows no badge and
            // uses no lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced so item updates never go to a shared placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
        }

        // The field initialiser only passes the callback, so the status listener is attached here.
        cache.listener = itemListener;

        if (downloaderReceiver == null)
        {
            // configure the download complete broadcast receiver
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev335074.app440690.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev335074.app440690.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev335074.app440690.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev335074.app440690.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null)
        {
            // configure the cache loader broadcast receiver
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // configure the cache updater broadcast receiver
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so the final save started below runs without this instance
     * seeing its SAVED reply. The map is then detached from its hooks and cache is set to null,
     * which the public methods' null checks turn into no-ops.
     */
    @Override
    public void onDestroy()
    {
        // remove downloader receiver
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            pendingSaveName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // check if dirty.If so, save it now
        saveCacheIfChanged();

        if (cache != null)
        {
            cache.listener = null;
            cache.callback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // call super
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action. START and SET_ITEM do nothing, SAVE_CACHE and
     * LOAD_CACHE fall back to currentFileName when no name is given, and DOWNLOAD and DELETE
     * forward their extras. START_NOT_STICKY means the system does not restart the service after
     * killing it unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev335074.app440690.AudioCache.action.START"))
        {
            // nothing to do right now
        }
        else if (action.equals("com.mivorio.dev335074.app440690.AudioCache.action.SAVE_CACHE"))
        {
            // extract filename
            String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
            // When both the extra and currentFileName are empty the name stays empty, and
            // startSaver then does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            // save only if changed flag is false, or cache is currently dirty
            boolean save = !intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.ONLY_IF_CHANGED", false);

            if (!save)
            {
                save = isCacheChanged();
            }

            if (save)
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev335074.app440690.AudioCache.action.LOAD_CACHE"))
        {
            // extract filename
            String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            // load the cache
            startLoader(fileName);
        }
        else if (action.equals("com.mivorio.dev335074.app440690.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD"))
        {
            requestDownload(intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev335074.app440690.AudioCache.action.DELETE"))
        {
            // extract the from uri
            String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");

            // delete the file
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Handles FileDownloader replies. forActiveFile is true when the reply's AUDIO_CACHE_FILENAME
     * matches the current file. Replies for another file still update the active map when it holds
     * the URI, and a DOWNLOADED reply for another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ensure that this action is intended for this file
            String targetFileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.AUDIO_CACHE_FILENAME");
            boolean forActiveFile = targetFileName != null && targetFileName.equals(currentFileName);

            if ("com.mivorio.dev335074.app440690.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // get the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Skipped only when the reply belongs to another file and the active map does
                    // not hold the URI.
                    if (!forActiveFile && !cache.contains(fromUri))
                    {
                        // not for this cache
                    }
                    else
                    {
                        // get the target path
                        String toPath = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.TO_PATH");

                        // set the item state
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Marks the URI pending so later requests treat it as in progress, and so
                        // the DOWNLOADED or failure reply knows to lower the counter.
                        addPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev335074.app440690.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mivorio.dev335074.app440690.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // get the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!forActiveFile && !cache.contains(fromUri))
                    {
                        // not for this cache
                    }
                    else
                    {
                        // get the target path
                        String toPath = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.TO_PATH");

                        // set the item state
                        cache.setFlag(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // check if we need to start the intent
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                        // Autoplay uses the PendingIntent carried through the downloader; a
                        // cancelled PendingIntent is silently skipped.
                        if (autoplay)
                        {
                            // do we have a specific intent to start?
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // if current file, remove from download set
                        boolean queued = forActiveFile || isPendingDownload(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads this service counted lower the counter. The last one
                        // saves a dirty map and ends foreground.
                        if (queued)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // check if dirty.If so, save it now
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // if we're not the active file, do merge even if not in collection (we're operating from an inactive mode)
                    if (!forActiveFile)
                    {
                        String path = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.TO_PATH");
                        if (targetFileName != null && targetFileName.length() > 0 &&
                                path != null && path.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.mivorio.dev335074.app440690.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUDIO_CACHE_FILENAME", targetFileName);
                            updaterIntent.putExtra("com.mivorio.dev335074.app440690.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev335074.app440690.extra.PATH", path);

                            // Started as a foreground service, so on Android O and later the
                            // updater must promote itself promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // get the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!forActiveFile && !cache.contains(fromUri))
                    {
                        // not for this cache
                    }
                    else
                    {
                        // Missing extras default to 0. The values are narrowed to int for the
                        // notification's progress bar.
                        long bytesRead = intent.getLongExtra("com.mivorio.dev335074.app440690.extra.PROGRESS_BYTES", 0L);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev335074.app440690.extra.TOTAL_BYTES", 0L);

                        // build the display string
                        String extra = "";
                        String path = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.TO_PATH");
                        if (path != null)
                        {
                            // use the filename
                            extra = fileNameOf(path);
                        }

                        // update the notification
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        // The notification is posted under the same id as the foreground
                        // notification, so this updates the one already shown.
                        notificationBuilder.setContentText(extra);
                        notificationBuilder.setProgress((int) bytesTotal, (int) bytesRead, false);

                        Notification notification = notificationBuilder.build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // get the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!forActiveFile && !cache.contains(fromUri))
                    {
                        // not for this cache
                    }
                    else
                    {
                        // update the library entry
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // if current file, remove from download set
                        boolean queued = forActiveFile || isPendingDownload(fromUri);

                        if (queued)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // check if dirty.If so, save it now
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.FileDownloader.broadcast.ERROR".equals(action))
            {
                // get the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!forActiveFile && !cache.contains(fromUri))
                    {
                        // not for this cache
                    }
                    else
                    {
                        // update the cache entry
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // Relays the downloader's message with the URI when one is given,
                        // otherwise sends the generic error.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FILE", fromUri);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // if current file, remove from download set
                        boolean queued = forActiveFile || isPendingDownload(fromUri);

                        if (queued)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // check if dirty.If so, save it now
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE replies go through mergeCacheFile or mark
     * the file not found, and their errors are dropped. A normal LOADED is applied only for the
     * current file. CANCELLED, FILE_NOT_FOUND and ERROR for a normal load act only when the name
     * matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // is this a MERGE_AND_DELETE?
                String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.MERGE_AND_DELETE", false))
                {
                    // broadcast load complete
                    if (mergeCacheFile(fileName))
                    {
                        // mark activity
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    }
                }
                else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName))
                {
                    // replace the cache map
                    activateCacheFile(fileName, true);

                    // reset queued flag
                    if (fileName.equals(queuedFileName))
                    {
                        queuedFileName = "";
                    }

                    // mark activity
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(fileName);

                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // is this a MERGE_AND_DELETE?
                String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.MERGE_AND_DELETE", false))
                {
                    // mark file as not found
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }
            }

            else if ("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // is this a MERGE_AND_DELETE?
                String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished while another cache file was
     * active, matched by the KEY extra. On SAVED it runs autoplay and always broadcasts
     * DOWNLOADED. On any outcome, a URI this service tracked is released and the counter lowered,
     * saving and ending foreground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // is this a matching broadcast?
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // get the local path
                    String toPath = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.PATH");

                    // check if we need to start the intent
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        // do we have a specific intent to start?
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // Only URIs still pending release the counter. One already cleared by the
                    // DOWNLOADED branch just gets the broadcast.
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // check if dirty.If so, save it now
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // is this a matching broadcast?
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // check if dirty.If so, save it now
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // is this a matching broadcast?
                String fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // check if dirty.If so, save it now
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for the pending save name only. SAVED stamps lastSaveTime and
     * broadcasts SAVED; CANCELLED and ERROR broadcast their own events. Every outcome clears
     * pendingSaveName and starts any queued load. Example: a change at 1000 and SAVED arriving at
     * 1200 set lastSaveTime to 1200, so the map counts as clean until the next status change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    // note the last save time
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev335074.app440690.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.mivorio.dev335074.app440690.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(broadcast);

                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // The deferred load starts only once the save has finished, so it reads
                        // the file after the save has ended.
                        startLoader(queuedFileName);

                        // Cleared even when startLoader dropped the request because that same name
                        // was already loading.
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    broadcastCancelled(fileName);

                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    broadcastError();

                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
