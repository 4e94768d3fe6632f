/*
 * One shared factory instance builds a new Controller on each getController call, so each caller
 * gets its own board, history and tool.
 */
package com.github.velvivex.palette.factory;

import android.app.Activity;

import com.github.velvivex.palette.controller.Controller;

/** Makes the drawing board's Controller for a screen. */
public class BoardFactory {
    private static final BoardFactory sFactory = new BoardFactory();

    public static BoardFactory getFactory() {
        return sFactory;
    }

    public Controller getController(Activity activity) {
        return new Controller(activity);
    }
}
