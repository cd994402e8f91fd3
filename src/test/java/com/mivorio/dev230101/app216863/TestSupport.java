/*
 * Helpers shared by the service tests: a local HTTP server that serves a fixed byte body, a
 * receiver that records local broadcasts in arrival order, and calls that start a service and let
 * it finish before a test asserts. start builds, creates and starts the service with start id 1.
 * An IntentService's queued intent only runs once idleWorker drains that service's worker looper.
 * Local broadcasts are posted to the main looper, so they reach a Recorder only after idleMain
 * runs it.
 */
package com.mivorio.dev230101.app216863;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A local HTTP server, a recorder of local broadcasts, and services run as Android runs them. */
final class TestSupport {
    /**
     * The body served for every .mp3 path; tests compare downloaded files against it byte for
     * byte.
     */
    static final byte[] AUDIO = "not really audio, but bytes to compare".getBytes();

    private TestSupport() {
    }

    /** Serves AUDIO as audio/mpeg at /*.mp3, an HTML page at /page.html, 404 elsewhere. */
    static HttpServer startServer(final AtomicInteger requests) throws IOException {
        // Port 0 picks a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path that no more specific context claims.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths that don't end in .mp3 get the HTML body, 404 replies included.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The status is 200 for .mp3 and .html and 404 otherwise, and the length header
            // matches the body exactly.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Creates the service and hands it the intent; an IntentService's worker is waited for. */
    static <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1.
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            idleWorker((IntentService) service);
        }
        // Delivers the broadcasts posted to the main looper, whether or not the service was an
        // IntentService.
        idleMain();
        return service;
    }

    static void idleWorker(IntentService service) {
        try {
            // IntentService keeps its worker looper in this private field; idling its shadow runs
            // the queued intents on the calling thread.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of silently skipping the worker.
            throw new AssertionError(e);
        }
    }

    /** Runs the oldest service start that the code under test asked for and no test has run yet. */
    static Service runNextStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Starts the requested service class with the same intent through start(), so its work and
        // broadcasts also finish.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the local broadcasts of the given actions, in CATEGORY_DEFAULT. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Adding the default category lets broadcasts that carry it match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Appended in delivery order, which the tests read as the order of sending.
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                // Keeps the text after the last dot, so "x.broadcast.DOWNLOADED" gives DOWNLOADED.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            // A new list on each call, so callers may edit it.
            return actions;
        }

        Intent last(String action) {
            // Searches from the end, so the newest broadcast of that action is the one returned.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().equals(action)) {
                    return intents.get(i);
                }
            }
            // Fails with the recorded actions in the message when none matched.
            throw new AssertionError("no " + action + " in " + actions());
        }

        void close() {
            // Unregisters the receiver, so it gets no broadcasts after the test.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }
    }
}
