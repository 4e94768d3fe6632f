/*
 * Turns RTP video packets into access units for a subclass decoder. On the first packet of payload
 * type 96 it builds a sequencer and a depacketizer, choosing H.265 from the SDP info. Packets then
 * pass through the sequencer, the depacketizer and the depacketizer listener. The listener gathers
 * NAL units until onAccessUnitEnd, publishes them in NALUnits, NALUnit and timestamp, and calls
 * decodeH264Stream, for H.265 streams as well. Idle polling drives both timers, and a sequencer
 * restart resets the depacketizer.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import com.quaverel.rtspclient.RtspClient;
import com.quaverel.rtspclient.RtspClinet.Stream.RtpStream;

import java.util.ArrayList;

public abstract class VideoStream extends RtpStream {
    /**
     * 流恢复请求的回调接口
     */
    public interface RecoveryListener {
        void onResyncRequired();
        void onSessionProbeRequired();
    }

    protected RtspClient.SDPInfo mSDPinfo;
    protected boolean isSeq = true;
    protected long timestamp;
    protected byte[] NALUnit;
    protected byte[][] NALUnits;

    private RtpVideoDepacketizer depacketizer;
    /**
     * Collects onNalUnit output for the access unit in progress; it is emptied at each
     * onAccessUnitEnd.
     */
    private final ArrayList<byte[]> accessUnitNals = new ArrayList<>();
    private RtpPacketSequencer sequencer;
    /**
     * Volatile, and read into a local once per callback, so clearing it concurrently cannot null
     * it between the check and the call.
     */
    private volatile RecoveryListener recoveryListener;

    public void setRecoveryListener(RecoveryListener recoveryListener) {
        this.recoveryListener = recoveryListener;
    }

    public boolean hasRecoveryListener() {
        return recoveryListener != null;
    }

    protected abstract void decodeH264Stream();

    @Override
    protected long getIdlePollIntervalMs() {
        // 10 ms is well under the depacketizer's 120 ms idle timeout.
        return 10;
    }

    protected void onFrameComplete(long timestamp) {}

    protected void onFrameDropped(long timestamp) {}

    protected void onStreamRestart() {}

    @Override
    protected void onStreamIdle() {
        if (sequencer == null) return;

        // This is the same nanoTime-based millisecond clock used for the nowMs passed with
        // packets, which the depacketizer compares against.
        long nowMs = System.nanoTime() / 1_000_000;
        sequencer.onTimer(nowMs);
        // The depacketizer's idle close is skipped while the sequencer reports that it is waiting.
        if (!sequencer.isWaiting()) {
            depacketizer.onTimer(nowMs);
        }
    }

    /**
     * 解包
     */
    @Override
    protected void recombinePacket(RtpStream.StreamPacks pack) {
        // Only payload type 96 is handled; other packets are ignored, and nothing is built until a
        // type-96 packet arrives.
        if (pack.pt != 96) return;
        if (depacketizer == null) {
            // The codec is fixed when these objects are built, so mSDPinfo must be set before the
            // first packet.
            boolean h265 = mSDPinfo != null && mSDPinfo.isH265;
            depacketizer = new RtpVideoDepacketizer(h265, new RtpVideoDepacketizer.Listener() {
                @Override
                public void onNalUnit(byte[] nalUnit, long frameTimestamp) {
                    accessUnitNals.add(nalUnit);
                }

                @Override
                public void onAccessUnitEnd(long frameTimestamp) {
                    // Never empty here, because the depacketizer calls onAccessUnitEnd only after
                    // at least one onNalUnit for that unit; timestamp receives the raw RTP
                    // timestamp.
                    NALUnits = accessUnitNals.toArray(new byte[accessUnitNals.size()][]);
                    accessUnitNals.clear();
                    NALUnit = NALUnits[0];
                    timestamp = frameTimestamp;
                    isSeq = true;
                    decodeH264Stream();
                }

                @Override
                public void onFrameComplete(long frameTimestamp) {
                    VideoStream.this.onFrameComplete(frameTimestamp);
                }

                @Override
                public void onFrameDropped(long frameTimestamp) {
                    VideoStream.this.onFrameDropped(frameTimestamp);
                }
            });
            sequencer = new RtpPacketSequencer(h265,
                    new RtpPacketSequencer.Listener() {
                @Override
                public void onPacket(
                        byte[] data,
                        int sequenceNumber,
                        long rtpTimestamp,
                        long ssrc,
                        boolean mark,
                        long nowMs
                ) {
                    // nowMs comes from the sequencer, so idle timing in the depacketizer uses the
                    // sequencer's clock value.
                    depacketizer.acceptAt(
                            data,
                            sequenceNumber,
                            rtpTimestamp,
                            ssrc,
                            mark,
                            nowMs
                    );
                }

                @Override
                public void onRestart() {
                    // A stream restart drops the depacketizer's open frame and makes it wait for a
                    // key frame before the subclass is notified.
                    depacketizer.resetStream();
                    VideoStream.this.onStreamRestart();
                }

                @Override
                public void onSessionProbeRequired() {
                    RecoveryListener listener = recoveryListener;
                    if (listener != null) listener.onSessionProbeRequired();
                }

                @Override
                public void onResyncRequired() {
                    RecoveryListener listener = recoveryListener;
                    if (listener != null) listener.onResyncRequired();
                }
            });
        }
        sequencer.accept(
                pack.data,
                pack.sequenceNumber,
                pack.rtpTimestamp,
                pack.Ssrc,
                pack.mark,
                System.nanoTime() / 1_000_000
        );
    }

    @Override
    public void stop() {
        // The listener is cleared first, so recovery callbacks issued after this point find no
        // listener.
        setRecoveryListener(null);
        super.stop();
        NALUnit = null;
        NALUnits = null;
    }
}
