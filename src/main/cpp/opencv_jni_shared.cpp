/*
 * libopencv_jni_shared: the native side of com.talranex.tools.OpenCVHelper.
 *
 * Every function returns the address of a new heap cv::Mat (which the Java side wraps with
 * new Mat(address) and so owns), or 0 on failure. The accumulated Mat passed in is never freed
 * here. Results are 3-channel RGB, the same type as the Java side's NV12 seed
 * (Imgproc.COLOR_YUV2RGB_NV12) and what Utils.matToBitmap expects.
 *
 * merge / mergeYUV do focus stacking: for each pixel the output keeps the source (accumulated
 * image or new frame) whose neighbourhood is sharper, measured by the local energy of the
 * Laplacian of the grey image. Fed frames taken at several focus depths, the result becomes
 * sharp at every depth.
 */
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

namespace {

/** Side of the neighbourhood (Gaussian sigma in pixels) over which sharpness is averaged. */
const double kFocusSigma = 3.0;

jlong toAddress(cv::Mat *mat) {
    return static_cast<jlong>(reinterpret_cast<intptr_t>(mat));
}

/** Copies a Java byte array into a vector (the Mat decoders then work on our own memory). */
std::vector<uchar> bytesOf(JNIEnv *env, jbyteArray array) {
    std::vector<uchar> bytes;
    if (array == nullptr) return bytes;
    jsize length = env->GetArrayLength(array);
    bytes.resize(static_cast<size_t>(length));
    if (length > 0) {
        env->GetByteArrayRegion(array, 0, length, reinterpret_cast<jbyte *>(bytes.data()));
    }
    return bytes;
}

/** A JPEG (or any format imdecode reads) as RGB; empty on failure. */
cv::Mat decodeJpeg(const std::vector<uchar> &jpeg) {
    cv::Mat rgb;
    if (jpeg.empty()) return rgb;
    cv::Mat bgr = cv::imdecode(jpeg, cv::IMREAD_COLOR);
    if (bgr.empty()) return rgb;
    cv::cvtColor(bgr, rgb, cv::COLOR_BGR2RGB);
    return rgb;
}

/** A packed NV12 frame (Y plane, then interleaved UV at half size) as RGB; empty on failure. */
cv::Mat decodeNv12(int width, int height, std::vector<uchar> &nv12) {
    cv::Mat rgb;
    if (width <= 0 || height <= 0 || (width % 2) != 0 || (height % 2) != 0) return rgb;
    if (nv12.size() < static_cast<size_t>(width) * height * 3 / 2) return rgb;
    cv::Mat yuv(height * 3 / 2, width, CV_8UC1, nv12.data());
    cv::cvtColor(yuv, rgb, cv::COLOR_YUV2RGB_NV12);
    return rgb;
}

/** The accumulated Mat at a Java address, if it is a usable RGB image. */
const cv::Mat *accumulated(jlong address) {
    if (address == 0) return nullptr;
    const cv::Mat *acc = reinterpret_cast<const cv::Mat *>(static_cast<intptr_t>(address));
    if (acc->empty() || acc->type() != CV_8UC3) return nullptr;
    return acc;
}

/** The frame at the accumulated image's size (a new stream size must not break the fold). */
cv::Mat sizedLike(const cv::Mat &frame, const cv::Size &size) {
    if (frame.size() == size) return frame;
    cv::Mat resized;
    cv::resize(frame, resized, size, 0, 0, cv::INTER_AREA);
    return resized;
}

/** Local sharpness: squared Laplacian of the grey image, averaged over a neighbourhood. */
cv::Mat focusMeasure(const cv::Mat &rgb) {
    cv::Mat grey, laplacian, energy;
    cv::cvtColor(rgb, grey, cv::COLOR_RGB2GRAY);
    cv::Laplacian(grey, laplacian, CV_32F, 3);
    cv::multiply(laplacian, laplacian, energy);
    cv::GaussianBlur(energy, energy, cv::Size(0, 0), kFocusSigma);
    return energy;
}

/** New Mat: the accumulated image where it is at least as sharp, the frame where it is sharper. */
cv::Mat *fuse(const cv::Mat &acc, const cv::Mat &frameIn) {
    cv::Mat frame = sizedLike(frameIn, acc.size());
    cv::Mat sharper = focusMeasure(frame) > focusMeasure(acc);
    cv::Mat *out = new cv::Mat(acc.clone());
    frame.copyTo(*out, sharper);
    return out;
}

/** New Mat: the frame, scaled to the accumulated image's height, joined on its right. */
cv::Mat *appendRight(const cv::Mat &acc, const cv::Mat &frame) {
    int width = std::max(1, frame.cols * acc.rows / std::max(1, frame.rows));
    cv::Mat scaled = sizedLike(frame, cv::Size(width, acc.rows));
    cv::Mat *out = new cv::Mat();
    cv::hconcat(acc, scaled, *out);
    return out;
}

/** New Mat: the frame, scaled to the accumulated image's width, joined below it. */
cv::Mat *appendBelow(const cv::Mat &acc, const cv::Mat &frame) {
    int height = std::max(1, frame.rows * acc.cols / std::max(1, frame.cols));
    cv::Mat scaled = sizedLike(frame, cv::Size(acc.cols, height));
    cv::Mat *out = new cv::Mat();
    cv::vconcat(acc, scaled, *out);
    return out;
}

}  // namespace

