/*
 * Cuts a rectangle out of an NV12 frame and returns it as a new, tightly packed NV12 array. NV12
 * is a full-resolution luma plane followed by a half-height plane of interleaved chroma byte
 * pairs. The byte[] entry points wrap their input and delegate to the ByteBuffer version. That
 * version validates the rectangle, checks the buffer is long enough, then copies luma rows and
 * then chroma rows one at a time through copyRow.
 */
package com.talranex.common.image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Nv12FrameCropper {
    private Nv12FrameCropper() {
    }

    public static byte[] cropTopAndRight(byte[] nv12Data, int width, int height, int cropRight, int cropTop) {
        // A zero crop returns the very same array before any checks, so the caller must not assume
        // it received a copy.
        if (cropRight == 0 && cropTop == 0) {
            return nv12Data;
        }
        if (nv12Data == null) {
            throw new IllegalArgumentException("NV12 data must not be null.");
        }
        if (width <= 0 || height <= 0 || cropRight < 0 || cropTop < 0) {
            throw new IllegalArgumentException("Invalid NV12 frame or crop dimensions.");
        }
        // Bounds are inclusive. Example: width 1920, height 1080, cropRight 8, cropTop 4 gives
        // left 0, top 4, right 1911, bottom 1079, a 1912 by 1076 result; an odd crop makes the
        // even-size check below throw.
        return crop(nv12Data, width, height, 0, cropTop, width - cropRight - 1, height - 1);
    }

    public static byte[] crop(byte[] nv12Data, int width, int height, int left, int top, int right, int bottom) {
        if (nv12Data == null) {
            throw new IllegalArgumentException("NV12 data must not be null.");
        }
        return crop(ByteBuffer.wrap(nv12Data), width, height, left, top, right, bottom);
    }

    public static byte[] crop(ByteBuffer nv12Buffer, int width, int height, int left, int top, int right, int bottom) {
        if (nv12Buffer == null) {
            throw new IllegalArgumentException("NV12 data must not be null.");
        }
        if (width <= 0 || height <= 0 || (width & 1) != 0) {
            throw new IllegalArgumentException("Invalid NV12 layout or crop rectangle.");
        }
        if (left < 0 || top < 0 || right < left || bottom < top || right >= width || bottom >= height) {
            throw new IllegalArgumentException("Invalid NV12 layout or crop rectangle.");
        }

        int croppedWidth = right - left + 1;
        int croppedHeight = bottom - top + 1;
        if ((croppedWidth & 1) != 0 || (croppedHeight & 1) != 0) {
            throw new IllegalArgumentException("NV12 crop dimensions must be even.");
        }

        long lumaSize = (long) croppedWidth * croppedHeight;
        // The output holds the cropped luma plus half as many chroma bytes; long arithmetic keeps
        // large sizes from wrapping before the int limit test.
        long outputSize = lumaSize + lumaSize / 2;
        if (outputSize > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("NV12 crop dimensions are too large.");
        }

        long sourceLumaSize = (long) width * height;
        // Takes the larger of the last luma byte read and the end of the last chroma row read,
        // both counted from the buffer's position, so no row copy can run past the buffer.
        long sourceRequiredSize = Math.max(
                (long) bottom * width + right + 1,
                sourceLumaSize + (long) top / 2 * width + left + ((long) croppedHeight / 2 - 1) * width + croppedWidth
        );
        if (sourceRequiredSize > nv12Buffer.remaining()) {
            throw new IllegalArgumentException("NV12 data is shorter than the decoder layout.");
        }

        byte[] cropped = new byte[(int) outputSize];
        int chromaHeight = croppedHeight / 2;
        int croppedLumaSize = (int) lumaSize;
        // Chroma has one row per two luma rows, so luma row top maps to chroma row top/2.
        int chromaTop = top / 2;

        // Only the duplicate's position moves, leaving the caller's position and limit untouched;
        // all offsets are relative to the original position, start.
        ByteBuffer source = nv12Buffer.duplicate();
        int start = source.position();
        for (int row = 0; row < croppedHeight; row++) {
            int sourceOffset = start + (top + row) * width + left;
            int targetOffset = row * croppedWidth;
            copyRow(source, sourceOffset, cropped, targetOffset, croppedWidth);
        }

        int chromaSourceBase = start + (int) sourceLumaSize + chromaTop * width + (left & ~1);
        for (int row = 0; row < chromaHeight; row++) {
            int sourceOffset = chromaSourceBase + row * width;
            // Each chroma row copies croppedWidth bytes starting at the pair that holds column left,
            // which covers croppedWidth/2 interleaved pairs.
            int targetOffset = croppedLumaSize + row * croppedWidth;
            copyRow(source, sourceOffset, cropped, targetOffset, croppedWidth);
        }
        return cropped;
    }

    private static void copyRow(ByteBuffer source, int sourceOffset, byte[] target, int targetOffset, int length) {
        // Cast keeps the Buffer.position(int) signature for older runtimes.
        ((Buffer) source).position(sourceOffset);
        source.get(target, targetOffset, length);
    }
}
