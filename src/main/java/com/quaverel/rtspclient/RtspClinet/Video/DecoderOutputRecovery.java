/*
 * Gates decoder output after input failures: after onInputFailure, allowOutput returns false until
 * the key frame queued since the failure comes out with its exact timestamp, then output resumes.
 * When disabled, failures are ignored and every output passes.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

final class DecoderOutputRecovery {
    private final boolean enabled;
    private boolean waitingForKey;
    private boolean keyQueued;
    private long keyTimestampUs;

    DecoderOutputRecovery(boolean enabled) {
        this.enabled = enabled;
    }

    void onInputFailure() {
        if (!enabled) return;
        waitingForKey = true;
        keyQueued = false;
    }

    void onKeyFrameQueued(long timestampUs) {
        if (!waitingForKey) return;
        keyQueued = true;
        keyTimestampUs = timestampUs;
    }

    void reset() {
        waitingForKey = false;
        keyQueued = false;
    }

    boolean allowOutput(long timestampUs) {
        if (waitingForKey && keyQueued && timestampUs == keyTimestampUs) {
            reset();
        }
        return !waitingForKey;
    }
}
