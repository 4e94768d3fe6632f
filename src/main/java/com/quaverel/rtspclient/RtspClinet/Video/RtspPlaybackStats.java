/*
 * Counts frames fed to and rendered by the decoder and turns them into playback statistics. Input
 * frames are deduplicated by timestamp, rendered frames are counted per call, and the playback
 * clock starts at the first of either. Totals are cumulative for the object's lifetime, while
 * snapshotAndResetInterval clears only the per-interval input count. All non-private methods are
 * synchronized, so recording and reporting can happen on different threads.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

final class RtspPlaybackStats {
    static final class Snapshot {
        final int intervalInputFrames;
        final long playbackDurationMs;
        final long droppedFrames;
        final float droppedFrameRate;
        final long badFrames;
        final float badFrameRate;

        Snapshot(
                int intervalInputFrames,
                long playbackDurationMs,
                long droppedFrames,
                float droppedFrameRate,
                long badFrames,
                float badFrameRate
        ) {
            this.intervalInputFrames = intervalInputFrames;
            this.playbackDurationMs = playbackDurationMs;
            this.droppedFrames = droppedFrames;
            this.droppedFrameRate = droppedFrameRate;
            this.badFrames = badFrames;
            this.badFrameRate = badFrameRate;
        }
    }

    /**
     * Long.MIN_VALUE marks that no frame has been seen yet.
     */
    private long lastInputTimestamp = Long.MIN_VALUE;
    private long lastBadTimestamp = Long.MIN_VALUE;
    private long totalInputFrames;
    private long totalRenderedFrames;
    private long totalBadFrames;
    private int intervalInputFrames;
    private long startMs;
    private boolean started;

    /**
     * Repeated calls with the last timestamp count once, so several units of one frame make one
     * input frame. A bad mark is counted once per timestamp, even if that timestamp was already
     * counted as input.
     */
    synchronized void recordInputFrame(long timestamp, boolean bad, long nowMs) {
        if (bad && timestamp != lastBadTimestamp) {
            lastBadTimestamp = timestamp;
            totalBadFrames++;
        }

        if (timestamp == lastInputTimestamp) {
            return;
        }
        lastInputTimestamp = timestamp;
        intervalInputFrames++;
        totalInputFrames++;
        startIfNeeded(nowMs);
    }

    synchronized void recordRenderedFrame(long nowMs) {
        totalRenderedFrames++;
        startIfNeeded(nowMs);
    }

    synchronized Snapshot snapshotAndResetInterval(long nowMs) {
        // Dropped frames are inputs never rendered, clamped at zero, and rates are percentages:
        // 200 inputs and 190 rendered give 10 dropped and 5.0.
        long droppedFrames = Math.max(0, totalInputFrames - totalRenderedFrames);
        float droppedFrameRate = totalInputFrames == 0
                ? 0
                : droppedFrames * 100f / totalInputFrames;
        float badFrameRate = totalInputFrames == 0
                ? 0
                : totalBadFrames * 100f / totalInputFrames;
        long playbackDurationMs = started ? Math.max(0, nowMs - startMs) : 0;
        Snapshot snapshot = new Snapshot(
                intervalInputFrames,
                playbackDurationMs,
                droppedFrames,
                droppedFrameRate,
                totalBadFrames,
                badFrameRate
        );
        intervalInputFrames = 0;
        return snapshot;
    }

    private void startIfNeeded(long nowMs) {
        if (!started) {
            started = true;
            startMs = nowMs;
        }
    }
}
