/*
 * Static helpers that build the app's dialogs in code. column turns a Dialog into a titleless
 * white card and returns its LinearLayout. text, buttonRow and button each append a new view to a
 * given LinearLayout and return it, so callers can keep a reference to set texts or listeners
 * later. dp turns the sizes used here into pixels.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The parts the app's small dialogs are built of: a padded column, a message and a button row. */
class DialogViews {
    static int dp(Context context, int dp) {
        // The + 0.5f rounds to the nearest pixel instead of cutting off the fraction. At density
        // 1.33, dp(12) gives 15.96 + 0.5 = 16.46, which becomes 16 rather than 15.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Puts the column into the dialog as its content, on a white card without a title. */
    static LinearLayout column(Dialog dialog) {
        Context context = dialog.getContext();
        // Android requires window features to be requested before content is added, so this must
        // come before setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        column.setPadding(padding, padding, padding, padding);
        column.setMinimumWidth(dp(context, 280));
        column.setBackgroundColor(Color.WHITE);
        dialog.setContentView(column);
        if (dialog.getWindow() != null) {
            // Clearing the window's own background leaves only the white column showing as the
            // card. getWindow can return null, hence the check.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return column;
    }

    static TextView text(LinearLayout column, CharSequence text, int sp) {
        TextView view = new TextView(column.getContext());
        view.setText(text);
        // The one-argument setTextSize takes scaled pixels, so the sizes passed in follow the
        // user's font-size setting.
        view.setTextSize(sp);
        view.setTextColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    static LinearLayout buttonRow(LinearLayout column) {
        LinearLayout row = new LinearLayout(column.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(column.getContext(), 12);
        column.addView(row, params);
        return row;
    }

    static Button button(LinearLayout row, CharSequence text) {
        Button button = new Button(row.getContext());
        button.setText(text);
        // Width 0 with weight 1 gives every button in a row an equal share of its width, however
        // many buttons there are.
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }
}
