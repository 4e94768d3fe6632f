/*
 * Moves a toolbar button's end margin inward so the button clears the screen's end-side cutout and
 * rounded corner. protectEndButton reads the button's margin once. It then builds a single update
 * pass that measures the toolbar on screen and in its window, reads the window insets, and widens
 * the margin as needed, never below the starting value. That pass reruns on every global layout,
 * on attach and on each insets dispatch, and also runs once via post. The button must use
 * RelativeLayout.LayoutParams, because the code casts to them.
 */
package com.talranex.common.tools;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

/**
 * 让 toolbar 中固定 end 边距的按钮避开屏幕 end 侧的挖孔、圆角等不安全区域。
 */
public final class ToolbarSafeArea {

    private ToolbarSafeArea() {
    }

    /**
     * 按需增大按钮的 end 边距，且只会在原始边距的基础上增大。
     * <p>
     * 目标边距取以下各项的最大值：
     * <ul>
     *   <li>距屏幕 end 边缘 24dp 的兜底距离</li>
     *   <li>DisplayCutout 在 end 侧的安全区</li>
     *   <li>Android 12+ 屏幕圆角所需的距离（额外留 4dp）</li>
     *   <li>按钮与挖孔重叠时推出挖孔所需的距离（额外留 4dp）</li>
     * </ul>
     */
    public static void protectEndButton(View toolbar, View button) {
        // Captured once before any adjustment, so every later pass measures against the layout's
        // own margin and not one it set itself.
        final int originalMarginEnd = ((RelativeLayout.LayoutParams) button.getLayoutParams()).getMarginEnd();
        // 避让缓冲：保证按钮不贴边（4dp）
        final int safeGapPx = Math.round(
                toolbar.getResources().getDisplayMetrics().density * 4f);
        // 兜底：按钮距屏幕 end 边缘至少 24dp
        final int cornerFallbackPx = Math.round(
                toolbar.getResources().getDisplayMetrics().density * 24f);
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                // Before the first measure, or while the toolbar is detached, the geometry is
                // meaningless, so the pass waits for a later trigger.
                if (toolbar.getWidth() == 0 || toolbar.getDisplay() == null) {
                    return;
                }
                boolean rtl = toolbar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int[] toolbarOnScreen = new int[2];
                toolbar.getLocationOnScreen(toolbarOnScreen);

                Point screenSize = new Point();
                toolbar.getDisplay().getRealSize(screenSize);

                // Distance from the toolbar's end edge to the physical screen edge; in RTL the end
                // side is the left, so it is the toolbar's left x. Example: a 1080 px screen with
                // the toolbar at x 0 and width 1000 gives 80, so with a 72 px fallback the target
                // is -8 and the original margin wins later.
                int rightGapPx = rtl
                        ? toolbarOnScreen[0]
                        : screenSize.x - toolbarOnScreen[0] - toolbar.getWidth();
                int targetMarginEnd = cornerFallbackPx - rightGapPx;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WindowInsets insets = toolbar.getRootWindowInsets();
                    if (insets != null) {
                        // 1) DisplayCutout 在 end 侧的安全区
                        int safeMarginPx = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                                insets.getDisplayCutout() != null) {
                            // Safe inset on the end side only; it stays zero when there is no
                            // cutout or before API 28.
                            safeMarginPx = rtl
                                    ? insets.getDisplayCutout().getSafeInsetLeft()
                                    : insets.getDisplayCutout().getSafeInsetRight();
                        }

                        // 2) 屏幕圆角：圆心到 rootView end 边缘的距离再加缓冲
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            RoundedCorner rounded = insets.getRoundedCorner(rtl ? RoundedCorner.POSITION_TOP_LEFT : RoundedCorner.POSITION_TOP_RIGHT);
                            if (rounded != null) {
                                int rootViewRightX = toolbar.getRootView().getWidth();
                                // Distance from the corner's centre to the root view's end edge.
                                // Example: root width 1080 and centre x 980 give 100, and adding a
                                // 12 px gap makes 112.
                                int roundedCornerRelativeX = rtl ? rounded.getCenter().x : rootViewRightX - rounded.getCenter().x;
                                safeMarginPx = Math.max(safeMarginPx, roundedCornerRelativeX + safeGapPx);
                            }
                        }

