package com.github.velvivex.palette.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The drawing board: a transparent surface above the video surface (below the window's views).
 * It hands its size, its touches and the moments its surface can be drawn to a Listener (the
 * Controller).
 */
public class BoardView extends SurfaceView implements SurfaceHolder.Callback {

    public interface Listener {
        void onBoardSizeChanged(int width, int height);

        void onBoardTouch(MotionEvent event);

        /** The surface can be drawn now. */
        void onBoardSurfaceReady();
    }

    private final Listener listener;

    public BoardView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        listener.onBoardSizeChanged(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        listener.onBoardTouch(event);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        listener.onBoardSurfaceReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        listener.onBoardSurfaceReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
