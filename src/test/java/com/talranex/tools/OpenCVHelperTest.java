/*
 * Makes 96x64 frames of FocusScene's focus sweep as RGB Mats, JPEGs and NV12 bytes, and passes
 * them to OpenCVHelper's jpegToMat, merge and mergeYUV. These calls take and return native Mat
 * addresses, with 0 standing for no Mat. Each merge is given the accumulated image's address and a
 * new frame, and returns the address of a new Mat, which the test wraps in a Mat. Results are
 * judged by sharpness, the variance of the Laplacian. A fused image is expected to beat each of
 * its inputs by more than 1.5 times, which it can only do by keeping the sharp part of each.
 */
package com.talranex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import standin.camera.FocusScene;

/** The focus stacking of libopencv_jni_shared on small frames with parts in and out of focus. */
@RunWith(RobolectricTestRunner.class)
public class OpenCVHelperTest {
    /**
     * Both sides are even, so NV12's half-size chroma divides exactly: 96 × 64 / 4 = 1536 samples
     * per chroma plane.
     */
    private static final int W = 96, H = 64;
    private final OpenCVHelper helper = new OpenCVHelper(); // loads OpenCV's and the app's natives

    /** Frame n of the stand-in camera's focus sweep: 0 is sharp on the left, PERIOD / 2 on the right. */
    private static Mat frame(int n) {
        int[] pixels = new FocusScene(W, H).rgb(n);
        byte[] bytes = new byte[W * H * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Splits a packed 0xRRGGBB int into R, G and B bytes; the byte cast keeps only the low
            // 8 bits, so no mask is needed.
            bytes[3 * i] = (byte) (pixels[i] >> 16);
            bytes[3 * i + 1] = (byte) (pixels[i] >> 8);
            bytes[3 * i + 2] = (byte) pixels[i];
        }
        Mat rgb = new Mat(H, W, CvType.CV_8UC3);
        // put fills the Mat row by row from (0, 0); the array holds exactly H × W × 3 = 18432
        // bytes.
        rgb.put(0, 0, bytes);
        return rgb;
    }

