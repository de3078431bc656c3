/*
 * Runs BackgroundDownloadService against a local HTTP server and checks four cases: a finished
 * download, a failed download, a request queued while no task is open, and a download cancelled
 * part-way. Before each test, setUp binds a created service, opens a task with beginTask and idles
 * the main looper; tearDown ends the task afterwards. Tests poll a request's checkFinished, which
 * reads 0 while running, 1 on success and -1 on failure. They then idle the main looper so that
 * the callbacks counted in finished can run.
 */
package com.zalvovan.pan.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadServiceTest {

    private final byte[] content = "monster asset bundle".getBytes();
    /**
     * Holds the /slow handler between the two halves of its body until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts calls of the completion callback handed to beginTask.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is built from the port it
        // picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/asset", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            // Announces twice the content length but sends only the first half before waiting.
            // This keeps a download running, with some bytes in, until release is counted down or
            // ten seconds pass.
            exchange.sendResponseHeaders(200, 2 * content.length);
            OutputStream body = exchange.getResponseBody();
            body.write(content);
            body.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) { }
            body.write(content);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        BackgroundDownloadService service = Robolectric.buildService(BackgroundDownloadService.class).create().get();
        // Makes bindService on the application return this service's binder, so beginTask can bind
        // to it under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundDownloadService.class), service.onBind(new Intent()));
        BackgroundDownloadService.beginTask(app, 2, finished::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Releasing first stops a blocked /slow handler from sitting out its ten-second wait while
        // the server stops.
        release.countDown();
        BackgroundDownloadService.endTask(app);
        server.stop(0);
    }

    private void waitFor(BackgroundDownloadRequest request) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds, while the request still reads 0.
        for (int i = 0; i < 500 && request.checkFinished() == 0; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsIntoTheFileAndReportsErrors() throws Exception {
        File file = new File(app.getFilesDir(), "asset.bin");
        BackgroundDownloadRequest request = BackgroundDownloadService.create(base + "/asset", file.toURI().toString());
        waitFor(request);
        assertEquals(1, request.checkFinished());
        assertEquals(content.length, request.getDownloaded());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        // No context matches /missing, so the server answers 404, and the request's error names
        // FileNotFoundException.
        BackgroundDownloadRequest missing = BackgroundDownloadService.create(base + "/missing", file.toURI().toString());
        waitFor(missing);
        assertEquals(-1, missing.checkFinished());
        assertTrue(missing.getError(), missing.getError().contains("FileNotFoundException"));
        assertEquals(2, finished.get());
    }

    @Test
    public void aRequestMadeAfterEndTaskRunsAtTheNextBeginTask() throws Exception {
        // The request is created with no task open and is expected to run only once the next
        // beginTask opens one.
        BackgroundDownloadService.endTask(app);
        File file = new File(app.getFilesDir(), "later.bin");
        BackgroundDownloadRequest request = BackgroundDownloadService.create(base + "/asset", file.toURI().toString());
        BackgroundDownloadService.beginTask(app, 1, finished::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(request);
        assertEquals(1, request.checkFinished());
        assertEquals(1, finished.get());
    }

    @Test
    public void removeCancelsARunningDownload() throws Exception {
        File file = new File(app.getFilesDir(), "slow.bin");
        // A plain path, not a file URI, is also accepted as the destination here.
        BackgroundDownloadRequest request = BackgroundDownloadService.create(base + "/slow", file.getPath());
        // Waits until the first half of the /slow body has arrived, while the handler is still
        // holding back the rest.
        for (int i = 0; i < 500 && request.getDownloaded() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, request.checkFinished());
        request.remove();
        release.countDown();
        waitFor(request);
        assertEquals(-1, request.checkFinished());
        assertEquals("cancelled", request.getError());
    }
}