                        // 3) 扣除 toolbar 自身到窗口 end 边缘的距离
                        int[] toolbarInWindow = new int[2];
                        toolbar.getLocationInWindow(toolbarInWindow);
                        // The margin is measured from the toolbar's own end edge, so the gap
                        // between the toolbar and the window edge already covers part of the safe
                        // distance and is subtracted.
                        int edgeGapPx = rtl
                                ? toolbarInWindow[0]
                                : toolbar.getRootView().getWidth() - toolbarInWindow[0] - toolbar.getWidth();
                        targetMarginEnd = Math.max(targetMarginEnd, safeMarginPx - edgeGapPx);

                        // 4) 按钮与挖孔区域重叠时，把按钮推到挖孔之外（窗口坐标）
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                                insets.getDisplayCutout() != null &&
                                button.getWidth() > 0) {
                            // This may already hold a margin set by an earlier pass, which has
                            // shifted the button.
                            int currentMarginEnd =
                                    ((RelativeLayout.LayoutParams) button.getLayoutParams()).getMarginEnd();
                            int[] buttonInWindow = new int[2];
                            button.getLocationInWindow(buttonInWindow);
                            // 按钮在原始边距下的左边缘
                            int originalLeft = buttonInWindow[0]
                                    + (rtl ? -1 : 1) * (currentMarginEnd - originalMarginEnd);
                            // 按钮在目标边距下的左边缘
                            int targetLeft = (rtl ? 1 : -1)
                                    * (Math.max(originalMarginEnd, targetMarginEnd) - originalMarginEnd)
                                    + originalLeft;
                            for (Rect cutout :
                                    insets.getDisplayCutout().getBoundingRects()) {
                                // Both axes are padded by the gap, so a button merely within 4 dp
                                // of a cutout also counts as overlapping.
                                boolean vOverlap = buttonInWindow[1] < cutout.bottom + safeGapPx &&
                                        buttonInWindow[1] + button.getHeight() > cutout.top - safeGapPx;
                                boolean hOverlap = targetLeft < cutout.right + safeGapPx &&
                                        targetLeft + button.getWidth() > cutout.left - safeGapPx;
                                if (vOverlap && hOverlap) {
                                    // In LTR the button must end one gap short of the cutout's
                                    // left edge: originalLeft 950, width 100, cutout left 1000 and
                                    // gap 12 give delta 62. In RTL it must start one gap past the
                                    // cutout's right edge.
                                    int delta;
                                    if (rtl) {
                                        delta = cutout.right + safeGapPx - originalLeft;
                                    } else {
                                        delta = safeGapPx + (button.getWidth() + originalLeft - cutout.left);
                                    }
                                    int candidate = originalMarginEnd + delta;
                                    targetMarginEnd = Math.max(targetMarginEnd, candidate);
                                }
                            }
                        }
                    }
                }

                // 5) 应用到布局，边距未变时不重复 setLayoutParams
                int finalEnd = Math.max(originalMarginEnd, targetMarginEnd);
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) button.getLayoutParams();
                // setLayoutParams requests a new layout, which fires the global layout listener
                // and reruns this pass; skipping equal values lets that second pass end the cycle.
                if (params.getMarginEnd() != finalEnd) {
                    params.setMarginEnd(finalEnd);
                    button.setLayoutParams(params);
                }
            }
        };

        // 布局变化、附着到窗口以及 insets 变化时都重新计算
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                update.run();
            }
        });
        toolbar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    // Asking for insets again on attach makes sure a fresh insets dispatch
                    // follows, and posting defers the pass until after the pending layout.
                    v.requestApplyInsets();
                }
                v.post(update);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Replaces any insets listener already on the toolbar and returns the insets unchanged
            // without running the toolbar's default inset handling. The pass is posted so it runs
            // after this dispatch finishes.
            toolbar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    v.post(update);
                    return insets;
                }
            });
            toolbar.requestApplyInsets();
        }
        // Covers a toolbar that is already attached and laid out, where the attach callback will
        // not fire.
        toolbar.post(update);
    }
}
