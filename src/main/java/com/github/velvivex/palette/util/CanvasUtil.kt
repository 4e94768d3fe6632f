package com.github.velvivex.palette.util

import android.graphics.Paint
import android.graphics.Path

/** Copies of paints and paths, so that a model keeps its own while the tool reuses the originals. */
object CanvasUtil {
    @JvmStatic
    fun paintCopy(paint: Paint): Paint = Paint(paint)

    @JvmStatic
    fun pathCopy(path: Path): Path = Path(path)
}
