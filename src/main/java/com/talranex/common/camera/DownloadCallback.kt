/*
 * Handles the bytes of a downloaded camera image by source. With useImagesCgi the bytes are
 * decoded with BitmapFactory into a mutable ARGB_8888 Bitmap and passed to the camera's weakly
 * referenced bitmap callback. Otherwise they go to the camera's convertYUV. Any path that cannot
 * use the data calls retryLater with the same path, name, retry count and forceBmpCgi flag.
 */
package com.talranex.common.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.hezb.hplayer.util.Log
import com.talranex.common.tools.ThreadManager
import com.lzy.okgo.model.Response
import java.io.File

class DownloadCallback(
    private val camera: CHCamera,
    private val tempPath: String,
    private val imageName: String,
    private val useImagesCgi: Boolean,
    private val fullPath: String,
    private val imagePath: String,
    private val retryCount: Int,
    private val forceBmpCgi: Boolean
) : CHCamera.ByteArrayCallback() {
    override fun onSuccess(response: Response<ByteArray>) {
        val body = response.body()
        if (body != null) {
            val tpath = tempPath + File.separator + imageName
            val data = body
            if (useImagesCgi) {
                // Decoding runs on a ThreadManager cache thread, so downloadFinish is called from
                // that thread, not the response thread.
                ThreadManager.getCache().execute {
                    val options = BitmapFactory.Options()
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    options.inMutable = true
                    var mutableBitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                    if (mutableBitmap != null) {
                        // If the decoder still returned an immutable bitmap, a mutable copy
                        // replaces it and the original is recycled; a failed copy is treated like
                        // a failed decode and retried.
                        if (!mutableBitmap.isMutable) {
                            val copy =
                                mutableBitmap.copy(Bitmap.Config.ARGB_8888, true)
                            if (copy != null) {
                                mutableBitmap.recycle()
                                mutableBitmap = copy
                            } else {
                                mutableBitmap = null
                            }
                        }
                    }
                    if (mutableBitmap != null) {
                        val ref = camera.bitmapCallbackWeakReference
                        // With no reference or a cleared one, the decoded bitmap is dropped and no
                        // retry happens.
                        if (ref != null) {
                            val callback = ref.get()
                            callback?.downloadFinish(mutableBitmap, fullPath)
                        }
                    } else {
                        Log.i(camera.TAG, "decode mutable jpeg failed will retry")
                        camera.retryLater(imagePath, imageName, retryCount, forceBmpCgi)
                    }
                }
            } else {
                // Only when both headers parse as integers is the sized convertYUV overload used;
                // a missing or non-numeric header falls through to the byte-count check.
                val width = response.rawResponse?.header("width")?.toIntOrNull()
                val height = response.rawResponse?.header("height")?.toIntOrNull()
                if (width != null && height != null) {
                    camera.convertYUV(data, fullPath, width, height)
                } else {
                    val size = data.size
                    // Without dimensions, the data is converted only if its length equals one of
                    // the camera's IMAGE_SIZE constants; any other length, such as a short
                    // transfer, is retried.
                    if (size == camera.IMAGE_SIZE_1200W || size == camera.IMAGE_SIZE_800W
                        || size == camera.IMAGE_SIZE_200W || size == camera.IMAGE_SIZE_2000W
                        || size == camera.IMAGE_SIZE_1500W || size == camera.IMAGE_SIZE_432W
                        || size == camera.IMAGE_SIZE_324W || size == camera.IMAGE_SIZE_70W
                        || size == camera.IMAGE_SIZE_230W || size == camera.IMAGE_SIZE_190W
                        || size == camera.IMAGE_SIZE_600W
                    ) {
                        camera.convertYUV(data, fullPath)
                    } else {
                        Log.i(camera.TAG, "size is wrong:$size will retry")
                        camera.retryLater(imagePath, imageName, retryCount, forceBmpCgi)
                    }
                }
            }
        } else {
            Log.i(camera.TAG, "response.body().exists()")
            camera.retryLater(imagePath, imageName, retryCount, forceBmpCgi)
        }
    }

    override fun onError(response: Response<ByteArray>) {
        Log.e(
            camera.TAG,
            "download error in CH:" + response.exception.localizedMessage + " " + response.message()
        )
        // A 404 from the images CGI restarts the download with retry count 0 and forceBmpCgi true
        // instead of calling retryLater.
        if (useImagesCgi && response.code() == 404) {
            Log.e(camera.TAG, "images_cgi is unavailable; retry snapshot with bmp_cgi")
            camera.download(imagePath, imageName, 0, true)
            return
        }
        camera.retryLater(imagePath, imageName, retryCount, forceBmpCgi)
    }
}
