/*
 * Passes both window-size queries to ETGlobal, so these callers get the same measurement of the
 * activity's window.
 */
package com.talranex.common.tools;

import android.app.Activity;

import com.talranex.app.ETGlobal;

/** Size of the activity's window in pixels. */
public class ETWindow {
    public static int GetWindowWidth(Activity activity) {
        return ETGlobal.GetWindowWidth(activity);
    }

    public static int GetWindowHeight(Activity activity) {
        return ETGlobal.GetWindowHeight(activity);
    }
}
