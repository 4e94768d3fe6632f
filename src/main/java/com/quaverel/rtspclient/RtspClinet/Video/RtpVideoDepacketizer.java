/*
 * Reassembles H.264 or H.265 NAL units from RTP payloads, groups them into frames keyed by RTP
 * timestamp, and hands finished frames to a Listener. acceptAt filters packets by SSRC and 16-bit
 * sequence order and opens or closes frames when the timestamp changes. It then sends each payload
 * to single, aggregation or fragmentation handling, and all three store start-code-prefixed units
 * through storeNal. onTimer closes a frame that has gone quiet. finishFrame decides what reaches
 * the listener: nothing for damaged frames, only parameter sets while a key frame is awaited,
 * otherwise every unit followed by onAccessUnitEnd.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class RtpVideoDepacketizer {
    /**
     * Callbacks are made synchronously from acceptAt, onTimer and resetStream. For an undamaged
     * frame, onFrameComplete comes before its onNalUnit calls, and any onNalUnit calls are
     * followed by exactly one onAccessUnitEnd.
     */
    interface Listener {
        void onNalUnit(byte[] nalUnit, long timestamp);
        void onAccessUnitEnd(long timestamp);
        void onFrameComplete(long timestamp);
        void onFrameDropped(long timestamp);
    }

    /**
     * Caps on fragment packets per NAL unit, stored units per frame and total stored bytes per
     * frame, counting 4-byte start codes; exceeding any of them damages the frame.
     */
    private static final int MAX_FRAGMENT_PACKETS = 16 * 1024;
    private static final int MAX_FRAME_NALS = 4 * 1024;
    private static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;
    /**
     * Package-visible idle time in milliseconds after which onTimer closes the open frame.
     */
    static final long FRAME_IDLE_TIMEOUT_MS = 120;

    private final boolean h265;
    private final Listener listener;
    private final List<byte[]> frameNals = new ArrayList<>();
    private ByteArrayOutputStream fragments;
    private int fragmentHeader;
    private int fragmentPackets;
    private int frameBytes;
    private long frameTimestamp;
    private boolean haveFrame;
    /**
     * Timestamp of a frame that onTimer closed with picture data in it; later packets carrying
     * this timestamp are dropped instead of opening a second frame.
     */
    private long idleClosedTimestamp;
    private boolean haveIdleClosedTimestamp;
    /**
     * Timestamp of an idle-closed frame that began after a gap but held no slice; a frame
     * reopening with this timestamp inherits the after-gap check.
     */
    private long parameterGapTimestamp;
    private boolean haveParameterGapTimestamp;
    private boolean idleLatePacketReported;
    private boolean frameDamaged;
    /**
     * True when the current frame began after lost packets; finishFrame then requires it to open
     * with a key-frame slice that starts a picture.
     */
    private boolean frameStartedAfterGap;
    private long lastPacketMs;
    private long source;
    /**
     * -1 means no packet has been accepted since construction, a reset or an SSRC change.
     */
    private int lastSequence = -1;
    /**
     * Starts true, so nothing but parameter sets is emitted until a key frame arrives; every
     * damage sets it again.
     */
    private boolean waitingForKeyFrame = true;
    /**
     * Set when output resumed at an H.265 type-21 picture; RASL-only pictures (types 8 and 9) are
     * then withheld until a picture with other slices and no type 21 arrives.
     */
    private boolean skipRasl;

    RtpVideoDepacketizer(boolean h265, Listener listener) {
        this.h265 = h265;
        this.listener = listener;
    }

    void accept(
            byte[] payload,
            int sequence,
            long timestamp,
            long source,
            boolean marker
    ) {
        // Uses the monotonic clock in milliseconds, the same time base that onTimer must be given.
        acceptAt(
                payload,
                sequence,
                timestamp,
                source,
                marker,
                System.nanoTime() / 1_000_000L
        );
    }

    void acceptAt(
            byte[] payload,
            int sequence,
            long timestamp,
            long source,
            boolean marker,
            long nowMs
    ) {
        // Only the low 16 bits are kept, so the comparisons below work modulo 65536.
        sequence &= 0xffff;
        // A new SSRC means a new stream: the open frame is dropped, and ordering, key-frame and
        // late-packet tracking restart from this packet.
        if (lastSequence != -1 && this.source != source) {
            if (haveFrame) {
                damageFrame();
            }
            haveFrame = false;
            waitingForKeyFrame = true;
            skipRasl = false;
            lastSequence = -1;
            haveIdleClosedTimestamp = false;
            haveParameterGapTimestamp = false;
        }

        boolean firstSequence = lastSequence == -1;
        boolean afterSequenceGap = false;
        if (!firstSequence) {
            // Forward distance modulo 65536: last 65535 then 0 gives 1 (in order), while last 10
            // then 5 gives 65531, which counts as older.
            int sequenceDelta = (sequence - lastSequence) & 0xffff;
            // Duplicate or late (older) packets are ignored
            if (sequenceDelta == 0 || sequenceDelta >= 0x8000) {
                return;
            }
            // Any forward jump larger than 1 means packets were lost in between.
            afterSequenceGap = sequenceDelta != 1;
        }

        lastSequence = sequence;
        this.source = source;

        // A packet for a frame that onTimer already closed is discarded and reported only once,
        // and output then waits for the next key frame.
        boolean afterIdleGap = haveIdleClosedTimestamp && timestamp == idleClosedTimestamp;
        if (afterIdleGap) {
            if (!idleLatePacketReported) {
                listener.onFrameDropped(timestamp);
            }
            idleLatePacketReported = true;
            waitingForKeyFrame = true;
            return;
        }
        // Any other timestamp ends the late-packet window, so a later return to the old timestamp
        // is treated as a new frame.
        haveIdleClosedTimestamp = false;

        lastPacketMs = nowMs;
        // A timestamp change closes the previous frame. A gap or an unfinished fragment at that
        // moment means its tail was lost, so it is damaged before finishFrame, which then only
        // clears it.
        if (!haveFrame || timestamp != frameTimestamp) {
            if (haveFrame) {
                if (afterSequenceGap || fragments != null) {
                    damageFrame();
                }
                finishFrame();
            }
            // An idle close without a picture leaves the gap state pending, so the packets that
            // resume that timestamp are held to the same key-frame rule.
            boolean afterParameterGap = haveParameterGapTimestamp
                    && timestamp == parameterGapTimestamp;
            haveParameterGapTimestamp = false;
            beginFrame(timestamp);
            frameStartedAfterGap = afterSequenceGap || afterParameterGap;
            if (frameStartedAfterGap) {
                waitingForKeyFrame = true;
            }
        } else if (afterSequenceGap) {
            damageFrame();
        }

        // Once a frame is damaged, its remaining packets are skipped without parsing; the frame
        // still closes on the next timestamp or at the idle timeout.
        if (frameDamaged) {
            return;
        }
        // H.265 payload headers are two bytes and H.264 headers are one.
        int minimumLength = h265 ? 2 : 1;
        if (payload == null || payload.length < minimumLength) {
            damageFrame();
            return;
        }

        if (h265) {
            unpackH265(payload);
        } else {
            unpackH264(payload);
        }
    }

    /**
     * Closes a frame that has been idle for at least FRAME_IDLE_TIMEOUT_MS, for example last
     * packet at 1000 and now 1120. completedPicture decides whether late packets with that
     * timestamp are refused afterwards or, for a frame without slices, whether the next frame
     * keeps the gap rule.
     */
    void onTimer(long nowMs) {
        if (!haveFrame
                || nowMs - lastPacketMs < FRAME_IDLE_TIMEOUT_MS) {
            return;
        }

        // A damaged frame or one cut mid-fragment counts as a picture, so its stragglers are
        // refused.
        boolean completedPicture = frameDamaged || fragments != null;
        if (fragments != null) {
            damageFrame();
        }

        if (!frameDamaged) {
            // Only the first slice is checked: if it does not start a picture, the beginning of
            // the frame was lost.
            for (byte[] nal : frameNals) {
                int type = nalType(nal, 4);
                boolean slice = h265
                        ? type <= 31
                        : type >= 1 && type <= 5;
                if (slice) {
                    completedPicture = true;
                    if (!startsPicture(nal)) {
                        damageFrame();
                    }
                    break;
                }
            }
        }

        finishFrame();
        // Both timestamps use frameTimestamp, which finishFrame leaves unchanged.
        haveParameterGapTimestamp = !completedPicture && frameStartedAfterGap;
        parameterGapTimestamp = frameTimestamp;
        haveIdleClosedTimestamp = completedPicture;
        idleClosedTimestamp = frameTimestamp;
        idleLatePacketReported = false;
        haveFrame = false;
    }

    /**
     * Drops the open frame, reporting it if one exists, and restarts ordering and key-frame
     * waiting as an SSRC change does.
     */
    void resetStream() {
        if (haveFrame) {
            damageFrame();
        }
        frameNals.clear();
        fragments = null;
        frameBytes = 0;
        haveFrame = false;
        haveIdleClosedTimestamp = false;
        haveParameterGapTimestamp = false;
        waitingForKeyFrame = true;
        skipRasl = false;
        lastSequence = -1;
    }

    /**
     * Clears frameStartedAfterGap, so callers set it after this call.
     */
    private void beginFrame(long newFrameTimestamp) {
        frameNals.clear();
        fragments = null;
        frameBytes = 0;
        frameTimestamp = newFrameTimestamp;
        haveFrame = true;
        frameStartedAfterGap = false;
        frameDamaged = false;
    }

    /**
     * Reports only the first damage of a frame, discards everything buffered for it and makes
     * output wait for a new key frame; frameDamaged stays set until beginFrame.
     */
    private void damageFrame() {
        if (!frameDamaged) {
            listener.onFrameDropped(frameTimestamp);
        }
        frameDamaged = true;
        waitingForKeyFrame = true;
        fragments = null;
        frameNals.clear();
        frameBytes = 0;
    }

    /**
     * Stored units are read at offset 4 to skip their start code. The H.264 type is the low five
     * header bits; the H.265 type is bits 1 to 6, so a first byte of 0x40 gives 32.
     */
    private int nalType(byte[] data, int offset) {
        return h265
                ? (data[offset] & 0x7e) >> 1
                : data[offset] & 0x1f;
    }

    /**
     * Checks one aggregated unit: the forbidden bit must be clear, H.265 needs a nonzero
     * temporal-id field and a type below 48, and H.264 needs a type from 1 to 23.
     */
    private boolean validNal(byte[] data, int offset, int length) {
        int minimumLength = h265 ? 2 : 1;
        if (length < minimumLength || (data[offset] & 0x80) != 0) return false;
        int type = nalType(data, offset);
        return h265
                ? type < 48 && (data[offset + 1] & 0x07) != 0
                : type > 0 && type < 24;
    }

    /**
     * Types 28 and 24 are the fragmentation-unit and aggregation packets of the H.264 RTP payload
     * format, and 1 to 23 are whole units. A type-28 header is the indicator byte plus the FU
     * header.
     */
    private void unpackH264(byte[] payload) {
        int type = nalType(payload, 0);
        if ((payload[0] & 0x80) != 0) {
            damageFrame();
        } else if (type == 28) {
            unpackFu(payload, 2);
        } else if (type == 24) {
            unpackAggregate(payload, 1);
        } else if (type > 0 && type < 24) {
            addSingle(payload);
        } else {
            damageFrame();
        }
    }

    /**
     * H.265 uses 49 for fragmentation and 48 for aggregation; the FU header follows the two-byte
     * payload header.
     */
    private void unpackH265(byte[] payload) {
        int type = nalType(payload, 0);
        if ((payload[0] & 0x80) != 0 || (payload[1] & 0x07) == 0) {
            damageFrame();
        } else if (type == 49) {
            unpackFu(payload, 3);
        } else if (type == 48) {
            unpackAggregate(payload, 2);
        } else if (type < 48) {
            addSingle(payload);
        } else {
            damageFrame();
        }
    }

    /**
     * A whole unit cannot arrive while a fragmented one is still open.
     */
    private void addSingle(byte[] payload) {
        if (fragments != null) {
            damageFrame();
        } else {
            addNal(payload, 0, payload.length);
        }
    }

    private void unpackAggregate(byte[] payload, int offset) {
        if (fragments != null) {
            damageFrame();
            return;
        }

        // Every length-prefixed unit is validated before any is stored, so a malformed packet adds
        // nothing. With offset 1, 00 02 65 88 00 01 06 holds units of two and one bytes, while a
        // trailing lone byte fails.
        int count = 0;
        for (int scan = offset; scan < payload.length; ) {
            if (payload.length - scan < 2) {
                damageFrame();
                return;
            }
            int length = ((payload[scan] & 0xff) << 8)
                    | (payload[scan + 1] & 0xff);
            scan += 2;
            if (length > payload.length - scan
                    || !validNal(payload, scan, length)) {
                damageFrame();
                return;
            }
            scan += length;
            count++;
        }

        // H.265 requires at least two units per aggregation packet.
        int minimumCount = h265 ? 2 : 1;
        if (count < minimumCount) {
            damageFrame();
            return;
        }

        // Lengths need no checks here because the first pass validated them; the loop stops if
        // storing damages the frame.
        for (int position = offset; position < payload.length && !frameDamaged; ) {
            int length = ((payload[position] & 0xff) << 8)
                    | (payload[position + 1] & 0xff);
            addNal(payload, position + 2, length);
            position += length + 2;
        }
    }

    /**
     * A start fragment opens a buffer holding a start code and the rebuilt header. Middle and end
     * fragments must carry the same header, and the end fragment stores the finished unit.
     */
    private void unpackFu(byte[] payload, int headerLength) {
        if (payload.length < headerLength) {
            damageFrame();
            return;
        }
        // An H.265 fragment must carry payload; an H.264 fragment may be empty.
        if (h265 && payload.length == headerLength) {
            damageFrame();
            return;
        }
        int fuHeader = payload[headerLength - 1] & 0xff;
        boolean start = (fuHeader & 0x80) != 0;
        boolean end = (fuHeader & 0x40) != 0;
        int type = fuHeader & (h265 ? 0x3f : 0x1f);
        int nalHeader;
        if (h265) {
            int packetHeader = ((payload[0] & 0x81) << 8)
                    | (payload[1] & 0xff);
            // The H.265 header keeps the forbidden bit, the layer-id high bit and the second byte,
            // and places the FU type in bits 1 to 6.
            nalHeader = ((type << 1) << 8) | packetHeader;
        } else {
            // The H.264 header takes F and NRI from the indicator and the type from the FU header:
            // indicator 0x7C with FU header 0x85 gives 0x65.
            nalHeader = (payload[0] & 0xe0) | type;
        }
        boolean invalidType = h265
                ? type >= 48
                : type == 0 || type >= 24 || (fuHeader & 0x20) != 0;
        // A fragment that both starts and ends a unit is invalid, as is a packetization type
        // inside a fragment or a set H.264 reserved bit.
        if (start && end || invalidType) {
            damageFrame();
            return;
        }

        if (start) {
            if (fragments != null) {
                damageFrame();
                return;
            }
            fragments = new ByteArrayOutputStream();
            fragments.write(0);
            fragments.write(0);
            fragments.write(0);
            fragments.write(1);
            if (h265) {
                fragments.write(nalHeader >> 8);
            }
            fragments.write(nalHeader);
            fragmentHeader = nalHeader;
            fragmentPackets = 0;
        } else if (fragments == null || fragmentHeader != nalHeader) {
            damageFrame();
            return;
        }

        fragmentPackets++;
        int fragmentBytes = payload.length - headerLength;
        // The packet limit counts fragments of this unit; the byte limit covers the whole frame,
        // including what the buffer already holds.
        if (fragmentPackets > MAX_FRAGMENT_PACKETS
                || fragmentBytes > MAX_FRAME_BYTES
                        - frameBytes - fragments.size()) {
            damageFrame();
            return;
        }

        fragments.write(payload, headerLength, payload.length - headerLength);
        if (end) {
            byte[] nal = fragments.toByteArray();
            fragments = null;
            storeNal(nal);
        }
    }

    /**
     * Copies a unit behind the 4-byte start code 00 00 00 01; the new array starts zeroed, so only
     * index 3 is set.
     */
    private void addNal(byte[] source, int offset, int length) {
        if (length > MAX_FRAME_BYTES - frameBytes - 4) {
            damageFrame();
            return;
        }
        byte[] nal = new byte[length + 4];
        nal[3] = 1;
        System.arraycopy(source, offset, nal, 4, length);
        storeNal(nal);
    }

    /**
     * This is the only place units join the frame list, which keeps frameBytes equal to the sum of
     * the stored array lengths.
     */
    private void storeNal(byte[] nal) {
        if (frameNals.size() >= MAX_FRAME_NALS
                || nal.length > MAX_FRAME_BYTES - frameBytes) {
            damageFrame();
            return;
        }
        frameNals.add(nal);
        frameBytes += nal.length;
    }

    /**
     * H.264 SPS and PPS; H.265 VPS, SPS and PPS.
     */
    private boolean isParameter(int type) {
        return h265
                ? type >= 32 && type <= 34
                : type == 7 || type == 8;
    }

    /**
     * H.264 IDR; H.265 types 16 to 21, the IRAP range.
     */
    private boolean isKeyFrame(int type) {
        return h265 ? type >= 16 && type <= 21 : type == 5;
    }

    /**
     * Reads the first bit after the NAL header of a stored unit: set when first_mb_in_slice is
     * zero for H.264, or from first_slice_segment_in_pic_flag for H.265.
     */
    private boolean startsPicture(byte[] nal) {
        int first = h265 ? 6 : 5;
        return nal.length > first && (nal[first] & 0x80) != 0;
    }

    /**
     * Parameter sets still reach the decoder while pictures are withheld; onAccessUnitEnd is
     * skipped when there are none.
     */
    private void publishParameters() {
        boolean publishedAny = false;
        for (byte[] nal : frameNals) {
            if (!isParameter(nalType(nal, 4))) continue;
            publishedAny = true;
            listener.onNalUnit(nal, frameTimestamp);
        }
        if (publishedAny) listener.onAccessUnitEnd(frameTimestamp);
    }

    private void finishFrame() {
        if (!frameDamaged) {
            boolean hasSlice = false;
            boolean onlyRasl = true;
            boolean hasKeyFrame = false;
            boolean hasIrap = false;
            byte[] firstSlice = null;
            for (byte[] nal : frameNals) {
                int type = nalType(nal, 4);
                boolean vcl = h265 ? type <= 31 : type >= 1 && type <= 5;
                if (vcl) {
                    if (firstSlice == null) firstSlice = nal;
                    hasSlice = true;
                    if (!h265 || (type != 8 && type != 9)) onlyRasl = false;
                }
                if (isKeyFrame(type)) hasKeyFrame = true;
                if (h265 && type == 21) hasIrap = true;
            }
            // After a gap, the first slice must be a key frame that starts its picture, or the
            // frame is dropped; damageFrame has already cleared the buffers before this return.
            if (frameStartedAfterGap && hasSlice
                    && (!isKeyFrame(nalType(firstSlice, 4))
                    || !startsPicture(firstSlice))) {
                damageFrame();
                return;
            }
            listener.onFrameComplete(frameTimestamp);
            // A key frame ends the wait; if the wait ended on a type-21 picture, RASL-only
            // pictures that follow are withheld.
            if (hasKeyFrame) {
                if (waitingForKeyFrame) skipRasl = hasIrap;
                waitingForKeyFrame = false;
            }
            if (waitingForKeyFrame
                    || (skipRasl && hasSlice && onlyRasl)) {
                publishParameters();
            } else {
                // The first regular picture after that ends RASL skipping.
                if (hasSlice && !onlyRasl && !hasIrap) {
                    skipRasl = false;
                }
                for (byte[] nal : frameNals) {
                    listener.onNalUnit(nal, frameTimestamp);
                }
                if (!frameNals.isEmpty()) {
                    listener.onAccessUnitEnd(frameTimestamp);
                }
            }
        }

        fragments = null;
        frameNals.clear();
        frameBytes = 0;
    }
}
