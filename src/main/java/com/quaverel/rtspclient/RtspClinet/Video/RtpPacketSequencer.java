/*
 * Reorders RTP packets of an H.264 or H.265 stream by their 16-bit sequence number and passes them
 * to a Listener in order. accept treats each packet in one of three ways: it is the next packet,
 * it is a forward packet buffered in pending, or it is part of a backward jump collected into a
 * restart candidate. onTimer is run by accept and can also be called from outside. It releases
 * buffered packets once a gap has stayed open too long, and it confirms, probes or abandons the
 * candidate. A candidate replaces the delivered stream only when it holds a key start ahead of the
 * last delivered timestamp, and onRestart fires first. After onResyncRequired, packets from the
 * same source are ignored until a different source id arrives.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Produces contiguous RTP payloads and resynchronizes distinct long restarts. */
final class RtpPacketSequencer {
    /**
     * Limits on pending: once either one is exceeded, the earliest forward packet is released past
     * its gap.
     */
    private static final int MAX_REORDER_PACKETS = 64;
    private static final int MAX_REORDER_BYTES = 4 * 1024 * 1024;
    /**
     * A packet one behind the delivered sequence is dropped as late; two or more behind feeds a
     * restart candidate.
     */
    private static final int MIN_RESTART_DISTANCE = 2;
    // How long a sequence gap may stay open before buffered packets are
    // released past it.
    static final long REORDER_WAIT_MS = 40L;
    /**
     * With a forward key, this many candidate packets allow confirmation after REORDER_WAIT_MS if
     * the timestamps changed, or after RESTART_SAME_TIMESTAMP_WAIT_MS if they did not.
     */
    private static final int RESTART_MIN_PACKETS = 3;
    private static final long RESTART_SAME_TIMESTAMP_WAIT_MS = 120L;
    // Wait before confirming a restart candidate that holds a forward key
    // but did not meet the packet-count conditions.
    private static final long RESTART_SINGLE_KEY_WAIT_MS = 250L;
    // Maximum age of a restart candidate (or overflow state) before it is
    // dropped and, if a key was seen, a resync is requested.
    private static final long RESTART_CANDIDATE_MS = 45_000L;
    // Age after which a session probe is requested while a candidate is held.
    private static final long RESTART_PROBE_MS = 5_000L;
    /**
     * Reaching this count or RESTART_MAX_BYTES discards the candidate, entering the overflow state
     * if a key start was seen.
     */
    private static final int RESTART_MAX_PACKETS = 16_384;
    // Also bound the payload bytes held for a restart candidate.
    private static final int RESTART_MAX_BYTES = 16 * 1024 * 1024;
    // Candidate size at which a forward key start confirms a restart at once.
    private static final int RESTART_FAST_PACKETS = 64;
    // Size of the RTP timestamp space, used for wrap-aware comparisons.
    private static final long RTP_TIMESTAMP_WRAP_TICKS = 1L << 32;

    /**
     * Gets delivered packets in sequence order, a probe request while a candidate or overflow
     * state lingers, a restart notice before a new sequence base, and a resync request when
     * waiting gives up.
     */
    interface Listener {
        void onPacket(byte[] payload, int sequence, long timestamp, long source,
                      boolean marker, long arrivalMs);
        void onSessionProbeRequired();
        void onRestart();
        void onResyncRequired();
    }

    private final boolean h265;
    private final Listener listener;
    /**
     * Packets ahead of the next expected sequence, keyed by sequence; pendingBytes tracks their
     * total payload size.
     */
    private final Map<Integer, Packet> pending = new HashMap<>();
    /**
     * Contiguous run of packets that arrived behind the delivered sequence, kept in arrival order.
     */
    private final ArrayList<Packet> restart = new ArrayList<>();
    private int pendingBytes;
    private int restartBytes;
    private long source;
    /**
     * -1 means nothing has been delivered since construction, a source change or a confirmed
     * restart; the next packet is then delivered unconditionally.
     */
    private int lastSequence = -1;
    /**
     * Furthest-ahead delivered timestamp, compared wrap-aware; a candidate key must be ahead of
     * it.
     */
    private long lastTimestamp;
    private boolean restartTimestampChanged;
    private boolean restartHasKeyStart;
    private boolean restartHasCompleteKey;
    private boolean restartProbeSent;
    /**
     * Fragment tracking across candidate packets: whether a key fragment run is open, plus its
     * timestamp and rebuilt header, which later fragments must match.
     */
    private boolean restartFuActive;
    private long restartFuTimestamp;
    private int restartFuHeader;
    private long restartKeyTimestamp;
    /**
     * While set, accept drops same-source packets and onTimer does nothing; only a source change
     * clears it.
     */
    private boolean awaitingResync;
    /**
     * Set when an oversized candidate held a key start; overflowLastSequence follows that run so
     * its packets are swallowed instead of restarting a candidate.
     */
    private boolean overflowUncertain;
    private long overflowSince;
    private int overflowLastSequence;
    private boolean overflowProbeSent;

