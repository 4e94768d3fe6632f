/*
 * Shows a focusable text button that draws a focus frame behind its own background while focused,
 * and reports press and release to a RoomBtnListener. The internal focus handler always stays
 * installed because callers' focus listeners are stored and invoked from it. Every background that
 * is set is remembered, so it can be rebuilt on each focus change.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.rendaren.ipc.R;

public class RoomBtn extends TextView {
    private Drawable originalBackground;
    private Drawable.ConstantState originalBackgroundState;
    private Drawable.ConstantState focusFrameState;
    private View.OnFocusChangeListener externalFocusListener;

    private final View.OnFocusChangeListener internalFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            applyFocusBackground(hasFocus);
            if (externalFocusListener != null) {
                externalFocusListener.onFocusChange(v, hasFocus);
            }
        }
    };

    public RoomBtn(Context context) {
        super(context);
        setFocusable(true);
        // Touch does not give focus, so the frame appears only when focus arrives by key
        // navigation or from code.
        setFocusableInTouchMode(false);
        // super is needed because the overridden setter would only store the listener.
        super.setOnFocusChangeListener(internalFocusChangeListener);
    }

    @Override
    public void setBackground(Drawable background) {
        originalBackground = background;
        // The constant state is kept so each focus change builds a fresh copy instead of reusing a
        // drawable whose state may be shared.
        originalBackgroundState = background != null ? background.getConstantState() : null;
        applyFocusBackground(isFocused());
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        externalFocusListener = listener;
    }

    private void applyFocusBackground(boolean hasFocus) {
        Drawable original = cloneOriginalBackground();
        if (hasFocus) {
            Drawable focusFrame = obtainFocusFrame();
            if (focusFrame != null) {
                if (original != null) {
                    // The frame is the first layer, so it is drawn underneath the original
                    // background.
                    super.setBackground(new LayerDrawable(new Drawable[]{focusFrame, original}));
                } else {
                    super.setBackground(focusFrame);
                }
                return;
            }
        }
        super.setBackground(original);
    }

    private Drawable cloneOriginalBackground() {
        if (originalBackgroundState != null) {
            Drawable clone = originalBackgroundState.newDrawable(getResources());
            return clone != null ? clone.mutate() : null;
        }
        return originalBackground != null ? originalBackground.mutate() : null;
    }

    private Drawable obtainFocusFrame() {
        // The frame drawable is loaded once; later calls only clone its cached constant state.
        if (focusFrameState == null) {
            Drawable original = AppCompatResources.getDrawable(getContext(), R.drawable.room_btn_focus_frame);
            focusFrameState = original != null ? original.getConstantState() : null;
        }
        if (focusFrameState != null) {
            Drawable clone = focusFrameState.newDrawable(getResources());
            return clone != null ? clone.mutate() : null;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Press maps to start and release to stop. ACTION_CANCEL also calls stop, so a gesture
        // taken over by a parent still ends. The event then goes on to TextView so normal click
        // handling continues.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (roomBtnListener != null) {
                roomBtnListener.start();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (roomBtnListener != null) {
                roomBtnListener.stop();
            }
        }
        boolean handled = super.onTouchEvent(event);
        // Down is consumed while a listener is set, so the matching release or cancel is delivered.
        return handled || (event.getAction() == MotionEvent.ACTION_DOWN && roomBtnListener != null);
    }

    private RoomBtnListener roomBtnListener;

    public void setRoomBtnListener(RoomBtnListener roomBtnListener) {
        this.roomBtnListener = roomBtnListener;
    }

    public interface RoomBtnListener {
        void start();
        void stop();
    }
}
