/*
 * Size math for bitmap placement: it fits an image inside a box while keeping its aspect ratio,
 * and turns a corner drag into one uniform scale factor.
 */
package com.github.velvivex.palette.view.layer

import kotlin.math.max
import kotlin.math.min

object BitmapGeometry {

    fun fitSize(
        imageWidth: Float,
        imageHeight: Float,
        maxWidth: Float,
        maxHeight: Float
    ): Pair<Float, Float> {
        // Non-positive input gives a zero size instead of dividing by zero.
        if (imageWidth <= 0f || imageHeight <= 0f || maxWidth <= 0f || maxHeight <= 0f) {
            return 0f to 0f
        }
        val value = min(maxWidth / imageWidth, maxHeight / imageHeight)
        return imageWidth * value to imageHeight * value
    }

    // Projects the drag onto the image diagonal and clamps the resulting scale to the available space.
    fun dragScale(
        width: Float,
        height: Float,
        dx: Float,
        dy: Float,
        maxWidth: Float,
        maxHeight: Float
    ): Float {
        if (width <= 0f || height <= 0f) return 1f
        val maxScale = min(maxWidth / width, maxHeight / height)
        if (maxScale <= 0f) return 1f
        // The longest side never shrinks below 8, and images already smaller are not shrunk.
        // Capping at maxScale keeps the range valid.
        val minScale = min(maxScale, min(1f, 8f / max(width, height)))
        // Example: for 200x100 with dx=50 and dy=0, 10000/50000+1 gives 1.2.
        val deltaScale = (width * dx + height * dy) /
            (width * width + height * height) + 1f
        return deltaScale.coerceIn(minScale, maxScale)
    }
}
