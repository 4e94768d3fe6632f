package com.talranex.common.camera

/**
 * Exposure (ms) and gain (x100) steps of the NT98530 cameras (AR2020, IMX283), indexed by the
 * camera's slider position.
 */
object NT98530ParameterTables {
    val imx283ExposureTimeMs: List<Float> = steps(0.05f, 1000f)
    val ar2020ExposureTimeMs: List<Float> = steps(0.05f, 1000f)
    val ar2020Gain: Array<Int> = arrayOf(100, 150, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 4800, 6400, 9600, 12800, 16000)
    val ar2020Gain17: Array<Int> = arrayOf(100, 150, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 4800, 6400, 9600, 12800, 16000, 25600)
    val imx283Gain: Array<Int> = arrayOf(100, 150, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 4800, 6400, 9600, 12800, 16000, 22400)

    /** 1-2-5 steps from first up to last, both included. */
    internal fun steps(first: Float, last: Float): List<Float> {
        val list = arrayListOf<Float>()
        var decade = first
        while (decade <= last) {
            for (m in floatArrayOf(1f, 2f, 5f)) {
                val v = decade * m
                if (v <= last) list.add(v)
            }
            decade *= 10
        }
        return list
    }
}
