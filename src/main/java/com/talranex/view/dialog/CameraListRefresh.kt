/*
 * Runs on the UI thread for each camera-list update. It rewrites the found-cameras count when the
 * list is non-empty and otherwise leaves the old hint, then redraws the rows and reapplies
 * ensureSelection.
 */
package com.talranex.view.dialog

import com.rendaren.ipc.R

class CameraListRefresh(private val dialog: SearchCameraDialog): Runnable
{
    override fun run() {
        val cameras = dialog.ips
        if(cameras!= null&&cameras.isNotEmpty()) {
            val tv = dialog.tv
            if(tv!= null)
            {
                tv.text = "${dialog.context.getString(R.string.found_cameras, cameras.size.toString())}"
            }
        }

        dialog.mMyAdapter?.notifyDataSetChanged()
        dialog.ensureSelection()
    }

}
