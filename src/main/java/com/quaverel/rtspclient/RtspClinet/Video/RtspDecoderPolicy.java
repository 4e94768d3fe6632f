/*
 * Decides whether a decoder start should first try a low-latency mode and runs that attempt with a
 * fallback. The attempt is limited to API level R or newer, on one fixed manufacturer and model
 * pair, and only when it has not failed before.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import android.os.Build;

final class RtspDecoderPolicy {
    interface Starter {
        boolean startLowLatency() throws Exception;
        void startDefault() throws Exception;
    }

    private RtspDecoderPolicy() {
    }

    static boolean shouldTryLowLatency(
            int sdkInt,
            String manufacturer,
            String model,
            boolean previouslyFailed
    ) {
        return sdkInt >= Build.VERSION_CODES.R
                && !previouslyFailed
                && "google".equalsIgnoreCase(manufacturer)
                && "flame".equalsIgnoreCase(model);
    }

    /**
     * A false result or an exception from the low-latency attempt falls back to startDefault,
     * whose exceptions propagate; returns true only when low-latency succeeded.
     */
    static boolean start(boolean tryLowLatency, Starter starter) throws Exception {
        if (tryLowLatency) {
            try {
                if (starter.startLowLatency()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        starter.startDefault();
        return false;
    }
}
