/*
 * Downloads one URL to a local file on whichever thread runs it, exposing outcome and progress
 * through fields other threads poll. run streams the body in 80 KB chunks, then finish records the
 * result, closes the streams and connection, and notifies the callback. Status is 0 while waiting
 * or running, 1 on success, and -1 on any error or cancel.
 */
package com.zalvovan.pan.service;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BackgroundDownloadRequest implements Runnable {

    private AtomicInteger status = new AtomicInteger(0);
    private String error = null;
    private AtomicLong downloaded = new AtomicLong(0L);
    private AtomicBoolean isCancelled = new AtomicBoolean(false);
    private Uri downloadUri;
    private Uri destinationUri;
    private HttpURLConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    private IBackgroundDownloadCallback callback = null;

    public void setCallback(IBackgroundDownloadCallback callback) {
        this.callback = callback;
    }

    public BackgroundDownloadRequest(String downloadUri, String destinationUri) {
        this.downloadUri = Uri.parse(downloadUri);
        this.destinationUri = Uri.parse(destinationUri);
    }

    public void run() {
        finish(send());
    }

    private String send() {
        int buffSize = 80 << 10;    // 80KB
        byte[] buffer = new byte[buffSize];

        try {
            URL url = new URL(downloadUri.toString());
            connection = (HttpURLConnection)url.openConnection();
            connection.setUseCaches(false);
            input = new BufferedInputStream(connection.getInputStream());
            // Only the path part of the destination URI is used, so a plain path or a file URI
            // both work.
            output = new FileOutputStream(destinationUri.getPath());
            // Cancellation is checked only between chunks, so a blocked read completes first;
            // stopping here returns "cancelled", which finish turns into status -1.
            while (!isCancelled.get()) {
                int byteRead = input.read(buffer);
                if(byteRead == -1) {
                    return null;
                }
                output.write(buffer, 0, byteRead);
                downloaded.addAndGet(byteRead);
            }
            return "cancelled";
        }
        catch (Exception e) {
            // Any exception becomes its toString text as the error.
            return e.toString();
        }
    }

    private void finish(String error) {
        this.error = error;
        // Status is set before the streams close, so a poller can see 1 while the file is still
        // being closed.
        status.set(error == null ? 1 : -1);

        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }
        catch (Exception e) {}

        if (connection != null) {
            connection.disconnect();
        }

        if (callback != null) {
            callback.onDownloadComplete();
        }
    }

    /**
     * Only requests a stop; the partial file is kept and the callback still fires when run ends.
     */
    public void remove() {
        isCancelled.set(true);
    }

    public int checkFinished() {
        return status.get();
    }

    public String getError() {
        return error;
    }

    public long getDownloaded() {
        return downloaded.get();
    }
}
