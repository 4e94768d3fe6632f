package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress bar from 0 to 100 with its percentage, shown while the app waits (e.g. for the device
 * to get an address). addProgress and setProgress may be called from the main thread only;
 * getmPogress may be read from any thread.
 */
public class ProgressDialog extends Dialog {
    private final ProgressBar bar;
    private final TextView percent;
    private volatile float mPogress = 0;

    public ProgressDialog(Context context) {
        super(context);
        LinearLayout column = DialogViews.column(this);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        percent = DialogViews.text(column, "0%", 14);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public float getmPogress() {
        return mPogress;
    }

    public void addProgress(float add) {
        setProgress(mPogress + add);
    }

    public void setProgress(float progress) {
        mPogress = Math.max(0, Math.min(100, progress));
        bar.setProgress((int) (mPogress * 10));
        percent.setText((int) mPogress + "%");
    }
}
