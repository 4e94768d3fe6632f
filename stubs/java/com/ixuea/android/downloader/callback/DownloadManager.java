/*
 * Stand-in for the ixuea android-downloader library (not served by any registry): only the members
 * the app calls, written from its callers (DeviceSearchResponder); the downloads are done by okhttp.
 */
package com.ixuea.android.downloader.callback;

import com.ixuea.android.downloader.domain.DownloadInfo;

import java.util.List;

public interface DownloadManager {
    /** Starts the download in the background; the info's listener hears how it goes. */
    void download(DownloadInfo info);

    /** The downloads waiting or running. */
    List<DownloadInfo> findAllDownloading();
}
