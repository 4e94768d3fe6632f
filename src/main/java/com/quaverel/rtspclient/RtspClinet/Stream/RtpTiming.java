/*
 * Holds two millisecond timeout constants; the class cannot be instantiated.
 */
package com.quaverel.rtspclient.RtspClinet.Stream;

public final class RtpTiming {
    public static final int UDP_INACTIVITY_TIMEOUT_MS = 5000;
    public static final int RESTART_CANDIDATE_TIMEOUT_MS = 45000;

    private RtpTiming() {
    }
}