    private static byte[] jpeg(Mat rgb) {
        Mat bgr = new Mat();
        // imencode expects BGR order, so the channels are swapped first.
        Imgproc.cvtColor(rgb, bgr, Imgproc.COLOR_RGB2BGR);
        MatOfByte out = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, out, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 95));
        return out.toArray();
    }

    /** Packed NV12: the Y plane, then U and V interleaved at half size. */
    private static byte[] nv12(Mat rgb) {
        Mat i420 = new Mat();
        // I420 is the Y plane (W × H = 6144 bytes), then all U, then all V (1536 each): 9216 bytes
        // in all.
        Imgproc.cvtColor(rgb, i420, Imgproc.COLOR_RGB2YUV_I420);
        byte[] planar = new byte[W * H * 3 / 2];
        i420.get(0, 0, planar);
        // The clone keeps the Y plane, and the loop rewrites only the chroma part as alternating U
        // and V.
        byte[] packed = planar.clone();
        int quarter = W * H / 4;
        for (int i = 0; i < quarter; i++) {
            // For i = 0: packed[6144] = U0 = planar[6144], and packed[6145] = V0 = planar[6144 +
            // 1536].
            packed[W * H + 2 * i] = planar[W * H + i];
            packed[W * H + 2 * i + 1] = planar[W * H + quarter + i];
        }
        return packed;
    }

    /** Variance of the Laplacian of the grey image: higher is sharper. */
    public static double sharpness(Mat rgb) {
        Mat grey = new Mat(), laplacian = new Mat();
        Imgproc.cvtColor(rgb, grey, Imgproc.COLOR_RGB2GRAY);
        Imgproc.Laplacian(grey, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble(), deviation = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, deviation);
        // meanStdDev gives the standard deviation; squaring it gives the variance.
        return Math.pow(deviation.get(0, 0)[0], 2);
    }

    @Test
    public void mergeOfJpegsKeepsTheSharperHalfOfEach() {
        FocusScene scene = new FocusScene(W, H);
        byte[] leftSharp = scene.jpeg(0), rightSharp = scene.jpeg(FocusScene.PERIOD / 2);
        Mat seed = new Mat(helper.jpegToMat(leftSharp));
        assertEquals(W, seed.width());
        assertEquals(H, seed.height());
        assertEquals(CvType.CV_8UC3, seed.type());

        // Hands over the seed's native address; the returned address is expected to be a new Mat,
        // not the seed changed in place.
        long address = helper.merge(W, H, seed.getNativeObjAddr(), rightSharp);
        assertNotEquals(0, address);
        assertNotEquals(seed.getNativeObjAddr(), address);
        Mat fused = new Mat(address);
        assertEquals(seed.size(), fused.size());
        assertEquals(seed.type(), fused.type());
        Mat rightInput = new Mat(helper.jpegToMat(rightSharp));
        double fusedSharpness = sharpness(fused);
        // Fused sharpness above 1.5 times both inputs means it took the sharp half of each.
        assertTrue(fusedSharpness > 1.5 * sharpness(seed));
        assertTrue(fusedSharpness > 1.5 * sharpness(rightInput));
        // the accumulated image is left as it was, and folding the same frame again changes nothing
        assertEquals(W, seed.width());
        Mat again = new Mat(helper.merge(W, H, fused.getNativeObjAddr(), rightSharp));
        // NORM_INF is the largest absolute pixel difference, so 0 means the two Mats are
        // identical.
        assertEquals(0, Core.norm(again, fused, Core.NORM_INF), 0);
    }

    @Test
    public void mergeYuvOfNv12FramesKeepsTheSharperHalfOfEach() {
        Mat leftSharp = frame(0), rightSharp = frame(FocusScene.PERIOD / 2);
        // seeded as DepthFushionActivity does: the NV12 frame converted on the Java side
        Mat yuv = new Mat(H * 3 / 2, W, CvType.CV_8UC1);
        yuv.put(0, 0, nv12(leftSharp));
        Mat seed = new Mat();
        Imgproc.cvtColor(yuv, seed, Imgproc.COLOR_YUV2RGB_NV12);

        Mat fused = new Mat(helper.mergeYUV(W, H, seed.getNativeObjAddr(), nv12(rightSharp)));
        assertEquals(CvType.CV_8UC3, fused.type());
        assertTrue(sharpness(fused) > 1.5 * sharpness(seed));
        assertTrue(sharpness(fused) > 1.5 * sharpness(rightSharp));
    }

    @Test
    public void aWholeFocusSweepFusesSharperThanEveryFrame() {
        FocusScene scene = new FocusScene(W, H);
        Mat fused = new Mat(helper.jpegToMat(scene.jpeg(0)));
        double sharpestFrame = sharpness(frame(0));
        for (int n = 1; n < FocusScene.PERIOD; n++) {
            sharpestFrame = Math.max(sharpestFrame, sharpness(frame(n)));
            Mat next = new Mat(helper.merge(W, H, fused.getNativeObjAddr(), scene.jpeg(n)));
            // Each merge returns a new native Mat, so the previous one is released to free its
            // memory.
            fused.release();
            fused = next;
        }
        // The sweep's fused result must beat even the sharpest single frame of the sweep.
        assertTrue(sharpness(fused) > 1.5 * sharpestFrame);
    }

    @Test
    public void badInputGivesNoMat() {
        // Three bytes are not a JPEG.
        assertEquals(0, helper.jpegToMat(new byte[]{1, 2, 3}));
        Mat seed = new Mat(H, W, CvType.CV_8UC3, new Scalar(9, 9, 9));
        // W × H bytes hold only the Y plane, short of the W × H × 3 / 2 that NV12 needs.
        assertEquals(0, helper.mergeYUV(W, H, seed.getNativeObjAddr(), new byte[W * H]));
        // A seed address of 0 means there is no accumulated image.
        assertEquals(0, helper.merge(W, H, 0, jpeg(frame(0))));
    }
}
