/*
 * Places a ZoomableFrameLayout centered in a 1000x500 parent and checks that moveLeft, moveRight
 * and moveUp change its translation. The steps are expected to be clamped to half the frame's
 * overhang beyond the parent.
 */
package com.talranex.view.coustomviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomableFrameLayoutTest {
    /** Keys pan the video frame only within the part of it that lies beyond the screen. */
    @Test
    public void keysPanOnlyWithinTheZoomedFrame() {
        // A Robolectric activity gives the views a context and a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ZoomableFrameLayout frame = new ZoomableFrameLayout(activity);
        parent.addView(frame, new FrameLayout.LayoutParams(1000, 500, Gravity.CENTER));
        activity.setContentView(parent);
        // Measures and lays out by hand so the frame has its size before any move.
        layout(parent, 1000, 500);

        frame.moveLeft();
        // Unzoomed, the frame fills the parent, so there is no room to pan and the translation
        // stays 0.
        assertEquals(0f, frame.getTranslationX(), 0f);

        // zoomed 1.5x as UcamActivity.zoom() does: 250 px beyond each side, 125 above and below
        frame.setLayoutParams(new FrameLayout.LayoutParams(1500, 750, Gravity.CENTER));
        layout(parent, 1000, 500);
        frame.moveLeft();
        // One step is 150 px; the second would reach 300 but is clamped to (1500 − 1000) / 2 =
        // 250.
        assertEquals(150f, frame.getTranslationX(), 0.01f);
        frame.moveLeft();
        assertEquals(250f, frame.getTranslationX(), 0.01f);
        frame.moveUp();
        frame.moveUp();
        // Two steps up are clamped to (750 − 500) / 2 = 125.
        assertEquals(125f, frame.getTranslationY(), 0.01f);
        frame.moveRight();
        frame.moveRight();
        frame.moveRight();
        frame.moveRight();
        // From 250: 100, −50, −200, then −350 clamped to −250.
        assertEquals(-250f, frame.getTranslationX(), 0.01f);
    }

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
