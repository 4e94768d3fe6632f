/*
 * Stand-in for libnative-image, the renderer behind com.talranex.view.coustomviews.YuvPlayer (a
 * renderer: on a phone it draws Bitmaps and NV12 frames into the SurfaceView's native window).
 * Here there is no native window to draw into, so it only keeps what a renderer keeps: the
 * Surface it was given, the surface size, and the frames handed to it (checked for a plausible
 * size and counted). It lets the app's draw thread run.
 *
 * loadYuv follows its caller (DepthFushionActivity): (data, length, frameWidth, frameHeight,
 * viewWidth, viewHeight), whatever YuvPlayer.java names its parameters.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject surface = NULL;
static int surfaceWidth = 0;
static int surfaceHeight = 0;
static long framesShown = 0;

static void setSurface(JNIEnv *env, jobject newSurface) {
    pthread_mutex_lock(&lock);
    if (surface != NULL) (*env)->DeleteGlobalRef(env, surface);
    surface = newSurface != NULL ? (*env)->NewGlobalRef(env, newSurface) : NULL;
    pthread_mutex_unlock(&lock);
}

static void resize(JNIEnv *env, jobject newSurface, jint width, jint height) {
    pthread_mutex_lock(&lock);
    if (surface == NULL && newSurface != NULL) surface = (*env)->NewGlobalRef(env, newSurface);
    surfaceWidth = width;
    surfaceHeight = height;
    pthread_mutex_unlock(&lock);
}

static void release(JNIEnv *env) {
    setSurface(env, NULL);
    pthread_mutex_lock(&lock);
    surfaceWidth = surfaceHeight = 0;
    pthread_mutex_unlock(&lock);
}

static void frameShown(void) {
    pthread_mutex_lock(&lock);
    if (surface != NULL) framesShown++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_initSurface(JNIEnv *env, jobject self, jobject s) {
    setSurface(env, s);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_initSurfaceYUV(JNIEnv *env, jobject self, jobject s) {
    setSurface(env, s);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_resizeSurface(JNIEnv *env, jobject self, jobject s,
                                                            jint width, jint height) {
    resize(env, s, width, height);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_resizeSurfaceYUV(JNIEnv *env, jobject self, jobject s,
                                                               jint width, jint height) {
    resize(env, s, width, height);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_showBitmap(JNIEnv *env, jobject self, jobject bitmap) {
    if (bitmap != NULL) frameShown();
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_loadYuv(JNIEnv *env, jobject self, jbyteArray data,
                                                      jint length, jint frameWidth, jint frameHeight,
                                                      jint viewWidth, jint viewHeight) {
    if (data == NULL || frameWidth <= 0 || frameHeight <= 0) return;
    if ((*env)->GetArrayLength(env, data) < length) return;
    if ((long) length < (long) frameWidth * frameHeight * 3 / 2) return;
    frameShown();
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_destory(JNIEnv *env, jobject self) {
    release(env);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_destoryYUV(JNIEnv *env, jobject self) {
    release(env);
}
