package com.talranex.view.coustomviews;

import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.rendaren.ipc.R;

/** Focus handling of the camera screen's buttons for remote-control (D-pad) use. */
public class ETButton {
    /**
     * Makes the button reachable by key navigation (not by touch) and draws the focus frame over it
     * while it has focus.
     */
    public static void setButtonFocusChanged(View button) {
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setForeground(hasFocus ? AppCompatResources.getDrawable(v.getContext(), R.drawable.room_btn_focus_frame) : null);
            }
        });
    }
}
