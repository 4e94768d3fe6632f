/*
 * Maps presentation times in microseconds to render times in nanoseconds by keeping an anchor pair
 * and offsetting later frames from it. The anchor moves to the current frame and time when nothing
 * is anchored, when pts goes backwards or jumps more than one second, or when the target drifts
 * more than 120 ms from now.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

final class VideoFrameScheduler {
    private static final long MAX_FRAME_GAP_US = 1_000_000;
    private static final long MAX_DRIFT_NS = 120_000_000;

    private boolean anchored;
    private long anchorPtsUs;
    private long anchorNs;
    private long lastPtsUs;

    long schedule(long ptsUs, long nowNs) {
        if (!anchored
                || ptsUs <= lastPtsUs
                || ptsUs - lastPtsUs > MAX_FRAME_GAP_US) {
            return resetTo(ptsUs, nowNs);
        }

        long deltaUs = ptsUs - anchorPtsUs;
        // Guard the microsecond to nanosecond conversion against overflow
        if (deltaUs > Long.MAX_VALUE / 1000L) {
            return resetTo(ptsUs, nowNs);
        }
        long targetNs = anchorNs + deltaUs * 1000L;
        if (targetNs < nowNs - MAX_DRIFT_NS || targetNs > MAX_DRIFT_NS + nowNs) {
            return resetTo(ptsUs, nowNs);
        }

        lastPtsUs = ptsUs;
        // Never returns a time in the past: with anchor pts 0 at 1,000,000,000 ns, pts 33,333 maps
        // to 1,033,333,000 ns.
        return Math.max(targetNs, nowNs);
    }

    void reset() {
        anchored = false;
    }

    private long resetTo(long ptsUs, long nowNs) {
        anchored = true;
        anchorPtsUs = ptsUs;
        anchorNs = nowNs;
        lastPtsUs = ptsUs;
        return nowNs;
    }
}
