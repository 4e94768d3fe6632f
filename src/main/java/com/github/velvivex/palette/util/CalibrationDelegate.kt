package com.github.velvivex.palette.util

/**
 * Maps on-screen distances to stream-plane pixels and formats real distances and areas;
 * calibrationPixelDidUpdate supplies the stream-plane pixel length that the real-distance scale is
 * calibrated from.
 */
interface CalibrationDelegate {

    /**
     * 将屏幕上的距离像素值映射到推流画面平面上
     *
     * @param screenPixel 屏幕像素
     *
     * @return 推流平面像素
     */
    fun getStreamPixelFromScreenPixel(screenPixel: Float): Float

    /**
     * 根据推流平面像素来标定真实距离
     *
     * @param pixel 推流平面像素
     */
    fun calibrationPixelDidUpdate(pixel: Float)

    /**
     * 将推流平面距离像素转换为带有单位的格式化代表真实距离的String
     *
     * @param pixel 推流平面距离像素
     *
     * @return 带有单位的格式化代表真实距离的String
     */
    fun getRealLengthFormattedString(pixel: Float): String

    /**
     * 将推流平面的宽和高转换为带有单位的格式化代表真实矩形面积的String
     *
     * @param widthPixelsInScreen 推流平面像素宽度
     * @param heightPixelsInScreen 推流平面像素高度
     *
     * @return 带有单位的格式化代表真实矩形面积的String
     */
    fun getRealRectAreaFormattedString(widthPixelsInScreen: Float, heightPixelsInScreen: Float): String

    /**
     * 将推流平面的半径转换为带有单位的格式化代表真实圆面积的String
     *
     * @param radiusPixelsInScreen 推流平面像素半径
     *
     * @return 带有单位的格式化代表真实圆面积的String
     */
    fun getRealCircleAreaFormattedString(radiusPixelsInScreen: Float): String

    /**
     * 取字符串资源
     *
     * @param res 字符串资源id
     *
     * @return 字符串
     */
    fun getString(res: Int): String
}
