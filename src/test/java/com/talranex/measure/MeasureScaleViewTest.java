package com.talranex.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureScaleViewTest {
    private int movedTop = -1, movedLeft = -1;

    @Test
    public void barShowsARoundLengthOfTheSelectedCalibrationAndIsDragged() throws Exception {
        Calibrations.reset(800, 600);
        CalibrationDataList.data();
        // 100 px = 1 mm: a fifth of the screen (160 px) is 1.6 mm, rounded to a 1 mm bar of 100 px
        CalibrationDataList.add(new CalibrationDataList.CalibrationData("ref", "mm", 1f, 100f, false, 2, 800, 600, 0, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        MeasureScaleView bar = new MeasureScaleView(activity);
        bar.setDelegate((top, left) -> {
            movedTop = top;
            movedLeft = left;
        });
        parent.addView(bar);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap picture = bar.toBitmap();
        assertTrue(picture.getWidth() >= 100 && picture.getWidth() < 160);
        assertTrue(Color.alpha(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)) > 0);
        bar.setScale(2f);
        // zoomed twice, 80 px of the picture (0.8 mm) rounds to 1 mm again, now 200 px long
        assertTrue(bar.toBitmap().getWidth() >= 200);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(bar.isMove());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 60, 40, 0));
        assertEquals(30, movedTop);
        assertEquals(50, movedLeft);
        assertTrue(bar.getIsMove() && bar.isMove());
        bar.refreshUI(true);
        assertFalse(bar.isMove());
    }
}
