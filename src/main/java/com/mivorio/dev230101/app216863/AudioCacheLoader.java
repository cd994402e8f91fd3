/*
 * Reads the named private cache file into a fresh map on the worker thread. It answers with a
 * local broadcast that carries the request's extras: LOADED on success, FILE_NOT_FOUND when the
 * file is missing, or ERROR for unreadable data.
 */
package com.mivorio.dev230101.app216863;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String PREFIX = "com.mivorio.dev230101.app216863.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try {
            // The map is registered before the broadcast, so receivers of LOADED can find it.
            AudioCacheService.registerCacheMap(filename, readMap(filename));
            broadcast(PREFIX + "LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast(PREFIX + "FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(PREFIX + "ERROR", intent);
        }
    }
}