    RtpPacketSequencer(boolean h265, Listener listener) {
        this.h265 = h265;
        this.listener = listener;
    }

    void accept(byte[] payload, int sequence, long timestamp, long sourceId,
                boolean marker, long now) {
        // Sequence numbers are compared modulo 65536, so anything above 16 bits is discarded.
        sequence &= 0xffff;
        Packet packet = new Packet(payload, sequence, timestamp, sourceId, marker, now);

        // A new source id drops all buffered, candidate and overflow state, and the packet then
        // becomes the first delivery.
        if (lastSequence != -1 && source != sourceId) {
            clearPending(); clearRestart(); clearOverflow();
            awaitingResync = false;
            lastSequence = -1;
            listener.onRestart();
        } else {
            if (awaitingResync) {
                return;
            }
            if (overflowUncertain) {
                // Example: lastSequence 100, overflow run at 5000; sequence 5010 gives
                // overflowDistance 10 and is swallowed, while 103 gives immediateDistance 3 and
                // ends the overflow state.
                int overflowDistance = (sequence - overflowLastSequence) & 0xffff;
                int immediateDistance = (sequence - lastSequence) & 0xffff;
                if (overflowDistance > 0 && overflowDistance <= MAX_REORDER_PACKETS) {
                    overflowLastSequence = sequence;
                    onTimer(now);
                    return;
                }
                if (immediateDistance > 0 && immediateDistance < 0x8000) {
                    // A packet ahead of the delivered sequence ends the overflow state.
                    clearOverflow();
                } else {
                    onTimer(now);
                    return;
                }
            }
            // Only a packet exactly one past the candidate's last sequence extends it.
            boolean continuesRestart = !restart.isEmpty()
                    && sequence == ((restart.get(restart.size() - 1).sequence + 1) & 0xffff);
            if (lastSequence != -1 && !restart.isEmpty() && !continuesRestart) {
                int forwardDistance = (sequence - lastSequence) & 0xffff;
                if (forwardDistance > 0 && forwardDistance < 0x8000) {
                    // The stream moved forward again, so the candidate is obsolete.
                    clearRestart();
                }
            }
            // Timeouts run before placement, so they may confirm or drop the candidate or raise a
            // resync first.
            onTimer(now);
            if (awaitingResync) return;
            // The candidate may have been confirmed or cleared by onTimer; the packet then falls
            // through to normal placement.
            if (continuesRestart && !restart.isEmpty()) {
                considerRestart(packet, now);
                return;
            }
        }
        source = sourceId;
        if (lastSequence == -1) {
            deliver(packet, now);
            return;
        }
        // Example: lastSequence 65535 and sequence 2 give distance 3, so the packet is buffered;
        // sequence 0 gives 1 and is delivered.
        int distance = (sequence - lastSequence) & 0xffff;
        if (distance == 0) {
            // Duplicate of the last delivered packet.
            return;
        } else if (distance == 1) {
            clearRestart();
            deliver(packet, now);
            drainContiguous(now);
        } else if (distance < 0x8000) {
            clearRestart();
            // A duplicate already buffered is ignored, so pendingBytes is not counted twice.
            if (pending.containsKey(sequence)) return;
            pending.put(sequence, packet);
            pendingBytes += packet.size();
            while (pending.size() > MAX_REORDER_PACKETS || pendingBytes > MAX_REORDER_BYTES) {
                releaseFirst(now);
            }
        } else {
            // Example: lastSequence 100 and sequence 90 give distance 65526, which is 10 backward,
            // so the packet goes to the candidate; sequence 99 (1 backward) is dropped.
            int backward = (lastSequence - sequence) & 0xffff;
            if (backward >= MIN_RESTART_DISTANCE) considerRestart(packet, now);
        }
    }

