/*
 * A message above one button on a DialogViews column, with the button text chosen by the caller.
 * The constructor is private, so dialogs come only from makeText, which shows each one before
 * returning it.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** A message with one button; the button closes it and then runs the caller's action, if any. */
public class MAlertDialog extends Dialog {
    /**
     * Null when the three-argument makeText is used; a click then only dismisses the dialog.
     */
    private Runnable onButton;

    private MAlertDialog(Context context, String message, String buttonText, Runnable onButton) {
        super(context);
        this.onButton = onButton;
        LinearLayout column = DialogViews.column(this);
        DialogViews.text(column, message, 16);
        Button button = DialogViews.button(DialogViews.buttonRow(column), buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, then the action runs.
                dismiss();
                if (MAlertDialog.this.onButton != null) {
                    MAlertDialog.this.onButton.run();
                }
            }
        });
    }

    /** Shows the message and returns the shown dialog. */
    public static MAlertDialog makeText(Context context, String message, String buttonText) {
        // Same as the four-argument form with no action.
        return makeText(context, message, buttonText, null);
    }

    public static MAlertDialog makeText(Context context, String message, String buttonText, Runnable onButton) {
        MAlertDialog dialog = new MAlertDialog(context, message, buttonText, onButton);
        dialog.show();
        return dialog;
    }
}
