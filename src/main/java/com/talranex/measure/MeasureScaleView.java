package com.talranex.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talranex.app.ETGlobal;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * The scale bar: a bar of a round real length (1, 5 or 10 times a power of ten, CalibrationDataList
 * .round) about a fifth of the screen wide, with its length in the selected calibration's unit
 * above it. It follows the selection (as a CalibrationObserver) and the picture's zoom (setScale);
 * without a selected calibration it is empty. Dragging it moves it: the delegate gets the new top
 * and left margins and places it.
 */
public class MeasureScaleView extends View implements CalibrationDataList.CalibrationObserver {

    public interface MoveListener {
        void didMove(int top, int left);
    }

    private MoveListener delegate;
    private float scale = 1f;
    private boolean isMove = false;
    private String label = "";
    private float barLength = 0;
    private final float padding;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downRawX, downRawY;
    private int downLeft, downTop;

    public MeasureScaleView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        padding = 6 * density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        backgroundPaint.setColor(Color.argb(110, 0, 0, 0));
        CalibrationDataList.observers.add(new WeakReference<>(this));
        refreshUI(false);
    }

    public void setDelegate(MoveListener delegate) {
        this.delegate = delegate;
    }

    /** Zoom of the picture on the screen; the bar grows with it. */
    public void setScale(float scale) {
        this.scale = scale;
        refreshUI(false);
    }

    public boolean getIsMove() {
        return isMove;
    }

    /** Whether the bar was dragged by the user. */
    public boolean isMove() {
        return isMove;
    }

    /**
     * Works out the bar's length and label again from the selected calibration. resetMove forgets
     * a drag, so the screen places the bar at its default place again.
     */
    public void refreshUI(boolean resetMove) {
        refreshUI(resetMove, CalibrationDataList.selected());
    }

    private void refreshUI(boolean resetMove, CalibrationDataList.CalibrationData c) {
        if (resetMove) {
            isMove = false;
        }
        label = "";
        barLength = 0;
        float screenWidth = CalibrationDataList.screenSizeWidth;
        float screenHeight = CalibrationDataList.screenSizeHeight;
        if (c != null && scale > 0 && screenWidth > 0) {
            double length = CalibrationDataList.round(c.getRealLength(screenWidth / 5f / scale));
            float pixels = c.getPixelInScreen((float) length, screenWidth, screenHeight) * scale;
            if (length > 0 && pixels > 0 && !Float.isInfinite(pixels) && !Float.isNaN(pixels)) {
                int decimals = Math.max(0, BigDecimal.valueOf(length).stripTrailingZeros().scale());
                barLength = pixels;
                label = c.getLengthFormattedString((float) length, decimals);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void calibrationDidSelected(CalibrationDataList.CalibrationData data) {
        ETGlobal.runOnMainThreadSure(() -> refreshUI(false, data));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = Math.max(barLength, textPaint.measureText(label)) + 2 * padding;
        float height = textPaint.getTextSize() * 1.3f + linePaint.getStrokeWidth() * 4 + 2 * padding;
        setMeasuredDimension((int) Math.ceil(width), (int) Math.ceil(height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (barLength <= 0) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        canvas.drawRoundRect(new RectF(0, 0, w, h), padding, padding, backgroundPaint);
        canvas.drawText(label, w / 2f, padding + textPaint.getTextSize(), textPaint);
        float y = h - padding - linePaint.getStrokeWidth() * 2;
        float left = (w - barLength) / 2f;
        float right = left + barLength;
        float tick = linePaint.getStrokeWidth() * 2;
        canvas.drawLine(left, y, right, y, linePaint);
        canvas.drawLine(left, y - tick, left, y + tick / 2, linePaint);
        canvas.drawLine(right, y - tick, right, y + tick / 2, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downLeft = getLeft();
                downTop = getTop();
                return true;
            case MotionEvent.ACTION_MOVE:
                int left = downLeft + (int) (event.getRawX() - downRawX);
                int top = downTop + (int) (event.getRawY() - downRawY);
                if (getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) getParent();
                    left = Math.max(0, Math.min(left, parent.getWidth() - getWidth()));
                    top = Math.max(0, Math.min(top, parent.getHeight() - getHeight()));
                }
                isMove = true;
                if (delegate != null) {
                    delegate.didMove(top, left);
                }
                return true;
            default:
                return true;
        }
    }

    /** The bar as a picture, for stamping into snapshots. */
    public Bitmap toBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0 || isLayoutRequested()) {
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            layout(getLeft(), getTop(), getLeft() + getMeasuredWidth(), getTop() + getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
