/*
 * A ProgressBar over a message on a DialogViews column. show(String) sets the message, then shows
 * the dialog.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinning wheel with a message while work runs; cancelable only when built so. */
public class LoadingDialog extends Dialog {
    private final TextView message;

    public LoadingDialog(Context context) {
        // The plain form cannot be cancelled with back and has no cancel listener.
        this(context, false, null);
    }

    public LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        LinearLayout column = DialogViews.column(this);
        column.addView(new ProgressBar(context));
        message = DialogViews.text(column, "", 14);
        // Even a cancelable one is not closed by a touch outside the card.
        setCanceledOnTouchOutside(false);
    }

    public void show(String text) {
        message.setText(text);
        show();
    }
}
