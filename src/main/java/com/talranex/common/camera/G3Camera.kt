/*
 * Supplies fixed per-model values to the shared HttpCamera.BaseCamera logic: light source indexes,
 * a top offset, a 2592x1944 maximum resolution and the parameter keys offered in the menu. It also
 * picks the speed and quality resolution ids from the device's resolution list.
 */
package com.talranex.common.camera

import com.talranex.model.HttpProtocol
import com.talranex.model.data.RightDip

open class G3Camera : HttpCamera.BaseCamera() {
    override fun getLightSource1(): Int {
        return 2
    }

    override fun getLightSource2(): Int {
        return 3
    }

    override fun getTopOffset(): Int {
        return 8
    }

    /**
     * The entry with mIsRadio set gives the current size. For a 4:3 size (2592x1944: 648 == 648)
     * the ids come from 1280x960 and 2592x1944; otherwise they come from 1280x720 and 2560x1440.
     * If nothing matches, the id is left unchanged. With no selected entry both sizes stay 0, and
     * 0 == 0 takes the 4:3 branch.
     */
    override fun findRes(list: List<RightDip>) {
        var originW = 0
        var originH = 0
        for (item in list) {
            if (item.mIsRadio) {
                originW = item.w
                originH = item.h
                break
            }
        }
        for (item in list) {
            if (originW / 4 == originH / 3) {
                if (item.w == 1280 && item.h == 960) {
                    resIDForSpeed = item.i
                } else if (item.w == 2592 && item.h == 1944) {
                    resIDForQuality = item.i
                }
            } else {
                if (item.w == 1280 && item.h == 720) {
                    resIDForSpeed = item.i
                } else if (item.w == 2560 && item.h == 1440) {
                    resIDForQuality = item.i
                }
            }
        }
    }

    override fun getMaxResolutionWidth(): Int {
        return 2592
    }

    override fun getMaxResolutionHeight(): Int {
        return 1944
    }

    override fun getMenuKeys(): List<String> {
        val keys = java.util.ArrayList<String>()
        keys.add(HttpProtocol.Parameter.Gain.key)
        keys.add(HttpProtocol.Parameter.AbsoluteExposure.key)
        keys.add(HttpProtocol.Parameter.AutoWhiteBalance.key)
        keys.add(HttpProtocol.Parameter.WhiteBalanceRed.key)
        keys.add(HttpProtocol.Parameter.WhiteBalanceBlue.key)
        keys.add(HttpProtocol.Parameter.Contrast.key)
        keys.add(HttpProtocol.Parameter.Saturation.key)
        keys.add(HttpProtocol.Parameter.Sharpness.key)
        // Added as a literal key string, not as an HttpProtocol.Parameter key.
        keys.add("Power Line Frequency=")
        return keys
    }
}
