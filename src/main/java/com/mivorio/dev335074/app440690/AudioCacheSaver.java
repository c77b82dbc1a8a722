package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered with AudioCacheService.putCacheMap under the FILENAME extra to
 * that cache file, and answers with AudioCacheSaver.broadcast.SAVED or ERROR carrying FILENAME.
 * It is started with startForegroundService, so from Android O it is in the foreground while it
 * saves, on the "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheService.getCacheMap(fileName).save(this, fileName, new CancelFlag());
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent bcIntent = new Intent("com.mivorio.dev335074.app440690.AudioCacheSaver.broadcast." + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev335074.app440690.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
        stopForeground(true);
    }
}
