/*
 * Placement is two matrices applied in turn: baseMatrix fits the picture to the view by scale type
 * and is rebuilt only by update, and suppMatrix holds the zoom and shift that pinch, double tap
 * and drag add. Every gesture edits suppMatrix, then checkAndApply pulls the picture back into
 * place and apply sets their product, drawMatrix, on the view. update resets both matrices, so any
 * zoom is lost on a new picture or new bounds.
 */
package com.talranex.common.image;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Zoom for an ImageView: pinch scales the picture between 1x (fitted to the view as the scale type
 * says) and MAX_SCALE, a double tap zooms in or back out, a drag moves a zoomed picture within its
 * bounds, and a single tap goes to the OnViewTapListener. While a zoomed picture can still move,
 * the parent (the photo pager) is kept from taking the drag.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Only ever gets uniform scales and translations, so its MSCALE_X entry is the whole zoom read
     * by getScale.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch buffer shared by getScale and translationX; each reads it right after filling it.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private OnViewTapListener onViewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale();
                // Clamps the step so the new zoom stays within 1..MAX_SCALE: at zoom 3 a pinch
                // factor of 2 becomes 4/3, giving 4; at zoom 1.2 a factor of 0.5 becomes 1/1.2,
                // giving 1.
                factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndApply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(PhotoViewAttacher.this.imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 margin absorbs float drift after zooming back to 1. Unzoomed, a double
                // tap zooms to 2.5x about the tap point; zoomed, it returns to 1 (at 1.8 the
                // factor is 1/1.8).
                float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, e.getX(), e.getY());
                checkAndApply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // Read from drawMatrix as the last apply left it, so it can be compared after
                // clamping to see whether the drag moved anything.
                float before = translationX();
                // distanceX and distanceY are the previous position minus the new one, hence the
                // sign flip.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndApply();
                // at an edge the drag goes back to the pager, which then turns the page
                boolean atEdge = Math.abs(translationX() - before) < 0.5f && distanceX != 0;
                allowParentIntercept(atEdge || getScale() <= 1.01f);
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        onViewTapListener = listener;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // MATRIX is ignored and the current fit kept, since the view itself always draws in MATRIX
        // mode and the fit must be one of the other types.
        if (scaleType != ImageView.ScaleType.MATRIX) {
            this.scaleType = scaleType;
            update();
        }
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /** The zoom over the fitted picture: 1 when not zoomed. */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private float translationX() {
        drawMatrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false without a picture leaves the touch to the view's own handling.
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // At each new touch the pager may intercept only while the picture is unzoomed, so
            // swipes turn pages at 1x and pan the picture when zoomed.
            allowParentIntercept(getScale() <= 1.01f);
        }
        // Fed before the gesture detector so isInProgress is current when onScroll checks it.
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            // A second finger means a pinch, which the pager must not steal.
            allowParentIntercept(false);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void allowParentIntercept(boolean allow) {
        ViewParent parent = imageView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(!allow);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a real change of bounds refits, so a layout pass with equal bounds keeps the zoom.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            update();
        }
    }

    /** Fits the picture to the view again and drops the zoom (new picture or new size). */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        suppMatrix.reset();
        // Without a picture or a measured size both matrices stay identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            if (scaleType == ImageView.ScaleType.CENTER) {
                // CENTER keeps natural size; the offset is negative when the picture is larger,
                // cropping it evenly on both sides.
                baseMatrix.postTranslate((viewWidth - source.width()) / 2, (viewHeight - source.height()) / 2);
            } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                // The larger ratio fills both sides: a 400x300 picture in a 200x200 view scales by
                // max(0.5, 0.667) to about 267x200 and shifts left by about 33.
                float scale = Math.max(viewWidth / source.width(), viewHeight / source.height());
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewWidth - source.width() * scale) / 2, (viewHeight - source.height() * scale) / 2);
            } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE && source.width() <= viewWidth && source.height() <= viewHeight) {
                baseMatrix.postTranslate((viewWidth - source.width()) / 2, (viewHeight - source.height()) / 2);
            } else {
                baseMatrix.setRectToRect(source, target, toScaleToFit(scaleType));
            }
        }
        apply();
    }

    private static Matrix.ScaleToFit toScaleToFit(ImageView.ScaleType scaleType) {
        switch (scaleType) {
            case FIT_START:
                return Matrix.ScaleToFit.START;
            case FIT_END:
                return Matrix.ScaleToFit.END;
            case FIT_XY:
                return Matrix.ScaleToFit.FILL;
            default:
                return Matrix.ScaleToFit.CENTER;
        }
    }

    /** Keeps the zoomed picture over the view: centred when smaller, no gap at an edge when larger. */
    private void checkAndApply() {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            float dx = 0;
            float dy = 0;
            if (rect.width() <= viewWidth) {
                // Narrower than the view: centre it, e.g. view 200, width 100, left 10 gives dx
                // 40. Wider: close any gap, e.g. left 20 gives dx -20, right 150 gives dx 50.
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            // Posted onto suppMatrix so the next gesture starts from the corrected position.
            suppMatrix.postTranslate(dx, dy);
        }
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        // postConcat applies baseMatrix first, then suppMatrix, so zoom and shift act in view
        // coordinates on the fitted picture.
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }
}
