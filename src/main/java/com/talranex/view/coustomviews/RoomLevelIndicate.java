package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The zoom-level indicator beside the zoom -/+ buttons of the bottom row: a row of marks, the
 * first filled for the current level (no digital zoom applied).
 */
public class RoomLevelIndicate extends View {
    private static final int LEVELS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RoomLevelIndicate(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (LEVELS * 8 * density);
        int height = (int) (20 * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) LEVELS;
        for (int i = 0; i < LEVELS; i++) {
            paint.setColor(i == 0 ? Color.WHITE : Color.GRAY);
            float barHeight = getHeight() * (i + 1) / (float) LEVELS;
            canvas.drawRect(i * step + step / 4, getHeight() - barHeight, (i + 1) * step - step / 4, getHeight(), paint);
        }
    }
}
