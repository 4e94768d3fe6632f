/*
 * Unwraps 32-bit RTP timestamps into a running 90 kHz count and converts it to microseconds. Every
 * stream starts at 10,000,800,000 / 1000 ticks, that is 10,800,000 ticks, which gives 120,000,000
 * µs.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

final class RtpVideoTimestamp {
    private static final long WRAP = 1L << 32;
    private static final long HALF_WRAP = WRAP >>> 1;
    private static final long START_TICKS = 10_800_000L;

    private boolean initialized;
    private long previous;
    private long unwrapped;

    long toMicroseconds(long timestamp) {
        timestamp &= 0xffff_ffffL;
        if (!initialized) {
            unwrapped = START_TICKS;
            initialized = true;
        } else {
            // Signed step modulo 2^32: 0xFFFFFF00 followed by 0x00000100 is +512 ticks, and a
            // backward step stays negative.
            long delta = (timestamp - previous) & 0xffff_ffffL;
            if (delta >= HALF_WRAP) {
                delta -= WRAP;
            }
            unwrapped += delta;
        }
        previous = timestamp;
        return unwrapped * 1_000L / 90L;
    }

    void reset() {
        initialized = false;
    }
}
