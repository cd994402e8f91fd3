/*
 * Hears each status change made through AudioCacheMap.setStatus, after the map's lock is released.
 */
package com.mivorio.dev230101.app216863;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
