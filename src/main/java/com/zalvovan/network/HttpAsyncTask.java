/*
 * Each instance describes one request. execute hands it to a shared thread pool, where a worker
 * opens the connection, writes the body if any, and reads the status and the body or error body.
 * The worker then always disconnects and posts at most one callback to the main looper. Callers
 * chain requests by starting the next one from a listener, as sign-in does.
 */
package com.zalvovan.network;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP client: sends one request off the main thread and hands the result and the
 * response body to the listener on the main thread. An HTTP error status gives code 65538 with the
 * status as detail code; a failed connection gives 65537.
 */
public class HttpAsyncTask {

    private static final String TAG = "HttpAsyncTask";
    public static final int NETWORK_ERROR = 65537;
    public static final int SERVER_ERROR = 65538;
    /**
     * A cached pool starts threads as needed and reuses idle ones, so requests run concurrently,
     * with no set order among their callbacks.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private final HttpAsyncTaskListener listener;

    public HttpAsyncTask(String method, String url, Map<String, String> headers, String body, HttpAsyncTaskListener listener) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                // Starts empty so that a failure delivers "" rather than null.
                String response = "";
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Connect and read each get 10 seconds. A timeout throws and ends as
                    // NETWORK_ERROR.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Set on every request, GETs included. A caller's header of the same name, set
                    // next, replaces it.
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // A null body opens no output stream, so the gateway GET sends nothing.
                    if (body != null) {
                        connection.setDoOutput(true);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    // Integer division checks the status class: 204 gives 2 and counts as success,
                    // while 404 gives 4 and yields SERVER_ERROR with detail code 404.
                    boolean ok = status / 100 == 2;
                    // getErrorStream can return null, and read turns that into an empty string.
                    response = read(ok ? connection.getInputStream() : connection.getErrorStream());
                    result = ok ? new Result(Result.SUCCESS, "Success") : new Result(SERVER_ERROR, status, "HTTP error");
                    // Set for both success and HTTP errors. A NETWORK_ERROR result keeps 0.
                    result.setHttpStatusCode(status);
                } catch (Exception e) {
                    Log.w(TAG, method + " " + url + " : " + e);
                    // An exception while reading a body also lands here. response is assigned only
                    // after read returns, so it stays "".
                    result = new Result(NETWORK_ERROR, e.toString());
                } finally {
                    if (connection != null) {
                        // Runs after success and failure alike, before the result is posted.
                        connection.disconnect();
                    }
                }
                deliver(result, response);
            }
        });
    }

    private void deliver(final Result result, final String response) {
        // A null listener makes the request fire-and-forget.
        if (listener == null) {
            return;
        }
        // The listener runs on the main thread, whichever thread called execute.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceive(result, response);
            }
        });
    }

    private static String read(InputStream input) throws java.io.IOException {
        if (input == null) {
            return "";
        }
        // try-with-resources closes the stream even when a read fails. All bytes are decoded as
        // UTF-8, whatever charset the response declares.
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
