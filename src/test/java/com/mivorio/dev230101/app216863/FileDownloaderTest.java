/*
 * Runs the FileDownloader service under Robolectric against a local HTTP server and checks the
 * local broadcasts it sends, the files it leaves and how many requests reach the server. Each test
 * gets a fresh server, request counter and broadcast recorder from setUp. tearDown unregisters the
 * recorder and stops the server, so nothing carries over between tests. Download intents come from
 * request(), which always refuses text/html, so the server's HTML page serves as a refused type.
 * Most tests start the service through TestSupport.start, which runs the worker and then the main
 * looper before returning, so every broadcast is recorded before the assertions run.
 */
package com.mivorio.dev230101.app216863;

import static com.mivorio.dev230101.app216863.TestSupport.AUDIO;
import static com.mivorio.dev230101.app216863.TestSupport.start;
import static com.mivorio.dev230101.app216863.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action prefix of the service's broadcasts; Recorder.actions() cuts each one back to its last
     * segment, such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev230101.app216863.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key the service reads or writes.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app216863.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Counts each request the catch-all handler sees, so a test can show that the service never
     * connected.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(requests);
        // Listens for all five broadcast actions, so actions() gives the whole sequence the
        // service sent, in order.
        recorder = new TestSupport.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        recorder.close();
        server.stop(0);
    }

    /**
     * Builds a download intent for a path on the local server; TO_PATH may be a file or an
     * existing folder, and a null TO_PATH leaves the parameters incomplete.
     */
    private Intent request(String path, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url(server, path));
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        File file = new File(folder.getRoot(), "saved.mp3");
        start(FileDownloader.class, request("/song.mp3", file.getPath()));
        // This time the target is the folder, so the file name comes from the URL's last segment
        // and gives named.mp3 beside saved.mp3.
        start(FileDownloader.class, request("/dir/named.mp3", folder.getRoot().getPath()));

        // Each download sends DOWNLOADING, one PROGRESS and DOWNLOADED, and the first download
        // finishes before the second starts.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                recorder.actions());
        Intent progress = recorder.last(BROADCAST + "PROGRESS");
        // The last progress broadcast reports the whole body, so the done and total counts are
        // equal.
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        File named = new File(folder.getRoot(), "named.mp3");
        // DOWNLOADED reports the absolute path that the folder download resolved to.
        assertEquals(named.getAbsolutePath(), recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void anExistingFileComesBackWithoutARequestWhenOverwriteIsOff() throws Exception {
        // newFile creates an empty file, so a zero length afterwards shows that nothing was
        // written over it.
        File file = folder.newFile("kept.mp3");
        Intent intent = request("/song.mp3", file.getPath()).putExtra(EXTRA + "OVERWRITE", false);
        start(FileDownloader.class, intent);

        // Only DOWNLOADED is sent, with no DOWNLOADING or PROGRESS, and the counter shows that no
        // connection was made.
        assertEquals(Arrays.asList("DOWNLOADED"), recorder.actions());
        assertEquals(0, requests.get());
        assertEquals(0, file.length());
    }

    @Test
    public void refusedTypesHttpErrorsAndMissingParametersAreErrors() {
        File page = new File(folder.getRoot(), "page.mp3");
        File missing = new File(folder.getRoot(), "missing.mp3");
        // The page is served as "text/html; charset=utf-8", which the refused type text/html must
        // still match.
        start(FileDownloader.class, request("/page.html", page.getPath()));
        String refused = recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        start(FileDownloader.class, request("/missing", missing.getPath()));
        String notFound = recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        // A null TO_PATH makes the parameters invalid, so no download starts.
        start(FileDownloader.class, request("/song.mp3", null));
        String invalid = recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");

        // The first recorded broadcast is dropped before comparing. The rest shows that the 404
        // download got as far as DOWNLOADING, while the null path failed at once.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "ERROR"),
                recorder.actions().subList(1, recorder.actions().size()));
        assertTrue(refused, refused.contains("text/html"));
        assertTrue(notFound, notFound.contains("404"));
        assertEquals("Invalid parameters", invalid);
        // None of the failed downloads leaves a file behind.
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void aCancelForAnotherUriIsIgnoredAndOneWithoutExtrasStopsTheRunningDownload() throws Exception {
        final CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // The server routes this exact path here rather than to the catch-all "/", so these
        // requests are not counted.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announcing twice the body length keeps the client waiting for more after the first
            // half, until the test releases the latch.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                started.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception e) {
                // The client has gone.
            }
        });
        File file = new File(folder.getRoot(), "slow.mp3");
        Intent download = request("/slow.mp3", file.getPath());
        // Built and started by hand, without idling, so the test keeps the service object and can
        // send it cancels while the download is blocked mid-body.
        FileDownloader service = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1).get();
        // Waits until the first half has gone out, so the download is under way before any cancel
        // arrives.
        assertTrue(started.await(10, TimeUnit.SECONDS));

        String cancel = "com.mivorio.dev230101.app216863.FileDownloader.action.CANCEL";
        // Called directly on the service, so the cancel is handled now rather than queued behind
        // the download. A URI that differs from the running one must leave the download alone.
        service.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", url(server, "/other.mp3")), 0, 2);
        TestSupport.idleMain();
        assertFalse(recorder.actions().contains("CANCELLED"));
        // A cancel without FROM_URI applies to whatever is downloading.
        service.onStartCommand(new Intent(cancel), 0, 3);
        // Releasing the server lets the blocked read return, so the worker can act on the cancel
        // and finish.
        cancelled.countDown();
        // Runs what is left on the worker, then delivers the broadcasts queued on the main looper.
        TestSupport.idleWorker(service);
        TestSupport.idleMain();

        List<String> actions = recorder.actions();
        // The number of PROGRESS broadcasts is not fixed here, so they are removed before
        // comparing.
        actions.removeAll(Collections.singleton("PROGRESS"));
        // Two CANCELLED broadcasts follow the single DOWNLOADING, and the last one names the URI
        // of the cancelled download.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), actions);
        assertEquals(download.getStringExtra(EXTRA + "FROM_URI"), recorder.last(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // The partly written file is removed.
        assertEquals(0, folder.getRoot().list().length);
    }
}
