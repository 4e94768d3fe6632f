package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context

import com.rendaren.ipc.R

/**
 * The HTTP camera's work modes (which microscope it sits on), in the camera's order 0..9: the
 * current one checked, the tapped one's index handed to OnOk.
 */
class MicroscopeTypeDialog {
    interface OnOk {
        fun onOk(btnIndex: Int)
    }

    companion object {
        /** The mode names, by the index the camera uses for them. */
        val WORK_MODES = intArrayOf(
            R.string.stereo_microscope_embded,
            R.string.olympus_cx_series_emded,
            R.string.nikon_e_series_embded,
            R.string.stereo_microscope_c_mount,
            R.string.olympus_cx_series_c_mount,
            R.string.nikon_e_series_c_mount,
            R.string.stereo_microscope_c_mount_cx_bf_rd_gd,
            R.string.stereo_microscope_c_mount_cx_bf_gn,
            R.string.stereo_microscope_c_mount_cx_df,
            R.string.leica_dm_embeded_camera
        )

        fun makeText(context: Context, current: Int, onOk: OnOk?): Dialog {
            val entries = WORK_MODES.map { context.getString(it) }
            return showChoiceList(context, context.getString(R.string.str_more_work_mode), entries, current) { onOk?.onOk(it) }
        }
    }
}
