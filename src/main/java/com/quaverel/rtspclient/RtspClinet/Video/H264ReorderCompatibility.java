/*
 * Rewrites an H.264 SPS so the decoder may output each frame without waiting to reorder, and
 * checks access units against that promise. create returns an instance only for low-latency,
 * not-yet-known configurations on two listed manufacturer/model pairs, and only when the SPS and
 * PPS fit a narrow set of features; otherwise it returns null. Callers give decoderSps to the
 * decoder, pass each NAL through decoderNal to swap the original SPS for the patched one, and use
 * accepts to reject units with B slices or unexpected NAL types.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import java.io.ByteArrayOutputStream;

final class H264ReorderCompatibility {
    /**
     * Four-byte Annex B start code expected before every NAL given to decoderNal and accepts.
     */
    private static final byte[] START = {0, 0, 0, 1};

    /**
     * SPS and PPS as passed to create: header byte plus escaped payload, no start code; sameNal
     * compares NALs against them byte for byte.
     */
    private final byte[] originalSps;
    /**
     * Header byte plus escaped payload of the rewritten SPS, also without a start code.
     */
    private final byte[] patchedSps;
    private final byte[] originalPps;

    private H264ReorderCompatibility(byte[] originalSps, byte[] patchedSps,
                                     byte[] originalPps) {
        // The caller's arrays are cloned; patchedSps is built fresh by patchSps in create, so it
        // is stored as is.
        this.originalSps = originalSps.clone();
        this.patchedSps = patchedSps;
        this.originalPps = originalPps.clone();
    }

    static H264ReorderCompatibility create(boolean lowLatency,
                                           String manufacturer,
                                           String model,
                                           boolean knownConfiguration,
                                           byte[] sps,
                                           byte[] pps) {
        // Null means no patching: not low latency, configuration already known, or PPS missing or
        // under two bytes.
        if (!lowLatency || knownConfiguration || pps == null || pps.length < 2) {
            return null;
        }
        // Manufacturer is compared ignoring case, model exactly.
        boolean target = ("Google".equalsIgnoreCase(manufacturer)
                && "flame".equals(model)) || ("Leia Inc".equalsIgnoreCase(
                        manufacturer) && "LumePad".equals(model));
        if (!target) {
            return null;
        }
        byte[] patchedSps = patchSps(sps);
        // Both parameter sets must fit the shapes patchSps and supportedPps accept, or no instance
        // is made.
        if (patchedSps == null || !supportedPps(pps)) {
            return null;
        }
        return new H264ReorderCompatibility(sps, patchedSps, pps);
    }

    /**
     * Returns a copy, so callers cannot change the stored SPS; unlike decoderNal's result it has
     * no start code.
     */
    byte[] decoderSps() {
        return patchedSps.clone();
    }

    /**
     * Only a NAL equal byte for byte to the original SPS, start code included, is replaced by a
     * new start code plus patched SPS array; any other NAL, null too, comes back as the same
     * array.
     */
    byte[] decoderNal(byte[] nal) {
        if (!sameNal(nal, originalSps)) return nal;
        byte[] result = new byte[START.length + patchedSps.length];
        System.arraycopy(START, 0, result, 0, START.length);
        System.arraycopy(patchedSps, 0, result,
                START.length, patchedSps.length);
        return result;
    }

    /**
     * True only if every NAL passes; an empty array passes, null fails. The SPS and PPS inside
     * must match the originals exactly, since only that SPS was patched.
     */
    boolean accepts(byte[][] nals) {
        if (nals == null) return false;
        for (byte[] nal : nals) {
            // Byte 4 is the NAL header after the start code: 0x80 is forbidden_zero_bit, the low
            // five bits the type.
            if (nal == null || nal.length < 5
                    || !startsWith(nal, START)
                    || (nal[4] & 0x80) != 0) {
                return false;
            }
            int type = nal[4] & 0x1f;
            if (type == 7) {
                if (!sameNal(nal, originalSps)) return false;
            } else if (type == 8) {
                if (!sameNal(nal, originalPps)) return false;
            } else if (type == 1 || type == 5) {
                try {
                    // Only the first 16 payload bytes are unescaped, enough for first_mb_in_slice
                    // and slice_type; a header that runs short or has bad escapes throws and
                    // rejects the unit.
                    Reader reader = new Reader(unescape(nal, 5, 16));
                    reader.ue();
                    int sliceType = reader.ue();
                    // Slice types above 9 are invalid; 1 and 6 (remainder 1 mod 5) are B slices,
                    // which may need reordering the patched SPS rules out. P, I, SP and SI pass.
                    if (sliceType > 9 || sliceType % 5 == 1) {
                        return false;
                    }
                } catch (IllegalArgumentException e) {
                    return false;
                }
            } else if (type != 6 && type != 9 && type != 10
                    && type != 11 && type != 12) {
                return false;
            }
        }
        return true;
    }

    /**
     * The 0x9f mask ignores nal_ref_idc, so the header must be type 8 with a clear forbidden bit;
     * pic_parameter_set_id, seq_parameter_set_id and two flags are skipped, then
     * num_slice_groups_minus1 must be 0.
     */
    private static boolean supportedPps(byte[] pps) {
        if ((pps[0] & 0x9f) != 8) return false;
        try {
            Reader reader = new Reader(unescape(pps, 1));
            reader.ue();
            reader.ue();
            reader.bit();
            reader.bit();
            return reader.ue() == 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Parses the SPS field by field, rejects anything outside a narrow shape, and when the VUI has
     * no bitstream restriction rebuilds the SPS with one appended. Any rejection or read past the
     * end (Reader throws IllegalArgumentException) yields null.
     */
    private static byte[] patchSps(byte[] sps) {
        if (sps == null || sps.length < 5 || sps.length > 1024
                || (sps[0] & 0x9f) != 7) {
            return null;
        }
        try {
            byte[] rbsp = unescape(sps, 1);
            Reader reader = new Reader(rbsp);
            // profile_idc; constraint flags and level_idc are skipped, then seq_parameter_set_id.
            int profile = reader.bits(8);
            reader.bits(8);
            reader.bits(8);
            reader.ue();
            // High-family profiles carry extra fields: chroma_format_idc above 3, separate colour
            // planes, bit_depth minus8 above 6, or a scaling matrix (not parsed here) reject the
            // SPS.
            if (profile == 100 || profile == 110 || profile == 122
                    || profile == 244 || profile == 44 || profile == 83
                    || profile == 86 || profile == 118 || profile == 128
                    || profile == 138 || profile == 139 || profile == 134
                    || profile == 135) {
                int chroma = reader.ue();
                if (chroma > 3) return null;
                if (chroma == 3 && reader.bit() != 0) return null;
                if (reader.ue() > 6 || reader.ue() > 6) return null;
                reader.bit();
                if (reader.bit() != 0) return null;
            } else if (profile != 66 && profile != 77 && profile != 88) {
                return null;
            }
            // log2_max_frame_num_minus4 at most 12, pic_order_cnt_type exactly 0,
            // log2_max_pic_order_cnt_lsb_minus4 at most 12; each ue advances the reader, and a
            // failed check returns before later fields are read.
            if (reader.ue() > 12 || reader.ue() != 0 || reader.ue() > 12) {
                return null;
            }
            // max_num_ref_frames must be 1 or 2; it becomes max_dec_frame_buffering in the
            // appended restriction.
            int referenceFrames = reader.ue();
            if (referenceFrames < 1 || referenceFrames > 2) {
                return null;
            }
            reader.bit();
            // Width in macroblocks and height in map units, each minus one, capped at 1023.
            if (reader.ue() > 1023 || reader.ue() > 1023) {
                return null;
            }
            // frame_mbs_only_flag must be 1, so no field-coding flag follows; cropping offsets are
            // read only when cropping is present.
            if (reader.bit() != 1) return null;
            reader.bit();
            if (reader.bit() != 0) {
                reader.ue();
                reader.ue();
                reader.ue();
                reader.ue();
            }
            // A VUI must already exist. The extended SAR fields follow only for aspect_ratio_idc
            // 255; && skips reading the idc when its flag is 0.
            if (reader.bit() != 1) return null;
            if (reader.bit() != 0 && reader.bits(8) == 255) {
                reader.bits(16);
                reader.bits(16);
            }
            boolean overscan = reader.bit() != 0;
            if (overscan) reader.bit();
            boolean video = reader.bit() != 0;
            if (video) {
                reader.bits(3);
                reader.bit();
                boolean color = reader.bit() != 0;
                if (color) {
                    reader.bits(8);
                    reader.bits(8);
                    reader.bits(8);
                }
            }
            if (reader.bit() != 0) {
                reader.ue();
                reader.ue();
            }
            // Timing values are discarded, so int wraparound in bits(32) has no effect.
            if (reader.bit() != 0) {
                reader.bits(32);
                reader.bits(32);
                reader.bit();
            }
            // Streams carrying HRD parameters are not patched.
            if (reader.bit() != 0 || reader.bit() != 0) {
                return null;
            }
            // pic_struct_present_flag is skipped; restrictionPosition marks
            // bitstream_restriction_flag, where copying stops.
            reader.bit();
            int restrictionPosition = reader.position();
            // An SPS that already has a restriction is not patched.
            if (reader.bit() != 0) {
                return null;
            }
            // Scans back to the last 1 bit. It must sit right after bitstream_restriction_flag, as
            // rbsp_stop_one_bit, and in the final byte (rbsp.length * 8 - stop at most 8), so no
            // other data or trailing zero bytes follow. If all remaining bits are 0 the scan ends
            // at position - 1 and the check fails.
            int stop = rbsp.length * 8 - 1;
            while (stop >= reader.position()
                    && ((rbsp[stop / 8] >> (7 - stop % 8)) & 1) == 0) {
                stop--;
            }
            if (stop != reader.position()
                    || rbsp.length * 8 - stop > 8) {
                return null;
            }
            // Copies RBSP bits up to, not including, the old bitstream_restriction_flag.
            Writer writer = new Writer();
            for (int i = 0; i < restrictionPosition; i++) {
                writer.bit((rbsp[i / 8] >> (7 - i % 8)) & 1);
            }
            // Append bitstream restriction info declaring no frame reordering.
            writer.bit(1);
            writer.bit(1);
            writer.ue(2);
            writer.ue(1);
            writer.ue(16);
            writer.ue(16);
            writer.ue(0);
            writer.ue(referenceFrames);
            // rbsp_stop_one_bit, then zero padding; Writer emits whole bytes only, so without
            // padding a partial last byte would be lost.
            writer.bit(1);
            while (writer.position() % 8 != 0) writer.bit(0);
            // The original header byte is kept and emulation prevention bytes are reinserted.
            return escape(sps[0], writer.bytes());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lengths must match exactly, so any extra or missing byte fails.
     */
    private static boolean sameNal(byte[] nal, byte[] expectedRbsp) {
        if (nal == null || expectedRbsp == null
                || nal.length != START.length + expectedRbsp.length
                || !startsWith(nal, START)) {
            return false;
        }
        for (int i = 0; i < expectedRbsp.length; i++) {
            if (nal[START.length + i] != expectedRbsp[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }

    private static byte[] unescape(byte[] data, int offset) {
        return unescape(data, offset, Integer.MAX_VALUE);
    }

    /**
     * Removes emulation prevention: in 00 00 03 xx the 03 is dropped and xx must be 0 to 3, so 00
     * 00 03 01 yields 00 00 01. Two zeros before 00, 01 or 02, or a trailing 03, throw. Reading
     * stops after maxBytes output bytes.
     */
    private static byte[] unescape(byte[] data, int offset, int maxBytes) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int zeros = 0;
        for (int source = offset;
             source < data.length && output.size() < maxBytes; source++) {
            int value = data[source] & 0xff;
            if (zeros >= 2 && value == 3) {
                source++;
                if (source >= data.length || (data[source] & 0xff) > 3) {
                    throw new IllegalArgumentException();
                }
                value = data[source] & 0xff;
                zeros = 0;
            } else if (zeros >= 2 && value <= 2) {
                throw new IllegalArgumentException();
            }
            output.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return output.toByteArray();
    }

    /**
     * Inserts 03 after two zero bytes when the next byte is 0 to 3, so 00 00 01 becomes 00 00 03
     * 01.
     */
    private static byte[] escape(byte header, byte[] rbsp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(header);
        int zeros = 0;
        for (byte rawByte : rbsp) {
            int value = rawByte & 0xff;
            if (zeros >= 2 && value <= 3) {
                output.write(3);
                zeros = 0;
            }
            output.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return output.toByteArray();
    }

    /**
     * Reads bits most significant first; reading past the end throws, which callers treat as
     * rejection.
     */
    private static final class Reader {
        final byte[] data;
        int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        int position() {
            return pos;
        }

        int bit() {
            if (pos >= data.length * 8) {
                throw new IllegalArgumentException();
            }
            int value = (data[pos / 8] >> (7 - pos % 8)) & 1;
            pos++;
            return value;
        }

        int bits(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) value = (value << 1) | bit();
            return value;
        }

        /**
         * Exp-Golomb: for bits 011, zeros is 1 and the suffix 1, giving (1 << 1) - 1 + 1 = 2. Over
         * 30 zeros throws, keeping the result within int.
         */
        int ue() {
            int zeros = 0;
            while (bit() == 0) {
                if (++zeros > 30) throw new IllegalArgumentException();
            }
            return (1 << zeros) - 1 + bits(zeros);
        }
    }

    /**
     * Packs bits most significant first; a byte reaches out only after eight bits.
     */
    private static final class Writer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        int pos;

        void bit(int value) {
            current = (current << 1) | value;
            pos++;
            if (pos % 8 == 0) {
                out.write(current);
                current = 0;
            }
        }

        int position() {
            return pos;
        }

        /**
         * Writes value + 1 in binary after one fewer zeros than its bit length: 16 gives code 17 =
         * 10001, written 0000 10001.
         */
        void ue(int value) {
            int code = value + 1;
            int bits = 32 - Integer.numberOfLeadingZeros(code);
            for (int i = 1; i < bits; i++) bit(0);
            for (int i = bits - 1; i >= 0; i--) {
                bit((code >> i) & 1);
            }
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
