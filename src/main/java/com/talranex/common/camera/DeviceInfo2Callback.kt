/*
 * Extracts the first "ver" string value from a successful HTTP response body and posts it on the
 * default EventBus as a Message whose what is 150003.
 */
package com.talranex.common.camera

import android.os.Message
import java.io.IOException
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class DeviceInfo2Callback : Callback {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful){
                val text = response.body()!!.string()
                if (text.isEmpty()){
                    return
                }
                // Matches the quoted pair directly instead of parsing JSON; for {"ver":"1.2"}
                // group 1 is 1.2, and "ver":"" posts an empty string.
                val pattern = Pattern.compile("\"ver\":\"([^\"]*)\"")
                val matcher = pattern.matcher(text)
                if (matcher.find()) {
                    val m2 = matcher.group(1)
                    val msg = Message()
                    msg.what = 150003
                    msg.obj = m2
                    EventBus.getDefault().post(msg)
                }
            }
        } catch (e: Exception) {

        } finally {
            response.close()
        }
    }
}
