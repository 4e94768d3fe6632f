package com.talranex.common.camera

/**
 * Exposure (ms) and gain (x100) steps of the RK3588 cameras (IMX678, IMX586, OV06A), indexed by
 * the camera's slider position.
 */
object RK3588ParameterTables {
    val imx678ExposureMs: List<Float> = NT98530ParameterTables.steps(0.02f, 1000f)
    val imx06aAndImx586ExposureMs: List<Float> = NT98530ParameterTables.steps(0.05f, 500f)
    val imx678Gain: Array<Int> = arrayOf(100, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 4800, 6400, 9600, 12800, 25600, 51200, 72000)
    val imx586Gain: Array<Int> = arrayOf(100, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 4800, 6400)
    val imx06aGain: Array<Int> = arrayOf(100, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 4800, 6400, 9600, 12800)
}
