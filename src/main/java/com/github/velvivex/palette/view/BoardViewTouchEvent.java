package com.github.velvivex.palette.view;

import android.view.MotionEvent;

/**
 * Receives every touch on the drawing board, before the board's current tool sees it, so the
 * host screen can pan, zoom or show its magnifier.
 */
public interface BoardViewTouchEvent {
    void touchOnBoardViewEvent(MotionEvent event);
}