    /**
     * Applies time limits. It releases gaps older than REORDER_WAIT_MS, then confirms, expires or
     * probes the restart candidate, then expires or probes the overflow state.
     */
    void onTimer(long now) {
        if (awaitingResync) return;
        // Each release skips one gap and drains what follows, so the loop ends once the oldest
        // remaining packet is young enough.
        while (!pending.isEmpty() && now - oldestArrival() >= REORDER_WAIT_MS) {
            releaseFirst(now);
        }
        if (!restart.isEmpty()) {
            long age = now - restart.get(0).arrived;
            // A candidate is never confirmed while forward packets are still buffered.
            if (pending.isEmpty() && shouldConfirmRestart(age)) {
                confirmRestart(now);
            } else if (age >= RESTART_CANDIDATE_MS) {
                // On expiry, a resync is requested only if the candidate had a complete key and
                // nothing was pending.
                boolean keepObservedStream = pending.isEmpty() && restartHasCompleteKey;
                clearRestart();
                if (keepObservedStream) requestResync();
            } else if (pending.isEmpty() && restartHasCompleteKey && !restartProbeSent
                    && age >= RESTART_PROBE_MS) {
                restartProbeSent = true;
                listener.onSessionProbeRequired();
            }
        }
        if (overflowUncertain && pending.isEmpty()) {
            long age = now - overflowSince;
            if (age >= RESTART_CANDIDATE_MS) {
                clearOverflow();
                requestResync();
            } else if (!overflowProbeSent && age >= RESTART_PROBE_MS) {
                overflowProbeSent = true;
                listener.onSessionProbeRequired();
            }
        }
    }

    /**
     * True while forward packets wait behind a gap.
     */
    boolean isWaiting() {
        return !pending.isEmpty();
    }

    private void deliver(Packet packet, long now) {
        // lastTimestamp only moves forward, except on the first delivery after a reset, which
        // takes the timestamp as is.
        boolean firstDelivery = lastSequence == -1;
        lastSequence = packet.sequence;
        if (firstDelivery || isTimestampAhead(packet.timestamp, lastTimestamp)) {
            lastTimestamp = packet.timestamp;
        }
        listener.onPacket(packet.payload, packet.sequence, packet.timestamp, packet.source,
                packet.marker, now);
    }

    private void drainContiguous(long now) {
        while (true) {
            int next = (lastSequence + 1) & 0xffff;
            Packet ready = pending.remove(next);
            if (ready == null) return;
            pendingBytes -= ready.size();
            deliver(ready, now);
        }
    }

    /**
     * Linear scan; pending holds at most MAX_REORDER_PACKETS entries plus the one just added.
     */
    private long oldestArrival() {
        long oldest = Long.MAX_VALUE;
        for (Packet packet : pending.values()) oldest = Math.min(oldest, packet.arrived);
        return oldest;
    }

