/*
 * Stand-in for the Snacky library (not served by any registry): only the members the app calls,
 * written from its callers (DeviceSearchResponder); the message is a material Snackbar on the
 * activity's content, green for success, amber for a warning.
 */
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

public class Snacky {
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Activity activity;
        private CharSequence text;
        private int duration = Snackbar.LENGTH_SHORT;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(int resId) {
            this.text = activity.getText(resId);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Snackbar success() {
            return make(Color.rgb(0x2E, 0x7D, 0x32), Color.WHITE);
        }

        public Snackbar warning() {
            return make(Color.rgb(0xFF, 0xC1, 0x07), Color.BLACK);
        }

        private Snackbar make(int background, int textColor) {
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
            snackbar.getView().setBackgroundColor(background);
            snackbar.setTextColor(textColor);
            return snackbar;
        }
    }
}
