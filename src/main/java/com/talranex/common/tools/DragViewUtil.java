package com.talranex.common.tools;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user drag a view (for example a floating panel) inside its parent. While the finger
 * moves the view follows it by translation; on release the translation is cleared and the
 * listener gets the new top-left position in the parent, to be kept in the view's layout params.
 * Touches that its child views handle themselves (buttons) do not drag.
 */
public class DragViewUtil {

    public interface ViewMoveListener {
        /** The drag ended with the view's top-left corner at (x, y) in its parent. */
        void moveDidFinish(int y, int x);

        /** A touch went down on the view itself. */
        void touchOnView();
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void drag(final View view, final ViewMoveListener listener) {
        final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        moved = false;
                        if (listener != null) listener.touchOnView();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                        if (!moved && Math.hypot(dx, dy) < touchSlop) return true;
                        moved = true;
                        v.setTranslationX(clamp(dx, -v.getLeft(), parentWidth(v) - v.getRight()));
                        v.setTranslationY(clamp(dy, -v.getTop(), parentHeight(v) - v.getBottom()));
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (moved) {
                            int x = Math.round(v.getLeft() + v.getTranslationX());
                            int y = Math.round(v.getTop() + v.getTranslationY());
                            v.setTranslationX(0);
                            v.setTranslationY(0);
                            moved = false;
                            if (listener != null) listener.moveDidFinish(y, x);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private static float clamp(float value, float min, float max) {
        return max < min ? min : Math.max(min, Math.min(max, value));
    }

    private static int parentWidth(View v) {
        return v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : v.getRight();
    }

    private static int parentHeight(View v) {
        return v.getParent() instanceof View ? ((View) v.getParent()).getHeight() : v.getBottom();
    }
}
