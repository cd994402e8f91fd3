/*
 * Operations a bound client calls on the cache service: starting or queueing downloads, deleting
 * items, and reading or setting an item's status, progress, path and persistence by its key, which
 * is the audio URI.
 */
package com.mivorio.dev230101.app216863;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the clients bound to it.
 */
public interface AudioCacheController {
    boolean download(String fromUri, boolean forceUseCache, boolean autoplay, PendingIntent intent);
    boolean enqueueDownload(String fromUri);
    boolean deleteItem(String key);
    CacheItem getCacheItem(String key);
    void setItemStatus(String key, CacheItem.DownloadStatus status);
    void setItemProgress(String key, int progress);
    void setItemProgressAndStatus(String key, int progress, CacheItem.DownloadStatus status);
    void setItemPersistent(String key, boolean persistent);
    String getItemPath(String key);
    String getItemName(String key);
    boolean hasItem(String key);
    boolean isCached(String key);
    String getCacheDirectory();
}
