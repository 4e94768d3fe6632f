package com.talranex.control;

import android.app.Activity;
import android.content.Context;

/**
 * The classroom's chat and question screen of EDU builds (the camera screen's button 27, shown
 * only there). This flavor has no classroom service: opening it does nothing.
 */
public class DefaultMessagesActivity extends Activity {
    public static void open(Context context, boolean isCHIPCCamera) {
    }
}
