package com.hezb.hplayer.ui.activity;

import android.app.Activity;

/**
 * Stand-in for the hplayer library's main activity, which no registry serves: the screen-recording
 * notification (ScreenRecordService) opens it. A plain activity.
 */
public class MainActivity extends Activity {
}
