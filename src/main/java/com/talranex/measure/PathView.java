package com.talranex.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Shows the picture its provider hands it (provider.bitmap()), fitted into the view.
 */
public class PathView extends View {

    /** Hands out the screen's picture, whole or scaled by r. */
    public interface PathViewBitmapProvider {
        Bitmap bitmap();

        Bitmap bitmap(float r);
    }

    public PathViewBitmapProvider provider;

    public PathView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = provider == null ? null : provider.bitmap();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        float fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, (int) (bitmap.getWidth() * fit), (int) (bitmap.getHeight() * fit)), null);
    }
}
