/*
 * Runs on the IntentService worker thread and writes the map registered under the request's file
 * name to that private file. It answers SAVED, or ERROR with the same extras when no map is
 * registered or the write fails.
 */
package com.mivorio.dev230101.app216863;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String PREFIX = "com.mivorio.dev230101.app216863.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                writeMap(filename, map);
                broadcast(PREFIX + "SAVED", intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(PREFIX + "ERROR", intent);
    }
}
