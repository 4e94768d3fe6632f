/*
 * Stand-in for the ixuea android-downloader library (not served by any registry): only the members
 * the app calls, written from its callers (DeviceSearchResponder); the downloads are done by okhttp.
 */
package com.ixuea.android.downloader;

import android.content.Context;

import com.ixuea.android.downloader.callback.DownloadManager;
import com.ixuea.android.downloader.domain.DownloadInfo;
import com.ixuea.android.downloader.exception.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Hands out the one download manager of the process. */
public class DownloadService {
    private static DownloadManager downloadManager;

    /**
     * Unlike the library, this stub ignores the context, and its manager can't pause, resume or
     * remove a download, so onPaused and onRemoved are never called.
     */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new OkHttpDownloadManager();
        }
        return downloadManager;
    }

    /** Fetches each file over HTTP GET on its own thread and reports to the info's listener. */
    private static class OkHttpDownloadManager implements DownloadManager {
        private final OkHttpClient client = new OkHttpClient();
        private final ExecutorService executor = Executors.newFixedThreadPool(3);
        private final List<DownloadInfo> downloading = new ArrayList<>();

        @Override
        public void download(DownloadInfo info) {
            synchronized (downloading) {
                downloading.add(info);
            }
            if (info.getDownloadListener() != null) {
                info.getDownloadListener().onWaited();
            }
            executor.execute(() -> run(info));
        }

        @Override
        public List<DownloadInfo> findAllDownloading() {
            synchronized (downloading) {
                return new ArrayList<>(downloading);
            }
        }

        private void run(DownloadInfo info) {
            DownloadException failure = null;
            try {
                if (info.getDownloadListener() != null) {
                    info.getDownloadListener().onStart();
                }
                File file = new File(info.getPath());
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                // Each download is a plain GET that rewrites the file from its start, with no
                // range request, unlike the library, which can resume a partial download.
                try (Response response = client.newCall(new Request.Builder().url(info.getUrl()).build()).execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new DownloadException("HTTP " + response.code() + " for " + info.getUrl());
                    }
                    long size = body.contentLength();
                    long progress = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            progress += n;
                            if (info.getDownloadListener() != null) {
                                info.getDownloadListener().onDownloading(progress, size);
                            }
                        }
                    }
                }
            } catch (DownloadException e) {
                failure = e;
            } catch (Exception e) {
                failure = new DownloadException(e.toString());
            }
            synchronized (downloading) {
                downloading.remove(info);
            }
            if (info.getDownloadListener() != null) {
                if (failure == null) {
                    info.getDownloadListener().onDownloadSuccess();
                } else {
                    info.getDownloadListener().onDownloadFailed(failure);
                }
            }
        }
    }
}
