package com.github.velvivex.palette.view.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.github.velvivex.palette.view.model.Model;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Base of the board's tools. Each tool draws its gesture in progress into its own cache bitmap
 * (cacheCanvas), which the board shows on top of the history; a finished gesture is handed to
 * the history through mAddHistory. The Controller sets mAddHistory and mClearRedo when it creates
 * the layer.
 */
public class CacheLayer {
    public final Paint paint;
    public final int width;
    public final int height;
    public final Canvas cacheCanvas;
    private final Bitmap cacheBitmap;
    private boolean drawing;

    /** Empties the history's redo stack; called when a new stroke starts. */
    public Function0<Unit> mClearRedo = () -> Unit.INSTANCE;
    /** Puts a finished model into the history and shows it. */
    public Function1<? super Model, Unit> mAddHistory = model -> Unit.INSTANCE;

    /**
     * format may be null, which means ARGB_8888.
     */
    public CacheLayer(Bitmap.Config format, int width, int height, Paint paint) {
        this.paint = paint;
        this.width = width;
        this.height = height;
        cacheBitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                format == null ? Bitmap.Config.ARGB_8888 : format);
        cacheCanvas = new Canvas(cacheBitmap);
    }

    /** x and y of the event are in view pixels; divided by scale they are board pixels. */
    public void onTouchEvent(MotionEvent event, float scale) {
    }

    /** Called when the board switches to another tool. */
    public void onDestroy() {
        clearCache();
    }

    public void clearCache() {
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public boolean isDrawing() {
        return drawing;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    public Bitmap getCacheBitmap() {
        return cacheBitmap;
    }

    /** Height in pixels of text drawn at textSize. */
    public float getTextHeight(String text, float textSize) {
        Paint p = new Paint();
        p.setTextSize(textSize);
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
}
