/*
 * Unit checks of RtpPacketSequencer and RtpVideoDepacketizer, fed hand-built payloads, with
 * listeners that record only what each test asserts. Arrival times are passed explicitly to accept
 * and onTimer, so the reorder wait is tested without a real clock.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules the RTP receiving side rests on: reordering, FU-A reassembly, key-frame gating. */
public class RtpRulesTest {

    @Test
    public void sequencerDeliversInOrderAndReleasesAGapAfterItsWait() {
        List<Integer> delivered = new ArrayList<>();
        RtpPacketSequencer sequencer = new RtpPacketSequencer(false, new RtpPacketSequencer.Listener() {
            public void onPacket(byte[] payload, int sequence, long timestamp, long source, boolean marker, long arrivalMs) {
                delivered.add(sequence);
            }
            public void onSessionProbeRequired() { }
            public void onRestart() { }
            public void onResyncRequired() { }
        });
        byte[] slice = {0x41, (byte) 0x9A};
        // Sequence numbers wrap at 16 bits. 65535, 1 and 0 arrive in that order and must be
        // delivered as 65535, 0, 1, so 1 waits until 0 fills the gap.
        sequencer.accept(slice, 65535, 100, 7, false, 0);
        sequencer.accept(slice, 1, 100, 7, false, 1);
        sequencer.accept(slice, 0, 100, 7, false, 2);
        assertEquals(List.of(65535, 0, 1), delivered);

        // Sequence 3 leaves 2 missing. At time 20 the wait has not run out, so 3 is held. At 10 +
        // REORDER_WAIT_MS it has, and 3 is released without 2.
        sequencer.accept(slice, 3, 100, 7, false, 10);
        sequencer.onTimer(20);
        assertEquals(3, delivered.size());
        sequencer.onTimer(10 + RtpPacketSequencer.REORDER_WAIT_MS);
        assertEquals(List.of(65535, 0, 1, 3), delivered);
    }

    @Test
    public void depacketizerWaitsForAKeyFrameAndRebuildsFuA() {
        List<byte[]> nals = new ArrayList<>();
        List<Long> units = new ArrayList<>();
        RtpVideoDepacketizer depacketizer = new RtpVideoDepacketizer(false, new RtpVideoDepacketizer.Listener() {
            public void onNalUnit(byte[] nalUnit, long timestamp) { nals.add(nalUnit); }
            public void onAccessUnitEnd(long timestamp) { units.add(timestamp); }
            public void onFrameComplete(long timestamp) { }
            public void onFrameDropped(long timestamp) { }
        });
        // A P slice before any key frame is held back.
        depacketizer.acceptAt(new byte[]{0x41, (byte) 0x9A, 1}, 1, 1000, 7, true, 0);
        // An IDR slice (header 0x65) in three FU-A fragments: S, middle, E.
        depacketizer.acceptAt(new byte[]{0x7C, (byte) 0x85, (byte) 0x88, 1}, 2, 2000, 7, false, 1);
        // The second byte of each fragment is its FU header with type 5: 0x85 sets the start bit,
        // 0x05 sets neither, 0x45 sets the end bit. The rebuilt NAL header combines the NRI bits
        // of indicator 0x7C (0x60) with type 5, giving 0x65.
        depacketizer.acceptAt(new byte[]{0x7C, 0x05, 2, 3}, 3, 2000, 7, false, 2);
        depacketizer.acceptAt(new byte[]{0x7C, 0x45, 4}, 4, 2000, 7, true, 3);
        // The next timestamp closes the IDR frame.
        depacketizer.acceptAt(new byte[]{0x41, (byte) 0x9A, 5}, 5, 3000, 7, true, 4);

        // Only timestamp 2000 closes an access unit. The P slice at 1000 was dropped before any
        // key frame, and the frame at 3000 has no later timestamp to close it.
        assertEquals(List.of(2000L), units);
        assertEquals(1, nals.size());
        // The expected bytes are the start code 0,0,0,1, then header 0x65, then the bytes after
        // each fragment's two header bytes, in order: 0x88,1 / 2,3 / 4.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, 1, 2, 3, 4}, nals.get(0));
    }
}