// The accumulated image at accAddress and a decoded frame, combined by op into a new Mat whose
// address is returned; 0 when either is missing or OpenCV throws. The inputs are not freed.
template <typename Decode>
jlong combine(jlong accAddress, Decode decode, cv::Mat *(*op)(const cv::Mat &, const cv::Mat &)) {
    try {
        const cv::Mat *acc = accumulated(accAddress);
        if (acc == nullptr) return 0;
        cv::Mat frame = decode();
        if (frame.empty()) return 0;
        return toAddress(op(*acc, frame));
    } catch (const std::exception &) {
        return 0;
    }
}

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_talranex_tools_OpenCVHelper_jpegToMat(JNIEnv *env, jobject, jbyteArray jpeg) {
    try {
        cv::Mat rgb = decodeJpeg(bytesOf(env, jpeg));
        if (rgb.empty()) return 0;
        return toAddress(new cv::Mat(rgb));
    } catch (const std::exception &) {
        return 0;
    }
}

JNIEXPORT jlong JNICALL
Java_com_talranex_tools_OpenCVHelper_merge(JNIEnv *env, jobject, jint, jint, jlong accAddress,
                                           jbyteArray jpeg) {
    return combine(accAddress, [&] { return decodeJpeg(bytesOf(env, jpeg)); }, fuse);
}

JNIEXPORT jlong JNICALL
Java_com_talranex_tools_OpenCVHelper_mergeYUV(JNIEnv *env, jobject, jint width, jint height,
                                              jlong accAddress, jbyteArray nv12) {
    std::vector<uchar> bytes;
    return combine(accAddress, [&] { bytes = bytesOf(env, nv12); return decodeNv12(width, height, bytes); }, fuse);
}

/* The stitch functions have no caller in the app; in their plainest form they join a JPEG
 * frame (stitch: on the right, stitch2: below) or an NV12 frame (stitch3: on the right) to the
 * accumulated image. */

JNIEXPORT jlong JNICALL
Java_com_talranex_tools_OpenCVHelper_stitch(JNIEnv *env, jobject, jint, jint, jlong accAddress,
                                            jbyteArray jpeg) {
    return combine(accAddress, [&] { return decodeJpeg(bytesOf(env, jpeg)); }, appendRight);
}

JNIEXPORT jlong JNICALL
Java_com_talranex_tools_OpenCVHelper_stitch2(JNIEnv *env, jobject, jint, jint, jlong accAddress,
                                             jbyteArray jpeg) {
    return combine(accAddress, [&] { return decodeJpeg(bytesOf(env, jpeg)); }, appendBelow);
}

JNIEXPORT jlong JNICALL
Java_com_talranex_tools_OpenCVHelper_stitch3(JNIEnv *env, jobject, jint width, jint height,
                                             jlong accAddress, jbyteArray nv12) {
    std::vector<uchar> bytes;
    return combine(accAddress, [&] { bytes = bytesOf(env, nv12); return decodeNv12(width, height, bytes); }, appendRight);
}

}  // extern "C"
