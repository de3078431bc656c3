/*
 * Called by a download request on its worker thread after finishing.
 */
package com.zalvovan.pan.service;

public interface IBackgroundDownloadCallback {
    public abstract void onDownloadComplete();
}
