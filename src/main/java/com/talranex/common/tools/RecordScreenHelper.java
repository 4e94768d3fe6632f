/*
 * Drives screen recording and screenshots through Android's MediaProjection consent flow and
 * ScreenRecordService. startRecordScreen and snapshotScreen open the system capture prompt with
 * request codes 1001 and 1000. The resultCode and Intent returned for those requests are what
 * startRecordScreenService and startSnapshotService forward to the service, along with screen
 * size, density, capture type and target file path. Every method dereferences the weakly held
 * activity without a null check, so the helper must only be used while that activity is alive.
 */
package com.talranex.common.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.service.ScreenRecordService;

import java.io.File;
import java.lang.ref.WeakReference;

public class RecordScreenHelper
{


    public static final int REQUEST_MEDIA_PROJECTION = 1;
    public static final int REQUEST_MEDIA_PROJECTION_SNAPSHOT_SCREEN = 1000;
    public static final int REQUEST_MEDIA_PROJECTION_RECORD_SCREEN = 1001;


    /**
     * A weak reference does not keep the activity from being garbage-collected.
     */
    private WeakReference<Activity> mActivity;

    public RecordScreenHelper(Activity activity)
    {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Returns the full path the video goes to, built from the user video directory and a fresh
     * file name, so the caller can refer to the output file.
     */
    public String startRecordScreenService(int resultCode, Intent data)
    {
        String videoName = ETGlobal.newVideoFileName();
        Intent service = new Intent(mActivity.get(), ScreenRecordService.class);
        service.putExtra("resultCode", resultCode);
        service.putExtra("resultData", data);
        service.putExtra("recordType", ScreenRecordService.Companion.getRecordTypeVideo());
        service.putExtra("mScreenWidth", ETGlobal.W);
        service.putExtra("mScreenHeight", ETGlobal.H);
        // Density is truncated to an int, so 2.75 becomes 2.
        service.putExtra("mScreenDensity", (int) ETGlobal.D);

        String saveFilePath = ETGlobal.userVideoPath() + File.separator + videoName;
        service.putExtra("filePath", saveFilePath);

        // Started with startService on every API level, unlike the snapshot path, which switches
        // to a foreground start from API 29.
        mActivity.get().startService(service);

        return saveFilePath;
    }

    /**
     * 开始录屏
     */
    public void startRecordScreen()
    {

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mActivity.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        //启动截屏的intent
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        mActivity.get().startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION_RECORD_SCREEN);

    }


    /**
     * 停止录屏
     */
    public void stopRecordScreen()
    {
        // An explicit intent with no extras is enough to stop the service.
        Intent service = new Intent(mActivity.get(), ScreenRecordService.class);
        mActivity.get().stopService(service);
    }

    /**
     * 截屏
     */
    public void snapshotScreen()
    {

        //正在录屏时直接从录制画面中截取
        if (ScreenRecordService.Companion.captureRecordingFrame())
        {
            return;
        }


        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mActivity.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        //启动截屏的intent
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        mActivity.get().startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION_SNAPSHOT_SCREEN);

    }

    /**
     * 开始截屏
     */
    public void startSnapshotService(int resultCode, Intent data)
    {

        String imageDir = ETGlobal.snapshotImagePath();
        // With no snapshot directory, nothing is started and the consent result is dropped.
        if (imageDir != null)
        {
            String imageName = ETGlobal.newImageFileName() + ".png";
            Intent service = new Intent(mActivity.get(), ScreenRecordService.class);
            service.putExtra("resultCode", resultCode);

            service.putExtra("recordType", ScreenRecordService.Companion.getRecordTypeImage());

            service.putExtra("resultData", data);
            service.putExtra("mScreenWidth", ETGlobal.W);
            service.putExtra("mScreenHeight", ETGlobal.H);
            service.putExtra("mScreenDensity", (int) ETGlobal.D);

            String saveFilePath = imageDir + File.separator + imageName;
            service.putExtra("filePath", saveFilePath);
            // From API 29 the service is started in the foreground, which obliges it to call
            // startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= 29)
            {

                Log.i("PUSH_SCREEN", "start service above Q");
                mActivity.get().startForegroundService(service);
            } else
            {
                Log.i("PUSH_SCREEN", "start service below Q");
                mActivity.get().startService(service);
            }
        }

    }
}