    /**
     * Delivers the buffered packet nearest ahead of lastSequence and drains any packets contiguous
     * with it. Example: lastSequence 10 with 13 and 14 buffered delivers 13, then 14.
     */
    private void releaseFirst(long now) {
        Packet first = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Packet packet : pending.values()) {
            int distance = (packet.sequence - lastSequence) & 0xffff;
            if (distance > 0 && distance < 0x8000 && distance < bestDistance) {
                first = packet;
                bestDistance = distance;
            }
        }
        if (first == null) {
            // Every buffered sequence is at or before the delivered one; drop them all.
            clearPending();
            return;
        }
        pending.remove(first.sequence);
        pendingBytes -= first.size();
        deliver(first, now);
        drainContiguous(now);
        // Drop buffered packets that are now at or behind the delivered sequence.
        Iterator<Packet> staleIterator = pending.values().iterator();
        while (staleIterator.hasNext()) {
            Packet stale = staleIterator.next();
            int distance = (stale.sequence - lastSequence) & 0xffff;
            if (distance == 0 || distance >= 0x8000) {
                pendingBytes -= stale.size();
                staleIterator.remove();
            }
        }
    }

    /**
     * A packet that does not follow the candidate's last sequence starts a new candidate.
     */
    private void considerRestart(Packet packet, long now) {
        if (!restart.isEmpty()) {
            Packet last = restart.get(restart.size() - 1);
            if (packet.sequence != ((last.sequence + 1) & 0xffff)) clearRestart();
        }
        if (restart.isEmpty()) {
            restartTimestampChanged = false;
        } else if (packet.timestamp != restart.get(0).timestamp) {
            restartTimestampChanged = true;
        }
        restart.add(packet);
        restartBytes += packet.size();
        inspectRestartPacket(packet);
        // Confirm at once when enough contiguous packets hold a key start whose
        // timestamp is ahead of the delivered stream.
        if (pending.isEmpty()
                && restart.size() >= RESTART_FAST_PACKETS
                && restartHasKeyStart
                && isTimestampAhead(restartKeyTimestamp, lastTimestamp)) {
            confirmRestart(now);
        } else if (restart.size() >= RESTART_MAX_PACKETS
                || restartBytes >= RESTART_MAX_BYTES) {
            // The candidate grew too large. If it held a key start, keep tracking
            // its sequence in the overflow state instead of installing it.
            if (restartHasKeyStart) {
                overflowUncertain = true;
                overflowSince = restart.get(0).arrived;
                overflowLastSequence = packet.sequence;
                overflowProbeSent = restartProbeSent;
            }
            clearRestart();
        }
    }

    /**
     * Needs a complete key ahead of lastTimestamp. Then either three or more packets and 40 ms
     * with changed timestamps, or 120 ms, or any size after 250 ms.
     */
    private boolean shouldConfirmRestart(long age) {
        if (!restartHasCompleteKey) return false;
        // Requires a complete key ahead of the delivered timestamp, then either
        // enough packets and a short wait, or the longer single-key wait.
        boolean forwardKey = isTimestampAhead(restartKeyTimestamp, lastTimestamp);
        return (forwardKey && restart.size() >= RESTART_MIN_PACKETS
                && ((restartTimestampChanged && age >= REORDER_WAIT_MS)
                        || age >= RESTART_SAME_TIMESTAMP_WAIT_MS))
                || (forwardKey && age >= RESTART_SINGLE_KEY_WAIT_MS);
    }

    /**
     * Example: value 5 and reference 4294967290 give a distance of 11 after adding 2^32, so the
     * value is ahead.
     */
    private boolean isTimestampAhead(long value, long reference) {
        // Treat exactly half the RTP timestamp space as not ahead.
        long distance = (value - reference) % RTP_TIMESTAMP_WRAP_TICKS;
        if (distance < 0) distance += RTP_TIMESTAMP_WRAP_TICKS;
        return distance > 0 && distance < (RTP_TIMESTAMP_WRAP_TICKS >>> 1);
    }

    /**
     * True for a single key-type NAL unit, or the start fragment of one, whose slice byte has its
     * top bit set.
     */
    private boolean isKeyStart(byte[] payload) {
        if (payload == null || payload.length < (h265 ? 3 : 2)
                || (payload[0] & 0x80) != 0) return false;
        int type = h265 ? (payload[0] & 0x7e) >> 1 : (payload[0] & 0x1f);
        if (h265 && (payload[1] & 0x07) == 0) return false;
        if (h265 ? (type >= 16 && type <= 21) : type == 5) {
            return (payload[h265 ? 2 : 1] & 0x80) != 0;
        }
        // Fragment case: start bit set, end bit clear, for H.264 bit 0x20 clear, and the original
        // type is a key type.
        if (type == (h265 ? 49 : 28)) {
            int fragment = h265 ? 2 : 1;
            if (payload.length <= fragment + 1) return false;
            int first = payload[fragment] & 0xff;
            type = first & (h265 ? 0x3f : 0x1f);
            return (first & 0xc0) == 0x80 && (h265 || (first & 0x20) == 0)
                    && (h265 ? (type >= 16 && type <= 21) : type == 5)
                    && (payload[fragment + 1] & 0x80) != 0;
        }
        return false;
    }

    /**
     * Follows key fragments across contiguous packets. A key start fragment opens a run, fragments
     * with a mismatched timestamp or header close it, and an end fragment marks a complete key.
     */
    private void inspectRestartPacket(Packet packet) {
        byte[] payload = packet.payload;
        if (payload == null || payload.length < (h265 ? 3 : 2)
                || (payload[0] & 0x80) != 0
                || (h265 && (payload[1] & 0x07) == 0)) {
            restartFuActive = false;
            return;
        }
        int type = h265 ? (payload[0] & 0x7e) >> 1 : (payload[0] & 0x1f);
        if (type == (h265 ? 49 : 28)) {
            int fragment = h265 ? 2 : 1;
            int value = payload[fragment] & 0xff;
            // Rebuilds the fragmented unit's header so later fragments can be checked against the
            // start fragment.
            int header = h265
                    ? ((value & 0x3f) << 1 | (payload[0] & 0x81)) << 8
                            | (payload[1] & 0xff)
                    : (payload[0] & 0xe0) | (value & 0x1f);
            // A three-byte H.265 fragment carries no data, and an H.264 fragment with bit 0x20 set
            // is rejected; both close the run.
            if ((h265 && payload.length == 3) || (!h265 && (value & 0x20) != 0)) {
                restartFuActive = false;
            } else if ((value & 0x80) != 0) {
                restartFuActive = isKeyStart(payload);
                if (restartFuActive) recordKeyTimestamp(packet.timestamp);
                restartFuTimestamp = packet.timestamp;
                restartFuHeader = header;
            } else if (restartFuActive && (packet.timestamp != restartFuTimestamp
                    || header != restartFuHeader)) {
                restartFuActive = false;
            }
            if (restartFuActive && (value & 0x40) != 0) {
                restartHasCompleteKey = true;
                recordKeyTimestamp(restartFuTimestamp);
                restartFuActive = false;
            }
        } else {
            restartFuActive = false;
            if (isKeyStart(payload) || aggregateHasCompleteKey(payload, type)) {
                recordKeyTimestamp(packet.timestamp);
                restartHasCompleteKey = true;
            }
        }
    }

    /**
     * Keeps the furthest-ahead key timestamp seen in the candidate.
     */
    private void recordKeyTimestamp(long timestamp) {
        if (!restartHasKeyStart || isTimestampAhead(timestamp, restartKeyTimestamp)) {
            restartKeyTimestamp = timestamp;
        }
        restartHasKeyStart = true;
    }

    /**
     * Walks the aggregate's units, each a two-byte big-endian length followed by a NAL unit. Any
     * malformed length or header rejects the whole packet, and H.265 needs at least two units.
     * Example: H.264 bytes [hdr, 0, 3, key header, 0x80, x] give one key unit.
     */
    private boolean aggregateHasCompleteKey(byte[] payload, int type) {
        if (type != (h265 ? 48 : 24)) return false;
        boolean hasKey = false;
        int units = 0;
        for (int offset = h265 ? 2 : 1; offset < payload.length; units++) {
            if (payload.length - offset < 2) return false;
            int size = ((payload[offset] & 0xff) << 8) | (payload[offset + 1] & 0xff);
            offset += 2;
            if (size < (h265 ? 2 : 1) || size > payload.length - offset) return false;
            int nalType = h265 ? (payload[offset] & 0x7e) >> 1 : (payload[offset] & 0x1f);
            if ((payload[offset] & 0x80) != 0
                    || (h265 && (payload[offset + 1] & 0x07) == 0)
                    || (h265 ? nalType >= 48
                            : nalType == 0 || nalType >= 24)) {
                return false;
            }
            if (size > (h265 ? 2 : 1) && (h265 ? (nalType >= 16 && nalType <= 21)
                    : nalType == 5)) {
                int keyByte = offset + (h265 ? 2 : 1);
                hasKey |= (payload[keyByte] & 0x80) != 0;
            }
            offset += size;
        }
        return hasKey && units >= (h265 ? 2 : 1);
    }

    /**
     * The candidate is copied before clearRestart empties it, and lastSequence is reset so
     * delivery restarts from its first packet.
     */
    private void confirmRestart(long now) {
        clearPending(); clearOverflow(); lastSequence = -1;
        listener.onRestart();
        ArrayList<Packet> confirmed = new ArrayList<>(restart);
        clearRestart();
        for (Packet packet : confirmed) deliver(packet, now);
    }

    private void clearPending() {
        pending.clear();
        pendingBytes = 0;
    }

    private void requestResync() {
        awaitingResync = true;
        listener.onResyncRequired();
    }

    private void clearOverflow() {
        overflowUncertain = false;
        overflowProbeSent = false;
    }

    private void clearRestart() {
        restart.clear();
        restartBytes = 0;
        restartTimestampChanged = false;
        restartHasKeyStart = false;
        restartHasCompleteKey = false;
        restartFuActive = false;
        restartKeyTimestamp = 0;
        restartProbeSent = false;
    }

    /**
     * Arrival time is used for reorder and candidate timeouts.
     */
    private static final class Packet {
        final byte[] payload;
        final int sequence;
        final long timestamp;
        final long source;
        final boolean marker;
        final long arrived;
        Packet(byte[] payload, int sequence, long timestamp, long source,
               boolean marker, long arrived) {
            this.payload = payload; this.sequence = sequence;
            this.timestamp = timestamp; this.source = source;
            this.marker = marker; this.arrived = arrived;
        }
        /**
         * A null payload counts as zero bytes.
         */
        int size() { return payload == null ? 0 : payload.length; }
    }
}
