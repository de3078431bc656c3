/*
 * Returned from onBind so a client in the same process can reach the service instance directly.
 */
package com.zalvovan.pan.service;

import android.os.Binder;

public class BackgroundDownloadBinder
        extends Binder {

    private BackgroundDownloadService service;

    public BackgroundDownloadBinder(BackgroundDownloadService service) {
        this.service = service;
    }

    public BackgroundDownloadService getService() {
        return this.service;
    }
}
