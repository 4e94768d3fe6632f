/*
 * Stand-in for the material color picker library's dialog (com.pes.materialcolorpicker, not
 * served by Maven Central); only what the app calls. Three sliders (red, green, blue) over a
 * swatch of the colour, and a button that hands the colour to the callback (and closes the dialog
 * when auto close is on).
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker extends Dialog {
    private int red, green, blue;
    private boolean autoClose;
    private ColorPickerCallback callback;
    private View swatch;
    private final SeekBar[] bars = new SeekBar[3];

    public ColorPicker(Activity activity) {
        super(activity);
    }

    public void enableAutoClose() {
        autoClose = true;
    }

    public void setColor(int color) {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        if (bars[0] != null) {
            bars[0].setProgress(red);
            bars[1].setProgress(green);
            bars[2].setProgress(blue);
        }
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }

    private int getColor() {
        return Color.rgb(red, green, blue);
    }

    /**
     * The dialog built here has only red, green and blue sliders, a colour swatch and an OK
     * button, with no hex-code field, unlike the library's dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        swatch = new View(getContext());
        root.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));
        int[] values = {red, green, blue};
        int[] tints = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            final int channel = i;
            SeekBar bar = new SeekBar(getContext());
            bar.setMax(255);
            bar.setProgress(values[i]);
            bar.setBackgroundColor(Color.argb(40, Color.red(tints[i]), Color.green(tints[i]), Color.blue(tints[i])));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (channel == 0) red = progress;
                    else if (channel == 1) green = progress;
                    else blue = progress;
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bars[i] = bar;
            root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (callback != null) {
                callback.onColorChosen(getColor());
            }
            if (autoClose) {
                dismiss();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        swatch.setBackgroundColor(getColor());
        setContentView(root);
    }
}
