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
       System.loadLibrary("opencv_jni_shared");
    }

}
