/*
 * Stand-in for the ixuea android-downloader library (not served by any registry): only the members
 * the app calls, written from its callers (DeviceSearchResponder); the downloads are done by okhttp.
 */
package com.ixuea.android.downloader.callback;

import com.ixuea.android.downloader.exception.DownloadException;

public interface DownloadListener {
    void onStart();

    void onWaited();

    void onPaused();

    void onDownloading(long progress, long size);

    void onRemoved();

    void onDownloadSuccess();

    void onDownloadFailed(DownloadException e);
}
