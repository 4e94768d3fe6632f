package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context

import com.rendaren.ipc.R
import com.talranex.model.HttpProtocol

/**
 * The camera's HDMI output resolutions (HttpProtocol.HDMI_RESOLUTION_LIST, in the camera's
 * order): the current one checked, the tapped one's index handed to OnOk.
 */
class HDMIResolutionDialog {
    interface OnOk {
        fun onOk(click: Int)
    }

    companion object {
        fun makeText(context: Context, current: Int, onOk: OnOk?): Dialog {
            return showChoiceList(context, context.getString(R.string.str_more_hdmi_resolution), HttpProtocol.HDMI_RESOLUTION_LIST, current) { onOk?.onOk(it) }
        }
    }
}
