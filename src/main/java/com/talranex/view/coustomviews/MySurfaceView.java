/*
 * Base of the views that show a camera's live picture as a stream of JPEG frames (ETVideoView).
 * The view is its own SurfaceHolder.Callback (a subclass registers it). setBitmap decodes a frame
 * through the loader and draws it, scaled to fit, into the surface below a top offset; calcRect
 * picks the part of the frame that is drawn and may be narrowed by a subclass. The last frame is
 * kept and drawn again when the surface changes. A tap on the view calls onClick().
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** The part of the frame that is drawn; calcRect sets it to the whole frame before each draw. */
    protected Rect mRectSrc = new Rect();
    /** Where the frame goes on the surface: fitted into the area below the top offset, centred. */
    protected Rect mRectDst = new Rect();
    /** Size of the frame being drawn and of the surface it is drawn into, as calcRect reads them. */
    protected int mFrameWidth, mFrameHeight, mSurfaceWidth, mSurfaceHeight;
    /** Decodes the frames and holds the one shown. */
    protected FrameLoader loader = new FrameLoader();

    private final Paint mFramePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mTopOffset = 0;
    private final int mTouchSlop;
    private float mDownX, mDownY;

    public MySurfaceView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The new surface is empty: the last frame goes on it again.
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A tap: the finger went up near where it went down.
                if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    onClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Called on a tap on the view. */
    public void onClick() {
    }

    /**
     * Decodes the first len bytes of data as a JPEG and draws it with topOffset pixels kept free at
     * the top of the surface. Returns {status, width, height}: status 0 and the frame's size when
     * it decoded, -1 and 0 x 0 when it did not.
     */
    public int[] setBitmap(byte[] data, int len, int topOffset) {
        mTopOffset = topOffset;
        Bitmap frame = loader.load(data, len);
        if (frame == null) {
            return new int[]{-1, 0, 0};
        }
        drawFrame();
        return new int[]{0, frame.getWidth(), frame.getHeight()};
    }

    /** Shows the bitmap in place of the last frame. */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            loader.set(bitmap);
            drawFrame();
        }
    }

    /** Sets mRectSrc to the whole frame and mRectDst to the frame fitted below the top offset. */
    public void calcRect() {
        mRectSrc.set(0, 0, mFrameWidth, mFrameHeight);
        fitDestination(mFrameWidth, mFrameHeight);
    }

    private void fitDestination(int width, int height) {
        int areaHeight = Math.max(0, mSurfaceHeight - mTopOffset);
        if (width <= 0 || height <= 0) {
            mRectDst.set(0, mTopOffset, mSurfaceWidth, mTopOffset + areaHeight);
            return;
        }
        float scale = Math.min((float) mSurfaceWidth / width, (float) areaHeight / height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        int left = (mSurfaceWidth - w) / 2;
        int top = mTopOffset + (areaHeight - h) / 2;
        mRectDst.set(left, top, left + w, top + h);
    }

    /** Draws the loader's frame into the surface; does nothing while there is no frame or no surface. */
    private void drawFrame() {
        synchronized (loader) {
            Bitmap frame = loader.frame;
            if (frame == null || frame.isRecycled()) {
                return;
            }
            SurfaceHolder holder = getHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                mFrameWidth = frame.getWidth();
                mFrameHeight = frame.getHeight();
                mSurfaceWidth = canvas.getWidth();
                mSurfaceHeight = canvas.getHeight();
                calcRect();
                // A subclass may have cropped the source: the destination keeps its shape.
                fitDestination(mRectSrc.width(), mRectSrc.height());
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, mRectSrc, mRectDst, mFramePaint);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /** Decodes frames and keeps the one shown; the one before is recycled when a new one comes. */
    public static class FrameLoader {
        private final BitmapFactory.Options options = new BitmapFactory.Options();
        private Bitmap frame;

        public FrameLoader() {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        /** The decoded frame, now the one shown, or null when the bytes are no picture. */
        public synchronized Bitmap load(byte[] data, int len) {
            if (data == null || len <= 0) {
                return null;
            }
            Bitmap next = BitmapFactory.decodeByteArray(data, 0, Math.min(len, data.length), options);
            if (next != null) {
                set(next);
            }
            return next;
        }

        public synchronized void set(Bitmap next) {
            Bitmap old = frame;
            frame = next;
            if (old != null && old != next) {
                old.recycle();
            }
        }

        /** Frees the frame's memory; the view shows nothing new until the next frame. */
        public synchronized void destoryMem() {
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
        }
    }
}
