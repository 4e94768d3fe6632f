/*
 * Reuses the G3Camera behaviour with other light source indexes, a default biological light
 * source, a 3840x2160 maximum resolution and enhanced image quality enabled. It also has its own
 * resolution selection, which logs each step under the MC4K tag.
 */
package com.talranex.common.camera

import com.hezb.hplayer.util.Log
import com.talranex.model.data.RightDip

class MC4KCamera : G3Camera() {
    override fun getLightSource1(): Int {
        return 5
    }

    override fun getLightSource2(): Int {
        return 0
    }

    override fun getDefaultBiologicalLightSource(): Int {
        return 5
    }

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
        Log.i("MC4K", "findRes: curWidth=$originW, curHeight=$originH, list.size=${list.size}")
        // In 4:3 mode, 1280x960 is the speed id and the quality id is the largest 4:3 entry so
        // far. Given 2592x1944 and then 4000x3000, it ends on 4000x3000. A later 3264x2448 does
        // not replace that, because both sides must be strictly larger.
        var temp43MaxW = 0
        var temp43MaxH = 0
        for (item in list) {
            if (originW / 4 == originH / 3) {
                Log.i("MC4K", "is 4:3, item.w=${item.w}, item.h=${item.h}, item.i=${item.i}")
                if (item.w == 1280 && item.h == 960) {
                    Log.i("MC4K", "findRes: set resIDForSpeed=${item.i}")
                    resIDForSpeed = item.i
                } else {
                    if (item.w / 4 == item.h / 3) {
                        if (item.w > temp43MaxW && item.h > temp43MaxH) {
                            resIDForQuality = item.i
                            temp43MaxW = item.w
                            temp43MaxH = item.h
                            Log.i("MC4K", "findRes: set resIDForQuality=${item.i}, maxWidth=$temp43MaxW, maxHeight=$temp43MaxH")
                        }
                    }
                }
            } else {
                // Outside 4:3, only exact matches count: 1280x720 for speed and 3840x2160 for
                // quality.
                if (item.w == 1280 && item.h == 720) {
                    Log.i("MC4K", "findRes 16:9: set resIDForSpeed=${item.i}")
                    resIDForSpeed = item.i
                } else if (item.w == 3840 && item.h == 2160) {
                    Log.i("MC4K", "findRes 16:9: set resIDForQuality=${item.i}")
                    resIDForQuality = item.i
                }
            }
        }
    }

    override fun getMaxResolutionWidth(): Int {
        return 3840
    }

    override fun getMaxResolutionHeight(): Int {
        return 2160
    }

    override fun getCanShowEnhanceImageQuality(): Boolean {
        return true
    }
}
