/*
 * Stand-in for the et.song.jni.media library (a native snapshot/AVI helper no registry serves):
 * MJPEGGenerator, written from its callers (ETVideoView). It writes Motion-JPEG video as an AVI
 * file: RIFF 'AVI ' with the header list (avih, one 'vids' stream of 'MJPG' with its
 * BITMAPINFOHEADER), the 'movi' list of '00dc' chunks, one per JPEG frame, and the 'idx1' index.
 * Frames go to the file as they come; finishAVI writes the index and the final sizes and counts.
 */
package et.song.jni.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class MJPEGGenerator {
    /** The file written. */
    public File aviFile;

    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;
    /** Where the counts and sizes that finishAVI corrects lie in the header. */
    private static final int OFF_RIFF_SIZE = 4;
    private static final int OFF_AVIH_TOTAL_FRAMES = 48;
    private static final int OFF_AVIH_BUFFER_SIZE = 60;
    private static final int OFF_STRH_LENGTH = 140;
    private static final int OFF_STRH_BUFFER_SIZE = 144;
    private static final int OFF_MOVI_SIZE = 216;
    /** The 'movi' fourcc, from which the index counts its offsets. */
    private static final int OFF_MOVI = 220;
    private static final int HEADER_LENGTH = 224;

    private final RandomAccessFile out;
    private final int width, height, fps;
    private ByteBuffer index = ByteBuffer.allocate(16 * 256).order(ByteOrder.LITTLE_ENDIAN);
    private int frames = 0;
    private int largestFrame = 0;
    private boolean finished = false;

    /**
     * Starts the file; numFrames is the frame count the header holds until finishAVI puts the
     * real one.
     */
    public MJPEGGenerator(File aviFile, int width, int height, int fps, int numFrames) throws IOException {
        this.aviFile = aviFile;
        this.width = width;
        this.height = height;
        this.fps = fps > 0 ? fps : 1;
        out = new RandomAccessFile(aviFile, "rw");
        out.setLength(0);
        out.write(header(numFrames));
    }

    private byte[] header(int numFrames) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(b, "RIFF"); b.putInt(0); fourcc(b, "AVI ");
        fourcc(b, "LIST"); b.putInt(192); fourcc(b, "hdrl");
        fourcc(b, "avih"); b.putInt(56);
        b.putInt(1000000 / this.fps);        // microseconds per frame
        b.putInt(0);                         // max bytes per second
        b.putInt(0);                         // padding granularity
        b.putInt(AVIF_HASINDEX);
        b.putInt(numFrames);                 // total frames
        b.putInt(0);                         // initial frames
        b.putInt(1);                         // streams
        b.putInt(0);                         // suggested buffer size
        b.putInt(width); b.putInt(height);
        b.putInt(0); b.putInt(0); b.putInt(0); b.putInt(0);
        fourcc(b, "LIST"); b.putInt(116); fourcc(b, "strl");
        fourcc(b, "strh"); b.putInt(56);
        fourcc(b, "vids"); fourcc(b, "MJPG");
        b.putInt(0);                         // flags
        b.putShort((short) 0); b.putShort((short) 0); // priority, language
        b.putInt(0);                         // initial frames
        b.putInt(1); b.putInt(this.fps);     // scale, rate: fps frames per second
        b.putInt(0);                         // start
        b.putInt(numFrames);                 // length in frames
        b.putInt(0);                         // suggested buffer size
        b.putInt(-1);                        // quality: default
        b.putInt(0);                         // sample size: frames vary
        b.putShort((short) 0); b.putShort((short) 0); b.putShort((short) width); b.putShort((short) height);
        fourcc(b, "strf"); b.putInt(40);
        b.putInt(40); b.putInt(width); b.putInt(height);
        b.putShort((short) 1); b.putShort((short) 24);
        fourcc(b, "MJPG");
        b.putInt(width * height * 3);
        b.putInt(0); b.putInt(0); b.putInt(0); b.putInt(0);
        fourcc(b, "LIST"); b.putInt(4); fourcc(b, "movi");
        return b.array();
    }

    /** Appends one JPEG frame as a '00dc' chunk. */
    public synchronized void addImage(byte[] image) throws IOException {
        if (finished) {
            throw new IOException("the AVI is already finished");
        }
        long chunkStart = out.length();
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(head, "00dc");
        head.putInt(image.length);
        out.seek(chunkStart);
        out.write(head.array());
        out.write(image);
        if ((image.length & 1) != 0) {
            out.write(0); // chunks are word-aligned
        }
        if (index.remaining() < 16) {
            ByteBuffer bigger = ByteBuffer.allocate(index.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
            index.flip();
            bigger.put(index);
            index = bigger;
        }
        fourcc(index, "00dc");
        index.putInt(AVIIF_KEYFRAME);
        index.putInt((int) (chunkStart - OFF_MOVI));
        index.putInt(image.length);
        frames++;
        largestFrame = Math.max(largestFrame, image.length);
    }

    /** Writes the index, puts the real sizes and frame count into the header and closes the file. */
    public synchronized void finishAVI() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
        try {
            long moviEnd = out.length();
            ByteBuffer idx = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(idx, "idx1");
            idx.putInt(index.position());
            out.seek(moviEnd);
            out.write(idx.array());
            out.write(index.array(), 0, index.position());
            long end = out.length();
            putInt(OFF_RIFF_SIZE, (int) (end - 8));
            putInt(OFF_AVIH_TOTAL_FRAMES, frames);
            putInt(OFF_AVIH_BUFFER_SIZE, largestFrame + 8);
            putInt(OFF_STRH_LENGTH, frames);
            putInt(OFF_STRH_BUFFER_SIZE, largestFrame + 8);
            putInt(OFF_MOVI_SIZE, (int) (moviEnd - OFF_MOVI));
        } finally {
            out.close();
        }
    }

    private void putInt(long position, int value) throws IOException {
        out.seek(position);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    private static void fourcc(ByteBuffer b, String code) {
        b.put(code.getBytes(StandardCharsets.US_ASCII));
    }
}
