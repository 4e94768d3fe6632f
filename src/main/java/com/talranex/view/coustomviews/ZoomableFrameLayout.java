package com.talranex.view.coustomviews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The frame that holds the live video's surface. A pinch scales it (1x to MAX_SCALE) and a drag
 * pans it; moveUp/Down/Left/Right pan it by a tenth of its size (keys). Panning is kept within the
 * part of the frame that lies outside its parent, so the frame always covers what it covered
 * before; a frame no larger than its parent does not move. disableTouch turns off the touch
 * handling (the frame then only holds its children).
 */
public class ZoomableFrameLayout extends FrameLayout implements View.OnTouchListener {
    static final float MAX_SCALE = 4f;
    static final float KEY_STEP = 0.1f;

    public boolean disableTouch = false;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    private int dragPointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomableFrameLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                panBy(0, 0);
                return true;
            }
        });
    }

    public void addSurfaceView(SurfaceView surfaceView) {
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addSurfaceView(SurfaceView surfaceView, int index) {
        addView(surfaceView, index, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (disableTouch) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPointerId = event.getPointerId(0);
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1
                        && event.getPointerId(0) == dragPointerId) {
                    panBy(event.getRawX() - lastX, event.getRawY() - lastY);
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    public void moveUp() {
        panBy(0, getHeight() * getScaleY() * KEY_STEP);
    }

    public void moveDown() {
        panBy(0, -getHeight() * getScaleY() * KEY_STEP);
    }

    public void moveLeft() {
        panBy(getWidth() * getScaleX() * KEY_STEP, 0);
    }

    public void moveRight() {
        panBy(-getWidth() * getScaleX() * KEY_STEP, 0);
    }

    /** Moves the frame by dx, dy, kept within the room its scaled size leaves beyond the parent. */
    private void panBy(float dx, float dy) {
        View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        float roomX = Math.max(0, (getWidth() * getScaleX() - parent.getWidth()) / 2);
        float roomY = Math.max(0, (getHeight() * getScaleY() - parent.getHeight()) / 2);
        setTranslationX(Math.max(-roomX, Math.min(roomX, getTranslationX() + dx)));
        setTranslationY(Math.max(-roomY, Math.min(roomY, getTranslationY() + dy)));
    }
}
