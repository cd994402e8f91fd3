/*
 * Robolectric tests that drive AudioCacheService through its start intents and bound interface
 * against a local HTTP server. They then check cache items, files on disk and the recorded local
 * broadcasts. Started workers run one at a time through runNextStartedService, so each test steps
 * through the queue and can check state between steps. The cache map registry is static, so
 * tearDown clears the file names the tests use.
 */
package com.mivorio.dev230101.app216863;

import static com.mivorio.dev230101.app216863.TestSupport.AUDIO;
import static com.mivorio.dev230101.app216863.TestSupport.runNextStartedService;
import static com.mivorio.dev230101.app216863.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivorio.dev230101.app216863.CacheItem.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.mivorio.dev230101.app216863.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev230101.app216863.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev230101.app216863.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private TestSupport.Recorder recorder;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs inline, so file deletions happen at once while their
        // results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestSupport.startServer(new AtomicInteger());
        // Records the service's broadcasts that carry these actions.
        recorder = new TestSupport.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        recorder.close();
        server.stop(0);
        for (String name : new String[] {"a.json", "b.json", "old.json"}) {
            // Clears the static registry so that no map leaks into the next test.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** Opens the cache file as the current one and runs its loader. */
    private void openCache(String filename) throws Exception {
        // runNextStartedService runs the loader this starts. Clearing the recorder leaves only the
        // broadcasts from the test's own steps.
        service.openCache(filename, false);
        runNextStartedService();
        recorder.intents.clear();
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        // Reads what was saved on disk rather than what the service holds.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (FileInputStream in = app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    private File cachedFile(String key) throws Exception {
        // Writes real bytes and makes the key persistent with that path, so the item counts as
        // cached and has a file to delete.
        File file = new File(service.getCacheDirectory(), "cached.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setPath(key, file.getPath());
        service.setItemPersistent(key, true);
        return file;
    }

    @Test
    public void downloadsIntoTheCacheShowsProgressAndSavesTheMap() throws Exception {
        openCache("a.json");
        String a = url(server, "/a.mp3"), b = url(server, "/b.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(a, false, true, autoplay));
        assertTrue(service.enqueueDownload(b));
        // The first job downloads a: its progress notification ends at the full audio length, and
        // the autoplay intent has already been sent.
        runNextStartedService();
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service stays in the foreground while b is still queued and leaves it once b is
        // downloaded.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNextStartedService();
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last job saves the map, which gives SAVED for a.json.
        runNextStartedService();

        for (String key : new String[] {a, b}) {
            CacheItem item = service.getCacheItem(key);
            assertEquals(DownloadStatus.DOWNLOADED, item.status);
            assertTrue(item.persistent);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
            assertTrue(readCacheFile("a.json").isCached(key));
        }
        // a gives three status changes before DOWNLOADING and b gives one. Each then gives a
        // status change before DOWNLOADED, and SAVED comes last.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE",
                "DOWNLOADED", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), recorder.actions());
        assertEquals("a.json", recorder.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // With forceUseCache false a cached key is not fetched again, and ALREADY_IN_CACHE carries
        // the cached file's path.
        assertTrue(service.download(a, false, false, null));
        TestSupport.idleMain();
        assertEquals(service.getItemPath(a), recorder.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void emptyUrisAndRefusedTypesAreNotDownloaded() throws Exception {
        openCache("a.json");
        // An empty URI is refused at once. An HTML page is accepted, but its download fails on its
        // type, leaving the item in ERROR with the type in the message.
        assertFalse(service.download("", false, false, null));
        String page = url(server, "/page.html");
        assertTrue(service.download(page, false, false, null));
        runNextStartedService();

        assertEquals(DownloadStatus.ERROR, service.getCacheItem(page).status);
        assertTrue(recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedItemsFileIsDeleted() throws Exception {
        File file = cachedFile("key");
        // idleMain lets the posted delete result reach the service before the checks.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "key"), 0, 1);
        TestSupport.idleMain();

        assertFalse(file.exists());
        assertEquals(file.getPath(), recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // The item reads as READY and is no longer cached.
        assertEquals(DownloadStatus.READY, service.getCacheItem("key").status);
        assertFalse(service.isCached("key"));
    }

    @Test
    public void aSavedCacheLoadsIntoAFreshServiceAndAMissingOneIsAnError() throws Exception {
        // Progress 50 and persistence must survive a save, a new service and a load.
        service.setItemProgressAndStatus("key", 50, DownloadStatus.DOWNLOADING);
        service.setItemPersistent("key", true);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "b.json"), 0, 1);
        runNextStartedService();
        assertEquals("b.json", recorder.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        service.onDestroy();
        // Unregistering the map forces the new service to read b.json from disk.
        AudioCacheService.registerCacheMap("b.json", null);

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.openCache("b.json", false);
        // Set before the loader runs, so the checks show that items added during loading are kept
        // once the loaded map arrives.
        service.setItemStatus("added", DownloadStatus.QUEUED);
        runNextStartedService();
        assertEquals("b.json", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(50, service.getCacheItem("key").progress);
        assertTrue(service.isCached("key"));
        assertTrue(service.hasItem("added"));

        recorder.intents.clear();
        // A missing file gives a single ERROR broadcast.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"), 0, 2);
        runNextStartedService();
        assertEquals(Arrays.asList("ERROR"), recorder.actions());
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        openCache("a.json");
        service.setItemStatus("current", DownloadStatus.READY);
        // Writes a second cache file that holds one persistent item.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPersistent("old", true);
        try (OutputStream out = new FileOutputStream(service.getFileStreamPath("old.json"))) {
            old.writeTo(out);
        }
        // With MERGE_AND_DELETE set, the test expects old.json's item in the current map, that map
        // still registered under a.json, and old.json unregistered, deleted and marked not found.
        TestSupport.start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(service.isCached("old"));
        assertTrue(service.hasItem("current"));
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("a.json"));
        assertNull(AudioCacheService.getCacheMap("old.json"));
        assertFalse(service.getFileStreamPath("old.json").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old.json"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        openCache("a.json");
        String a = url(server, "/a.mp3");
        // The download is queued for a.json, but b.json is opened before it runs.
        service.enqueueDownload(a);
        openCache("b.json");
        runNextStartedService();
        // The finished download does not enter b.json's map; the next job records it in a.json as
        // cached.
        assertFalse(service.hasItem(a));
        runNextStartedService();

        assertTrue(readCacheFile("a.json").isCached(a));
        assertEquals(a, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBoundClientsStatusChangesGoOut() {
        // A bound client gets the service itself through LocalBinder and uses it as the
        // controller.
        AudioCacheController controller = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        controller.setItemStatus("key", DownloadStatus.QUEUED);
        TestSupport.idleMain();

        Intent change = recorder.last(BROADCAST + "STATUS_CHANGE");
        // The broadcast carries the status name and the key.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(DownloadStatus.QUEUED, controller.getCacheItem("key").status);
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedPastTheSize() throws Exception {
        File file = cachedFile("first");
        // With a default size of N, first plus N new keys make N + 1 items, so first, the least
        // recently used, is evicted.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("key" + i, DownloadStatus.READY);
        }
        // idleMain delivers the delete result, which produces DELETED for the evicted key.
        TestSupport.idleMain();

        assertFalse(service.hasItem("first"));
        assertFalse(file.exists());
        assertEquals("first", recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
