package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by the FILENAME extra into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and answers with AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND
 * or ERROR, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap();
            cacheMap.load(this, fileName, new CancelFlag());
            AudioCacheService.putCacheMap(fileName, cacheMap);
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent bcIntent = new Intent("com.mivorio.dev335074.app440690.AudioCacheLoader.broadcast." + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
