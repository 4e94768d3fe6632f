package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the target-tooltip library (1.3.x API), which no registry serves: the members the
 * camera screen calls. A tooltip is a text bubble in a PopupWindow next to its anchor, shown after
 * showDelay, closed by a tap (inside or outside, as the close policy says) or after the policy's
 * duration. Arrow, overlay and style are taken but not drawn.
 */
public class Tooltip {
    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    public static class ClosePolicy {
        boolean inside;
        boolean outside;

        /**
         * The consume flag is ignored in this stub, unlike the library, where it decides whether
         * the closing touch is also consumed.
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            inside = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outside = close;
            return this;
        }
    }

    public static class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = new ClosePolicy();
        long duration;
        long activateDelay;
        long showDelay;
        CharSequence text = "";
        int maxWidth;
        int styleId;
        boolean arrow;
        boolean overlay;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long duration) {
            this.closePolicy = policy;
            this.duration = duration;
            return this;
        }

        /**
         * The delay is stored but never read here, so touches can close the bubble at once,
         * whereas the library ignores closing touches until this delay has passed.
         */
        public Builder activateDelay(long ms) {
            activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int px) {
            maxWidth = px;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public interface TooltipView {
        void show();

        void hide();
    }

    public static TooltipView make(Context context, final Builder builder) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final TextView bubble = new TextView(context);
        bubble.setText(builder.text);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(0xE0303030);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        bubble.setPadding(padding, padding, padding, padding);
        if (builder.maxWidth > 0) {
            bubble.setMaxWidth(builder.maxWidth);
        }
        final PopupWindow popup = new PopupWindow(bubble, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(builder.closePolicy.outside);
        if (builder.closePolicy.inside) {
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
        }
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                popup.dismiss();
            }
        };
        return new TooltipView() {
            @Override
            public void show() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View anchor = builder.anchor;
                        if (anchor == null || anchor.getWindowToken() == null) {
                            return;
                        }
                        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        // LEFT, RIGHT and CENTER are placed above the anchor just like TOP in this
                        // stub, unlike the library, which puts the bubble on the named side.
                        int yOff = builder.gravity == Gravity.BOTTOM ? 0 : -(anchor.getHeight() + bubble.getMeasuredHeight());
                        popup.showAsDropDown(anchor, 0, yOff);
                        if (builder.duration > 0) {
                            handler.postDelayed(hide, builder.duration);
                        }
                    }
                }, builder.showDelay);
            }

            @Override
            public void hide() {
                handler.removeCallbacks(hide);
                popup.dismiss();
            }
        };
    }
}
