/*
 * Checks DownloadService end to end against a loopback HTTP server whose bodies are generated from
 * the request path, so each saved file can be compared byte for byte. queue writes items to the
 * yoru_downloads preferences, kicks the service and builds it from the intent it sent. workerDone
 * then waits until the "yoru-downloads" thread is gone. The release latch holds each response
 * after its first write. That keeps "/slow" half done so pause and cancel can arrive mid-download.
 * stop counts the latch down so no handler is left waiting.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down once; until then every response except the 404 blocks after its first write,
     * for up to 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private DownloadService service;

    @Before public void serve() throws Exception {
        server = Support.server();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // "/missing" answers 404 with no body (length -1) and returns before touching the
            // latch.
            if (path.equals("/missing")) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
            exchange.sendResponseHeaders(200, body.length);
            // "/slow" sends half, then waits for the test before sending the rest.
            int half = path.equals("/slow") ? body.length / 2 : body.length;
            exchange.getResponseBody().write(body, 0, half);
            exchange.getResponseBody().flush();
            // Interruption is ignored so the rest of the body is still written.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            if (half < body.length) exchange.getResponseBody().write(body, half, body.length - half);
            exchange.close();
        });
    }

    @After public void stop() { release.countDown(); server.stop(0); }

    private static byte[] body(String path) {
        // 40,000 bytes per path character, so "/slow" is 200,000 bytes with a 100,000-byte half,
        // and "/first" is 240,000. The byte value depends on the index and the path length.
        byte[] body = new byte[path.length() * 40_000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + path.length());
        return body;
    }

    private void queue(String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (String path : paths)
            items.put(new JSONObject().put("id", path.substring(1)).put("title", "Show").put("episode", "Ep " + path)
                .put("url", Support.url(server, path)).put("status", "queued"));
        app.getSharedPreferences("yoru_downloads", 0).edit().putString("items", items.toString()).commit();
        DownloadService.kick(app);
        // kick starts the service by intent, and Robolectric only records that start, so the
        // recorded intent is fed into a built service and one onStartCommand call.
        service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    private JSONObject item(String id) {
        for (JSONObject item : Downloads.list(app)) if (item.optString("id").equals(id)) return item;
        return null;
    }

    /** Sends the action while "/slow" is half way, then lets it finish. */
    private void interruptSlow(String action) throws Exception {
        queue("/slow");
        // Saved progress shows the first half has arrived while the rest is still held by the
        // latch.
        Support.waitFor(() -> item("slow").optLong("bytes") > 0);
        // Sent straight to the same service instance with start id 2, as a second start command
        // would arrive.
        service.onStartCommand(new Intent(app, DownloadService.class).setAction(action).putExtra("id", "slow"), 0, 2);
        release.countDown();
        workerDone();
    }

    private static void workerDone() throws InterruptedException {
        // Polls thread names for about ten seconds until the worker thread has ended.
        Support.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("yoru-downloads")));
    }

    @Test public void queuedItemsDownloadWithANotice() throws Exception {
        // Released before queueing, so both bodies are sent whole without any wait.
        release.countDown();
        queue("/first", "/second");
        workerDone();
        for (String id : new String[] {"first", "second"}) {
            assertEquals("done", item(id).optString("status"));
            assertArrayEquals(body("/" + id), Files.readAllBytes(Downloads.file(app, id).toPath()));
            // total and bytes must agree once an item is done.
            assertEquals(item(id).optLong("total"), item(id).optLong("bytes"));
        }
        List<String> notices = Support.notices(app, "Show · Ep /first");
        // A notice's title joins the show title and episode label; the text starts with the size
        // as Downloads.size formats it.
        assertTrue(notices.get(0).startsWith("Downloaded · " + Downloads.size(body("/first").length)));
        assertEquals(1, Support.notices(app, "Show · Ep /second").size());
    }

    @Test public void refusedDownloadFails() throws Exception {
        queue("/missing");
        workerDone();
        assertEquals("failed", item("missing").optString("status"));
        assertEquals("Server refused the download (HTTP 404)", item("missing").optString("error"));
        assertEquals(List.of("Server refused the download (HTTP 404)"), Support.notices(app, "Show · Ep /missing"));
    }

    @Test public void pauseStopsTheRunningItemQuietly() throws Exception {
        interruptSlow(DownloadService.A_PAUSE);
        assertEquals("paused", item("slow").optString("status"));
        // A paused item keeps its entry but posts no notice.
        assertTrue(Support.notices(app, "Show · Ep /slow").isEmpty());
    }

    @Test public void cancelRemovesTheItemAndItsFile() throws Exception {
        interruptSlow(DownloadService.A_CANCEL);
        // Cancel removes both the list entry and the partly written file.
        assertNull(item("slow"));
        assertFalse(Downloads.file(app, "slow").exists());
    }
}
