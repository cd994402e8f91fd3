/*
 * Keeps an in-memory map of audio items keyed by source URI. It starts each download through a
 * separate downloader service and reports every outcome to listeners as local broadcasts. The
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services report back by
 * broadcast, and one inner receiver per helper turns those replies into status changes, save and
 * load bookkeeping, and counter updates. Foreground state is tied to the activeDownloads counter:
 * each download call raises it, each finished call lowers it, and at zero the map is saved if it
 * changed and the notification is removed. A static registry holds maps by cache file name, so a
 * map can outlive one service instance and be swapped in after a load.
 */
package com.mivorio.dev230101.app216863;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev230101.app216863.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Intent actions handled by onStartCommand. The START and SET_ITEM branches there do nothing.
     */
    private static final String ACTION_START = "com.mivorio.dev230101.app216863.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev230101.app216863.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev230101.app216863.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev230101.app216863.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev230101.app216863.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev230101.app216863.AudioCache.action.DELETE";
    /**
     * Actions this service broadcasts through LocalBroadcastManager. Each one carries
     * CATEGORY_DEFAULT, so a receiver's filter must also name that category.
     */
    static final String ACTION_DOWNLOADED = "com.mivorio.dev230101.app216863.AudioCache.broadcast.DOWNLOADED";
    static final String ACTION_DOWNLOADING = "com.mivorio.dev230101.app216863.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_CANCELLED = "com.mivorio.dev230101.app216863.AudioCache.broadcast.CANCELLED";
    static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev230101.app216863.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String ACTION_ERROR = "com.mivorio.dev230101.app216863.AudioCache.broadcast.ERROR";
    static final String ACTION_SAVED = "com.mivorio.dev230101.app216863.AudioCache.broadcast.SAVED";
    static final String ACTION_LOADED = "com.mivorio.dev230101.app216863.AudioCache.broadcast.LOADED";
    static final String ACTION_DELETED = "com.mivorio.dev230101.app216863.AudioCache.broadcast.DELETED";
    static final String ACTION_STATUS_CHANGE = "com.mivorio.dev230101.app216863.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys are used both on intents sent to helper services and on the broadcasts the
     * receivers below read back. A key must keep the same string on both sides.
     */
    static final String EXTRA_KEY = "com.mivorio.dev230101.app216863.extra.KEY";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app216863.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev230101.app216863.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev230101.app216863.extra.AUTOPLAY_INTENT";
    static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app216863.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app216863.extra.TO_PATH";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app216863.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app216863.extra.TOTAL_BYTES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app216863.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app216863.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app216863.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev230101.app216863.extra.STATUS";
    static final String EXTRA_FILE = "com.mivorio.dev230101.app216863.extra.FILE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev230101.app216863.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app216863.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app216863.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app216863.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app216863.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app216863.extra.MERGE_AND_DELETE";
    /**
     * Reply actions from the helper services. onCreate registers one receiver for each group of
     * these.
     */
    private static final String DOWNLOADER_ACTION_DOWNLOADED = "com.mivorio.dev230101.app216863.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_ACTION_DOWNLOADING = "com.mivorio.dev230101.app216863.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_ACTION_PROGRESS = "com.mivorio.dev230101.app216863.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_ACTION_CANCELLED = "com.mivorio.dev230101.app216863.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ACTION_ERROR = "com.mivorio.dev230101.app216863.FileDownloader.broadcast.ERROR";
    private static final String SAVER_ACTION_SAVED = "com.mivorio.dev230101.app216863.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_ACTION_CANCELLED = "com.mivorio.dev230101.app216863.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ACTION_ERROR = "com.mivorio.dev230101.app216863.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_ACTION_LOADED = "com.mivorio.dev230101.app216863.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_ACTION_FILE_NOT_FOUND = "com.mivorio.dev230101.app216863.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_ACTION_CANCELLED = "com.mivorio.dev230101.app216863.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ACTION_ERROR = "com.mivorio.dev230101.app216863.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_ACTION_SAVED = "com.mivorio.dev230101.app216863.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_ACTION_CANCELLED = "com.mivorio.dev230101.app216863.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ACTION_ERROR = "com.mivorio.dev230101.app216863.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action on the intent that starts AudioCacheUpdater. It is used when a finished download was
     * tagged with a cache file other than the current one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app216863.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * SharedPreferences file that holds not-found flags. Each key is SETTINGS_NOTFOUND_PREFIX plus
     * a cache file name.
     */
    private static final String SETTINGS_FILENAME = "AudioCacheService";
    private static final String SETTINGS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Capacity passed to every AudioCacheMap this class creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Count of download calls still holding the foreground notification. It is clamped back to
     * zero whenever a decrement takes it to zero or below.
     */
    private int activeDownloads;
    /**
     * URIs whose download was started or reported as running and has not yet ended. It is created
     * lazily and reset to null once it empties, so null means none.
     */
    private Set<String> pendingDownloads;

    /**
     * lastChangeTime is stamped by every status change and by loads; lastSaveTime is stamped when
     * the saver confirms a save. hasUnsavedChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the cache file the current map belongs to. It is the fallback for save and load
     * requests, and each download is tagged with it to route the download's replies.
     */
    String currentFileName = "";
    /**
     * savingFileName and loadingFileName name the save or load in flight and are empty when none
     * is running. Replies whose file name does not match are ignored, and a second request for the
     * same name is not started.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * A load to run after the current save ends. The saver receiver starts it and then clears it.
     */
    private String queuedLoadFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalStatusListener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;

    /**
     * Registry of maps by cache file name. It is static, so entries outlive a service instance,
     * and it is created on first registration. ConcurrentHashMap rejects null keys and values,
     * which registerCacheMap filters out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the map's delete results into a DELETED broadcast on success or an ERROR broadcast
     * naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The initial map has no statusListener yet; onCreate attaches it. openCache and the loader
     * receiver replace this reference later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Stamping lastChangeTime here is what makes hasUnsavedChanges true, so any status change is
     * written by the next saveIfChanged.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Lets other classes build maps with the same capacity as this service.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Public no-argument constructor the platform needs to instantiate the service.
     */
    public AudioCacheService() {
    }

    /**
     * startForeground always reuses the same id, so every download shares one notification and a
     * later call only replaces its content.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void registerCacheMap(String key, AudioCacheMap map) {
        // A null or empty key cannot name a file and is ignored. A null map removes the entry
        // instead of storing it.
        if (key == null || key.length() <= 0) {
            // Do nothing
        }
        else {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            }
            else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * The key must not be null because length() is called on it. The method returns false for an
     * empty key or a key that was never marked.
     */
    static boolean isMarkedNotFound(Context context, String key) {
        boolean result = false;
        if (key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
            if (sp != null) {
                result = sp.getBoolean(SETTINGS_NOTFOUND_PREFIX + key, false);
            }
        }
        return result;
    }

    /**
     * Returns null when the key is null or empty, no map was ever registered, or no map is
     * registered under this key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Sets the not-found flag for key. apply() writes it to disk in the background, while
     * isMarkedNotFound sees the new value at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(SETTINGS_NOTFOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under key before the saver starts, so getCacheMap(key) returns it
     * during the save. A request for the name already being saved is dropped, while a different
     * name replaces savingFileName, so the earlier save's reply no longer matches.
     */
    private void startSave(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null && !key.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(key, map);
                saverIntent.putExtra(EXTRA_FILENAME, key);
                savingFileName = key;
                // From API 26 a service started while the app may be in the background has to be
                // started with startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(saverIntent);
                }
                else {
                    startService(saverIntent);
                }
            }
        }
    }

    /**
     * Starts a save only when a change is newer than the last confirmed save, and saves the
     * current map under currentFileName.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message, and EXTRA_FILE is an empty string, so listeners cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but carrying the message and the item key.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name so the extra stays a plain string. Listeners can turn it
     * back with DownloadStatus.valueOf.
     */
    private void broadcastStatusChange(String fromUri, DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change stamped at 1000 and a save at 900 gives true; after the saver confirms at
     * 1200 it gives false. A change in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused. Callers set content text or progress on it before each
     * build, and settings they do not touch keep their last values.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns the part of the path after the last '/' (or '\' if there is no '/').
    private static String getFilename(String path) {
        // A null path yields an empty name.
        if (path == null) {
            return "";
        }
        // Example: "/music/a.mp3" gives "a.mp3", and "C:\dir\b.mp3" has no '/', so the backslash
        // search gives "b.mp3". A path ending in a separator gives "".
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * ArraySet ignores a duplicate add, so a URI reported again is still held once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A request for the name already loading is dropped. A queued load of the same name is
     * cleared, because this call already serves it.
     */
    final void startLoad(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, key);
                loadingFileName = key;

                // Unlike startSave, the loader is always started with plain startService.
                startService(loaderIntent);
                if (key.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * Always saves the current map, whatever cache name is given.
     */
    final void saveCache(String key) {
        startSave(key, cacheMap);
    }

    /**
     * cacheMap is null after onDestroy. Every accessor below then returns an empty value instead
     * of calling the map.
     */
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemPersistent(String key, boolean persistent) {
        if (cacheMap != null) {
            cacheMap.setPersistent(key, persistent);
        }
    }

    /**
     * With no map registered for filename, a fresh empty map is registered and a load is started
     * to fill it. When the loader replies for this name, the loader receiver calls this again with
     * merge true. If the registry then holds a different map, that map absorbs the items collected
     * meanwhile and becomes current.
     */
    final void openCache(String filename, boolean merge) {
        AudioCacheMap existingCache = getCacheMap(filename);
        if (existingCache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            // Listeners are attached again because onDestroy clears them from a map that may still
            // sit in the registry.
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null && existingCache != cacheMap) {
                    existingCache.absorb(cacheMap);
                }
            }
            // Without merge, items in the previous map are dropped from view when the registered
            // map takes over.
            cacheMap = existingCache;
        }
        currentFileName = filename;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only for URIs counted in pendingDownloads. A null key or an empty set gives false.
     */
    final boolean isDownloadPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service, which gives the client direct
        // access to the public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast from this service and every reply from the helpers goes through this
        // in-process manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From API 26 notifications need a channel. This one is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration. Creating a channel that already exists
        // does not create a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getResources().getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced with a real map so that status changes and downloads have
        // somewhere to go.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // The null checks keep each receiver from being registered twice. onDestroy nulls them
        // after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_ACTION_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_ACTION_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_ACTION_PROGRESS);
            intentFilter.addAction(DOWNLOADER_ACTION_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_ACTION_SAVED);
            intentFilter.addAction(SAVER_ACTION_CANCELLED);
            intentFilter.addAction(SAVER_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Resets the save guard so the first save request after creation is not filtered out.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_ACTION_LOADED);
            intentFilter.addAction(LOADER_ACTION_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_ACTION_CANCELLED);
            intentFilter.addAction(LOADER_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Resets the load guard in the same way.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_ACTION_SAVED);
            intentFilter.addAction(UPDATER_ACTION_CANCELLED);
            intentFilter.addAction(UPDATER_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no helper reply updates this instance while it is
        // being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, because startSave needs the map to register and
        // save it.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are cleared to stop callbacks
        // into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * If the URI is already pending, this returns true without touching the notification or the
     * counter. Otherwise the foreground notification is shown and the counter raised before any
     * other check; a call that starts no download lowers it again. It returns false for a null or
     * empty URI, a null map, or no network.
     */
    public final boolean download(String fromUri, boolean forceUseCache, boolean autoplay, PendingIntent intent) {
        // A repeated request for a running download neither counts nor starts anything.
        if (isDownloadPending(fromUri)) {
            return true;
        }
        // The counter is raised here, before the URI or network is checked. Every return path
        // below either lowers it again or leaves a download pending that will lower it when it
        // ends.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build()
        );

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // forceUseCache true skips this check and downloads again. If the recorded file is
            // missing, control falls through and downloads it again as well.
            if (!forceUseCache && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, DownloadStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    endForegroundIfIdle();
                    return true;
                }
            }
            // Without a network the item keeps its status and the call ends below, returning
            // false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, DownloadStatus.QUEUED);
                // Creates the cache directory if needed. The mkdirs result is not checked.
                new File(cacheMap.getDirectory()).mkdirs();

                // A fresh path is generated and stored on the item, and the intent below reads it
                // back from the map.
                String toPath = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                // Asks for audio and rejects text/html responses.
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache name. The receiver uses this tag to
                // tell whether the reply belongs to this map or must go to AudioCacheUpdater.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (intent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                }
                // The download intent always carries overwrite false, whatever forceUseCache was.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloadIntent);
                // The URI is marked pending only after the downloader has been started. It stays
                // pending until a DOWNLOADED, CANCELLED or ERROR reply removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached for a null or empty URI, a null map, or no network.
        endForegroundIfIdle();
        return false;
    }

    /**
     * Lowers the counter for a download call that started no download, so that the notification
     * goes with the last download that runs.
     */
    private void endForegroundIfIdle() {
        // Example: two downloads running and a third call finds its file already cached; the count
        // goes 2 to 3 to 2, and the notification stays.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras. Actions that match no branch are ignored.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            ;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // With neither an extra nor a current name, the filename is empty and startSave
                // ignores it.
                filename = currentFileName != null && currentFileName.length() > 0 ? currentFileName : "";
            }
            // When onlyIfChanged is set, the save is skipped unless a status change is newer than
            // the last save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = currentFileName != null && currentFileName.length() > 0 ? currentFileName : "";
            }
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            ;
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The OVERWRITE extra is passed on as download's forceUseCache flag.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * A plain download with the cache check on, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a null map, a null or empty key, no network, or a key that is not cached.
     * A cached key returns true even when it has no path and nothing is deleted.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {

                    // The file is deleted in a FileDeleteTask, and the callback updates the item
                    // and broadcasts the result. If the file is already gone, the item is reset at
                    // once and nothing is broadcast.
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    cacheMap.setPersistent(key, false);
                                    cacheMap.setStatus(key, DownloadStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setPersistent(key, false);
                        cacheMap.setStatus(key, DownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getItemName(String key) {
        return cacheMap != null ? cacheMap.getName(key) : "";
    }

    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles FileDownloader replies. A reply counts for this map when its cache tag matches
     * currentFileName, or when the map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A reply with no cache tag never counts as current.
            boolean isCurrentCache = cacheName != null && cacheName.equals(currentFileName);

            if (DOWNLOADER_ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marking the URI pending here also covers downloads this instance did not
                    // start itself, so their end lowers the counter too.
                    cacheMap.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if (DOWNLOADER_ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setPersistent(fromUri, true);
                        cacheMap.setStatus(fromUri, DownloadStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the reply asks for it. If
                        // it has been cancelled, the exception is swallowed.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                } ///Do nothing
                            }
                        }
                        // Read before the removal below, which would make isDownloadPending false.
                        boolean wasActive = isCurrentCache || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this instance counted lower the counter. At zero the map
                        // is saved if it changed, and the notification is removed.
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the reply matched only because the map held the URI. The
                    // updater gets the original extras plus the cache name, key and path, so it
                    // can record the file in that other cache.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(updateIntent);
                            } else {
                                startService(updateIntent);
                            }
                        }
                    }
                }
            }
            // The long byte counts are narrowed to int for setProgress. For example, 5000 of 20000
            // bytes shows a bar one quarter full, with the file name as text.
            if (DOWNLOADER_ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    String filename = toPath != null ? getFilename(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The item is marked CANCELLED. The counter is lowered only for a current-cache or
            // pending download, as on DOWNLOADED.
            if (DOWNLOADER_ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, DownloadStatus.CANCELLED);
                    if (isCurrentCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A reply with a message is rebroadcast with that message and the URI. Without one,
            // broadcastError sends an ERROR with no item named.
            if (DOWNLOADER_ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, DownloadStatus.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_ERROR);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        localIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads routed to another cache file. Only keys
     * still pending here lower the counter, and a SAVED reply broadcasts DOWNLOADED in both
     * branches.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_ACTION_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            } ///Do nothing
                        }
                    }
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            // A cancelled update sends no broadcast and only releases the pending slot and the
            // counter.
            if (UPDATER_ACTION_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An update error is handled like a cancellation: nothing is broadcast.
            if (UPDATER_ACTION_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. Each reply is matched against savingFileName, so a reply for an older
     * or other save is ignored. Every matched outcome frees the save guard and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_ACTION_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // From here on hasUnsavedChanges is false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if (SAVER_ACTION_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if (SAVER_ACTION_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A plain load is applied only if its file is still the current cache.
     * A merge-and-delete load folds an old cache file into the current map and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_ACTION_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                // The loaded map absorbs the current items and then replaces the
                                // current map under currentFileName, so the current name now
                                // points at the merged contents.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.absorb(cacheMap);
                                }
                                cacheMap = loadedMap;
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the delete is not used.
                                File oldFile = getFileStreamPath(filename);
                                if (oldFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {

                                        }
                                    }).execute(oldFile.getAbsolutePath());
                                }
                                // The old file is flagged as not found and dropped from the
                                // registry, so isMarkedNotFound and getCacheMap treat it as gone.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load for a file that is no longer current is dropped, and
                        // loadingFileName is left unchanged.
                        if (filename.equals(currentFileName)) {
                            openCache(filename, true);
                            if (filename.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }
                            // Marks the loaded contents as changed so that a later save writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if (LOADER_ACTION_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if (LOADER_ACTION_FILE_NOT_FOUND.equals(action)) {
                // During a merge a missing file is only flagged. Otherwise it is reported as an
                // error if it is the load in progress.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if (LOADER_ACTION_ERROR.equals(action)) {
                // Errors during a merge are ignored. Otherwise an error for the load in progress
                // is reported and the load guard is cleared.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!merging) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
