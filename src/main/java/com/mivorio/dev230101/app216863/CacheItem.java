package com.mivorio.dev230101.app216863;

/**
 * One entry of an AudioCacheMap: where the audio is kept, its file name, how far its download
 * has come and whether it stays in the cache.
 */
public class CacheItem {
    public enum DownloadStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public String name = "";
    public DownloadStatus status = DownloadStatus.READY;
    public int progress;
    public boolean persistent;

    static CacheItem empty() {
        return new CacheItem();
    }
}
