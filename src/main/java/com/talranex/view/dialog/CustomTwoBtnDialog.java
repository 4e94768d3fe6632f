/*
 * A message above a cancel / OK row on a DialogViews column. The constructor is private, so
 * makeText is the only way in: it builds the dialog, shows it and returns it. Either listener may
 * be null, and then its button only closes the dialog.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** A message with OK and cancel: each closes it and then tells its listener, if any. */
public class CustomTwoBtnDialog extends Dialog {
    public interface OnOk {
        void onOk();
    }

    public interface OnCancel {
        void onCancel();
    }

    private CustomTwoBtnDialog(Context context, String message, String okText, String cancelText, final OnOk onOk, final OnCancel onCancel) {
        super(context);
        LinearLayout column = DialogViews.column(this);
        DialogViews.text(column, message, 16);
        LinearLayout row = DialogViews.buttonRow(column);
        // Cancel is added to the row first, so it sits left of OK, and each takes half the row's
        // width.
        Button cancel = DialogViews.button(row, cancelText);
        Button ok = DialogViews.button(row, okText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener could show
                // another dialog in its place.
                dismiss();
                if (onCancel != null) {
                    onCancel.onCancel();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onOk != null) {
                    onOk.onOk();
                }
            }
        });
    }

    public static CustomTwoBtnDialog makeText(Context context, String message, String okText, String cancelText, OnOk onOk, OnCancel onCancel) {
        CustomTwoBtnDialog dialog = new CustomTwoBtnDialog(context, message, okText, cancelText, onOk, onCancel);
        dialog.show();
        return dialog;
    }
}
