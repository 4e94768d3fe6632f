/*
 * Builds its view tree on a DialogViews column: a title, an input that starts hidden, a row of two
 * quick-fill buttons, then a cancel / OK row. The caller sets the public oriNumberString and
 * oriDateString; each quick button copies one of them into the input when tapped. config gives
 * cancel and OK their labels and listeners and puts a starting text into the input. getInput reads
 * the input back, trimmed.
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

/**
 * Naming a new photo: a title, an input line (toggleInput) filled with the suggested name, two
 * quick choices that put the photo's number (oriNumberString) or the date name (oriDateString)
 * into the input, and cancel / OK with the caller's listeners (which close the dialog).
 */
public class RenameDialog extends Dialog {
    /**
     * Empty until the caller sets it, so a quick-fill tap before then clears the input.
     */
    public String oriNumberString = "";
    public String oriDateString = "";

    private final TextView title;
    private final EditText input;
    private final Button cancel;
    private final Button ok;

    public RenameDialog(Context context) {
        super(context);
        LinearLayout column = DialogViews.column(this);
        title = DialogViews.text(column, "", 18);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setVisibility(View.GONE);
        column.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout choices = DialogViews.buttonRow(column);
        Button number = DialogViews.button(choices, "123");
        Button date = DialogViews.button(choices, "yyyyMMdd");
        // The field is read when the button is tapped, not when the dialog is built, so a value
        // set after construction still takes effect.
        number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInput(oriNumberString);
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInput(oriDateString);
            }
        });
        LinearLayout row = DialogViews.buttonRow(column);
        // Both buttons start with empty labels and no listeners; config fills them in, so until
        // then a tap does nothing.
        cancel = DialogViews.button(row, "");
        ok = DialogViews.button(row, "");
    }

    private void setInput(String text) {
        input.setText(text);
        // The cursor moves to the end of the filled text, so typing carries on after it. For
        // "IMG_12" the cursor lands at 6.
        input.setSelection(input.getText().length());
    }

    public void toggleInput(boolean show) {
        // Only the input is hidden or shown; the quick-fill row stays visible either way.
        input.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void config(String titleText, String inputText, String cancelText, String okText,
                       View.OnClickListener onCancel, View.OnClickListener onOk) {
        title.setText(titleText);
        setInput(inputText);
        cancel.setText(cancelText);
        ok.setText(okText);
        cancel.setOnClickListener(onCancel);
        ok.setOnClickListener(onOk);
    }

    public String getInput() {
        // Surrounding whitespace is trimmed, so an input of only spaces gives an empty string.
        return input.getText().toString().trim();
    }
}
