package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round magnifier shown while a finger draws on the board: the screen around the finger,
 * FACTOR times larger, in a circle in the top-left corner (top-right while the finger is there),
 * with a cross at the finger's place. The screen is drawn by the provider. It lets every touch
 * through.
 */
public class MagnifierView extends View {

    /** Draws the screen into canvas, factor times its size; matrix maps screen to canvas. */
    public interface PathViewBitmapProvider {
        void drawSnapshot(Canvas canvas, Matrix matrix, float factor);
    }

    private static final float FACTOR = 2f;

    public PathViewBitmapProvider provider;
    private final float radius;
    private final float margin;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private float touchX, touchY;
    private boolean showing = false;
    private boolean stopped = false;

    public MagnifierView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 60 * density;
        margin = 10 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
    }

    /** A touch on the board, in the board's pixels, with its MotionEvent action. */
    public void handle(float x, float y, int action) {
        if (stopped) {
            return;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = x;
                touchY = y;
                showing = true;
                break;
            default:
                showing = false;
                break;
        }
        invalidate();
    }

    /** Hides the magnifier for good, when the screen closes. */
    public void stopDraw() {
        stopped = true;
        showing = false;
        provider = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PathViewBitmapProvider p = provider;
        if (!showing || p == null) {
            return;
        }
        float cx = margin + radius;
        float cy = margin + radius;
        if (touchX < cx + radius + margin && touchY < cy + radius + margin) {
            cx = getWidth() - margin - radius;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(FACTOR, FACTOR);
        matrix.postTranslate(cx - touchX * FACTOR, cy - touchY * FACTOR);
        canvas.save();
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawColor(Color.BLACK);
        canvas.translate(cx - touchX * FACTOR, cy - touchY * FACTOR);
        p.drawSnapshot(canvas, matrix, FACTOR);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, borderPaint);
        float cross = radius / 6f;
        canvas.drawLine(cx - cross, cy, cx + cross, cy, borderPaint);
        canvas.drawLine(cx, cy - cross, cx, cy + cross, borderPaint);
    }
}
