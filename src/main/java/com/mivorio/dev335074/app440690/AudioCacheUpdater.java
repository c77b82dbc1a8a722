/*
 * Runs as an IntentService that handles a SET_DOWNLOADED request: it loads the cache map file
 * named in the extras, sets one entry's path, flag and DOWNLOADED state, and saves the map back.
 * It reports the result as a local SAVED, CANCELLED or ERROR broadcast that carries the request's
 * extras. onStartCommand runs on the main thread before the intent is queued. On Android O and
 * later it puts the service in the foreground, and for CANCEL it cancels the running task right
 * away. onHandleIntent runs on the worker thread and publishes each load or save task in cacheTask
 * so that onStartCommand and onDestroy can cancel it.
 */
package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Used both to create the notification channel in onCreate and to build the foreground
     * notification in onStartCommand, so the two must match.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, hence volatile; null while no load or save is running.
     */
    private volatile CacheTask cacheTask;
    /**
     * True only between startForeground in onStartCommand and the matching stopForeground, so
     * stopForeground is not called twice.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void broadcastCancelled(Intent intent) {
        // Broadcast cancelled
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.CANCELLED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which key and path the result
        // belongs to.
        if (intent != null)
            bcIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastError(Intent intent) {
        // Broadcast error
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bcIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bcIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, which is also the only case where
        // onStartCommand starts the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The labeled block lets every early exit jump straight to the foreground cleanup at the
        // end of the method.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String cacheFilename = intent.getStringExtra(EXTRA_KEY_CACHE_FILENAME); // The file name of the cache map
                final String key = intent.getStringExtra(EXTRA_KEY_KEY); // The key of the cache entry
                final String path = intent.getStringExtra(EXTRA_KEY_PATH); // The path of the cache entry
                boolean error;
                // All three extras must be non-null and non-empty; otherwise nothing is loaded and
                // an error is broadcast.
                if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0 &&
                        path != null && path.length() > 0) {
                    error = false;
                    AudioCacheMap cacheMap = new AudioCacheMap();
                    // A fresh flag is passed into load so a CANCEL arriving on the main thread can
                    // interrupt this load.
                    CacheTask cacheTask = new CancelFlag();
                    this.cacheTask = cacheTask;
                    try {
                        // If the map file does not exist, the FileNotFoundException catch below
                        // lets the entry be written into the map as newly constructed, so a first
                        // save creates the file.
                        cacheMap.load(this, cacheFilename, cacheTask);
                        // onDestroy may already have cleared this.cacheTask, hence the flag is
                        // read through the local reference.
                        if (cacheTask.isCancelled()) {
                            broadcastCancelled(intent);
                            this.cacheTask = null;
                            break handling;
                        }
                        this.cacheTask = null;
                    }
                    catch (FileNotFoundException e) {
                        // Ignore
                    }
                    catch (IOException e) {
                        // Any other read failure aborts the request without saving, so a partly
                        // loaded map never overwrites the file.
                        e.printStackTrace();
                        broadcastError(intent);
                        this.cacheTask = null;
                        break handling;
                    }
                    // Update the path of the entry
                    cacheMap.setPath(key, path);
                    // Mark the entry as downloaded
                    cacheMap.setFlag(key, true);
                    // Set state to downloaded
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    // Save the cache map to file
                    if (cacheFilename != null && cacheFilename.length() > 0) {
                        // A new flag is used for the save because the load's flag has already done
                        // its job and has been cleared from the field.
                        cacheTask = new CancelFlag();
                        this.cacheTask = cacheTask;
                        try {
                            cacheMap.save(this, cacheFilename, cacheTask);
                            if (cacheTask.isCancelled()) {
                                broadcastCancelled(intent);
                                break handling;
                            }
                            this.cacheTask = null;
                            // Broadcast success
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.mivorio.dev335074.app440690.AudioCacheUpdater.broadcast.SAVED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null)
                                bcIntent.putExtras(intent.getExtras());
                            broadcastManager.sendBroadcast(bcIntent);
                            break handling;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            error = true;
                        }
                    }
                }
                else {
                    error = true;
                }
                // Reached with error set either because the extras were invalid or because the
                // save threw an IOException.
                if (error)
                    broadcastError(intent);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
        // The notification is dropped after every handled intent, whatever the outcome.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later every start, CANCEL included, posts the foreground notification,
        // as a service started there must call startForeground soon after it is started.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent, because the worker thread handles
            // intents one at a time and would only see CANCEL after the current load or save
            // finished. stopSelf then leads to onDestroy, which cancels the task again and clears
            // the field.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cacheTask != null)
                    cacheTask.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL intent also reaches the
        // worker, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marks a cache map entry as downloaded.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev335074.app440690.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Cancels the current action.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev335074.app440690.AudioCacheUpdater.action.CANCEL";

    /**
     * The key of the cache entry
     */
    private static final String EXTRA_KEY_KEY = "com.mivorio.dev335074.app440690.extra.KEY";

    /**
     * The path of the cache entry
     */
    private static final String EXTRA_KEY_PATH = "com.mivorio.dev335074.app440690.extra.PATH";

    /**
     * The file name of the cache map
     */
    private static final String EXTRA_KEY_CACHE_FILENAME = "com.mivorio.dev335074.app440690.extra.AUDIO_CACHE_FILENAME";

}
