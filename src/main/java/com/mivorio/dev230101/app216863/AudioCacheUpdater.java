/*
 * Marks one downloaded key in the named cache file. It uses the map registered for that file if
 * there is one; otherwise it reads the file, or starts an empty map when the file is missing. It
 * then writes the whole map back and answers SAVED or ERROR with the request's extras. Any other
 * action is ignored without a broadcast.
 */
package com.mivorio.dev230101.app216863;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the service's current one.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app216863.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String PREFIX = "com.mivorio.dev230101.app216863.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app216863.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app216863.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The item is created if absent, given the downloaded file's path and marked
            // persistent. The status is set last, so a status listener on a registered map sees
            // the path and persistence already in place.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setPersistent(key, true);
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            writeMap(filename, map);
            broadcast(PREFIX + "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(PREFIX + "ERROR", intent);
        }
    }
}
