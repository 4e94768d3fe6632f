/*
 * Turns one RTP frame's NAL units into decoder input, holding non-picture NALs other than
 * parameter sets until a picture with the same timestamp arrives. Access unit delimiters are
 * dropped and parameter sets pass straight through. A new timestamp discards the buffer; reset
 * also forgets the timestamp.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import java.util.ArrayList;

final class RtpCodecInputAssembler {
    /**
     * Exceeding this cap drops the whole buffer and sets metadataOverflow.
     */
    private static final int MAX_METADATA_BYTES = 1024 * 1024;
    private final boolean h265;
    private final ArrayList<byte[]> pendingMetadata = new ArrayList<>();
    private long metadataTimestamp = -1L;
    private int metadataBytes;

    RtpCodecInputAssembler(boolean h265) {
        this.h265 = h265;
    }

    Input prepare(byte[][] frameNals, long timestamp) {
        boolean picture = false;
        boolean key = false;
        for (byte[] nal : frameNals) {
            int type = type(nal);
            // H.265 types 0 to 31 are VCL, 16 to 21 IRAP; H.264 types 1 to 5 are slices, 5 IDR.
            picture |= h265 ? type <= 31 : type >= 1 && type <= 5;
            key |= h265 ? type >= 16 && type <= 21 : type == 5;
        }
        if (metadataTimestamp != timestamp) {
            pendingMetadata.clear();
            metadataBytes = 0;
            metadataTimestamp = timestamp;
        }
        ArrayList<byte[]> nals = new ArrayList<>();
        int size = 0;
        if (picture) {
            nals.addAll(pendingMetadata);
            size = metadataBytes;
            pendingMetadata.clear();
            metadataBytes = 0;
        }
        boolean overflow = false;
        for (byte[] nal : frameNals) {
            int type = type(nal);
            boolean delimiter = h265 ? type == 35 : type == 9;
            if (delimiter) continue;
            boolean metadata = h265 ? type >= 32 && type <= 34
                    : type == 7 || type == 8;
            if (picture || metadata) {
                nals.add(nal);
                size += nal.length;
            } else if (nal.length <= MAX_METADATA_BYTES - metadataBytes) {
                pendingMetadata.add(nal);
                metadataBytes += nal.length;
            } else {
                pendingMetadata.clear();
                metadataBytes = 0;
                overflow = true;
            }
        }
        return new Input(nals, size, picture, key, overflow);
    }

    void reset() {
        pendingMetadata.clear();
        metadataTimestamp = -1;
        metadataBytes = 0;
    }

    /**
     * Reads the header after a 4-byte start code; H.265 takes the six type bits after the
     * forbidden bit.
     */
    private int type(byte[] nal) {
        return h265 ? (nal[4] & 0x7e) >> 1 : nal[4] & 0x1f;
    }

    static final class Input {
        final byte[][] nals;
        final int size;
        final boolean hasPicture;
        final boolean hasKeyFrame;
        final boolean metadataOverflow;

        Input(ArrayList<byte[]> nals, int size, boolean hasPicture,
              boolean hasKeyFrame, boolean metadataOverflow) {
            this.nals = nals.toArray(new byte[nals.size()][]);
            this.size = size;
            this.hasPicture = hasPicture;
            this.hasKeyFrame = hasKeyFrame;
            this.metadataOverflow = metadataOverflow;
        }
    }
}
