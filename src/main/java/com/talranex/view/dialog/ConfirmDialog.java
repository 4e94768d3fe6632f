/*
 * Builds its view tree in code on a DialogViews column: a title, a message, a single-line input
 * that starts hidden, then a cancel / OK row. The constructor wires only cancel. config fills the
 * texts and sets the OK listener, so OK does nothing until config has run. getInput hands back
 * what was typed with the surrounding whitespace trimmed.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendaren.ipc.R;

/**
 * A title, a message, an optional input line (toggleInput) and cancel / OK. Cancel closes it; OK
 * runs the caller's listener, which reads getInput() and closes the dialog itself when done.
 */
public class ConfirmDialog extends Dialog {
    private final TextView title;
    private final TextView message;
    private final EditText input;
    private final Button ok;

    public ConfirmDialog(Context context) {
        super(context);
        LinearLayout column = DialogViews.column(this);
        title = DialogViews.text(column, "", 18);
        message = DialogViews.text(column, "", 14);
        // GONE takes no room, so a plain confirmation has no gap where the input would be until
        // toggleInput(true) shows it.
        input = new EditText(context);
        input.setSingleLine(true);
        input.setVisibility(View.GONE);
        column.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = DialogViews.buttonRow(column);
        Button cancel = DialogViews.button(row, context.getString(R.string.cancel));
        ok = DialogViews.button(row, context.getString(R.string.ok));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void toggleInput(boolean show) {
        input.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void config(String titleText, String messageText, View.OnClickListener onOk) {
        title.setText(titleText);
        message.setText(messageText);
        // Each call replaces the OK listener set by the one before.
        ok.setOnClickListener(onOk);
    }

    public String getInput() {
        // Trimmed, so "  cam 1 " gives "cam 1", and an input of only spaces gives an empty string.
        return input.getText().toString().trim();
    }
}
