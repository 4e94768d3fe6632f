/*
 * Maps an OkHttp call onto two Runnables: a successful status runs success, while any other status
 * or a transport failure runs failure.
 */
package com.talranex.common.camera

import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class WorkModeCallback(private val success: Runnable, private val failure: Runnable) :
    CHCamera.IrisCallback() {
    override fun onResponse(call: Call, response: Response) {
        response.use {
            (if (response.isSuccessful) success else failure).run()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        failure.run()
    }
}
