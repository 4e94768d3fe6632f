/*
 * Temporary stand-in for the first commit's BaseActivity (src/main/java/com/talranex/control/
 * BaseActivity.java), which needs the camera screen's missing classes to compile: only isTablet,
 * which DrawPresenter calls, as that file has it. Delete this file when BaseActivity.java comes
 * into the build (leaves tools/not-in-build.txt).
 */
package com.talranex.control;

import android.content.Context;
import android.content.res.Configuration;

public class BaseActivity {
    public static boolean isTablet(Context context) {

        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
