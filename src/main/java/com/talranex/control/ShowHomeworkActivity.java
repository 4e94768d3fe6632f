package com.talranex.control;

import android.app.Activity;
import android.os.Handler;

import com.talranex.common.tools.UploadTaskHandler;
import com.talranex.common.tools.WifiClientTask;

/**
 * The homework screen of EDU builds (the classroom's assignments). This flavor has no classroom:
 * the screen is empty and an upload to the teacher's computer ends at once as failed.
 */
public class ShowHomeworkActivity extends Activity {
    public static void uploadFile(Activity activity, String path, WifiClientTask.FileNameSuffix suffix, Handler handler) {
        handler.sendEmptyMessage(UploadTaskHandler.UPLOAD_FAILED);
    }
}
