/*
 * Stand-in for the ixuea android-downloader library (not served by any registry): only the members
 * the app calls, written from its callers (DeviceSearchResponder); the downloads are done by okhttp.
 */
package com.ixuea.android.downloader.exception;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
