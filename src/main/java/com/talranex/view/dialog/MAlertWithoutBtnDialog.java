package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

/** A notice without a button (e.g. "setting the resolution"): it stays until the caller dismisses it. */
public class MAlertWithoutBtnDialog extends Dialog {
    private MAlertWithoutBtnDialog(Context context, int messageId) {
        super(context);
        LinearLayout column = DialogViews.column(this);
        DialogViews.text(column, context.getString(messageId), 16);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static MAlertWithoutBtnDialog makeText(Context context, int messageId) {
        MAlertWithoutBtnDialog dialog = new MAlertWithoutBtnDialog(context, messageId);
        dialog.show();
        return dialog;
    }
}
