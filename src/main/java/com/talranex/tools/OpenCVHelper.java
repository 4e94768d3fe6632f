/*
 * Exposes native routines from the opencv_jni_shared library, which the static initializer loads
 * once; each call returns a long handle, and the frame methods take width, height, an earlier
 * handle and raw bytes.
 */
package com.talranex.tools;

public class OpenCVHelper {

    public native long jpegToMat(byte[] jpeg);

    public native long merge(int width, int height, long matGpuAddr, byte[] data);

    public native long stitch(int width, int height, long matGpuAddr, byte[] data);

    public native long stitch2(int width, int height, long matGpuAddr, byte[] data);

    public native long stitch3(int width, int height, long matGpuAddr, byte[] data);

    public native long mergeYUV(int width, int height, long matGpuAddr, byte[] data);

    static {
       // OpenCV's own Java natives (org.opencv.core.Mat and the rest), which the callers use with these handles
       System.loadLibrary(org.opencv.core.Core.NATIVE_LIBRARY_NAME);
       System.loadLibrary("opencv_jni_shared");
    }

}
