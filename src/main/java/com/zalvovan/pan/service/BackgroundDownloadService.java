/*
 * Runs queued download requests on a fixed-size thread pool behind a bound service, with all
 * coordination kept in static fields. beginTask builds the pool and binds; once connected, execute
 * hands every waiting request to the pool with this service as callback. create queues a request
 * and dispatches at once if already connected. Each completion posts onFinish to the handler
 * created in beginTask, so it runs on that thread's looper.
 */
package com.zalvovan.pan.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundDownloadService
        extends Service
        implements IBackgroundDownloadCallback {

    /**
     * Touched from the caller's thread and the connection callback, so each access locks on it.
     */
    private static final List<BackgroundDownloadRequest> waitingList = new ArrayList<>();
    private static boolean isBound = false;
    private static Handler handler = null;
    private static Runnable onFinish = null;
    private static ThreadPoolExecutor executor = null;
    private static BackgroundDownloadService service = null;
    private BackgroundDownloadBinder binder = new BackgroundDownloadBinder(this);
    /**
     * Static so the same object is used for both bindService and unbindService.
     */
    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BackgroundDownloadService.service = ((BackgroundDownloadBinder)service).getService();
            BackgroundDownloadService.service.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            BackgroundDownloadService.service = null;
        }
    };

    /**
     * The callback is set before submission so each request dispatched here reports completion.
     */
    private void execute() {
        synchronized(waitingList) {
            for(BackgroundDownloadRequest item : waitingList) {
                item.setCallback(this);
                executor.execute(item);
            }
            waitingList.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDownloadComplete() {
        // Runs on a pool thread; posting moves onFinish to the handler's thread, and nothing is
        // posted once endTask has cleared these fields.
        if(handler != null && onFinish != null) {
            handler.post(onFinish);
        }
    }

    /**
     * Does nothing while bound. new Handler() needs a looper on the calling thread. Core and
     * maximum size are equal, so with threadCount 2 two threads run and further requests wait in
     * the unbounded queue.
     */
    public static void beginTask(Context context, int threadCount, Runnable onFinishEvent) {
        if(true == isBound) { return; }

        handler = new Handler();
        onFinish = onFinishEvent;
        executor = new ThreadPoolExecutor(
                threadCount,
                threadCount,
                10,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // If binding fails, isBound stays false and a later beginTask can try again.
        isBound = context.bindService(
                new Intent(context, BackgroundDownloadService.class),
                connection,
                BIND_AUTO_CREATE);
    }

    public static void endTask(Context context) {
        if(false == isBound) { return; }

        // Requests already on the pool keep running, but their completion is no longer posted.
        // Requests still waiting are dropped and their status stays 0. Requests created from now
        // on wait for the next beginTask.
        handler = null;
        onFinish = null;
        executor.shutdown();
        executor = null;
        service = null;
        synchronized(waitingList) {
            waitingList.clear();
        }
        context.unbindService(connection);
        isBound = false;
    }

    /**
     * May be called before beginTask; the request then waits until a connection calls execute.
     */
    public static BackgroundDownloadRequest create(String downloadUri, String destinationUri) {
        BackgroundDownloadRequest newItem = new BackgroundDownloadRequest(downloadUri, destinationUri);
        synchronized(waitingList) {
            waitingList.add(newItem);
        }
        if(service != null) {
            service.execute();
        }
        return newItem;
    }
}
