package com.mivorio.dev230101.app216863;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each reads or writes cache
 * files on its worker thread and answers with a local broadcast that carries the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app216863.extra.FILENAME";

    LocalBroadcastManager broadcastManager;
    private final boolean startedInForeground;

    /** startedInForeground: AudioCacheService starts it with startForegroundService from O on. */
    AudioCacheWorker(String name, boolean startedInForeground) {
        super(name);
        this.startedInForeground = startedInForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (startedInForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
    }

    /** A map of the default size with the items of the cache file; a missing file throws FileNotFoundException. */
    final AudioCacheMap readMap(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    final void writeMap(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    final void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }
}
