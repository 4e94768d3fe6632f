package com.talranex.common.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;

import java.lang.ref.WeakReference;

/**
 * Progress of a homework upload to the teacher's computer (EDU builds) on the screen that started
 * it: the screen's upload button is off while the upload runs and on again when it ends.
 */
public class UploadTaskHandler extends Handler {
    public static final int UPLOAD_STARTED = 1;
    public static final int UPLOAD_FINISHED = 2;
    public static final int UPLOAD_FAILED = 3;

    public interface UploadTaskHandlerActivity {
        Button getUploadButton();

        boolean shouldPostNotification();
    }

    private final WeakReference<UploadTaskHandlerActivity> activity;

    public UploadTaskHandler(UploadTaskHandlerActivity activity) {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        UploadTaskHandlerActivity target = activity.get();
        if (target != null && target.getUploadButton() != null) {
            target.getUploadButton().setEnabled(msg.what != UPLOAD_STARTED);
        }
    }
}
