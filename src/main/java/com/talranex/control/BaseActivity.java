/*
 * Abstract base activity that supplies shared behaviour: HTTP result callbacks through a
 * SyshttpModel handler, a manually driven lifecycle registry, screen push and recording flows
 * driven by media projection consent, runtime permission requests with rationale and settings
 * dialogs, and an accessibility check on resume. Screen pushing works through static state shared
 * by all subclass instances: pushScreen marks a flow as in progress, checkPermission asks for
 * capture consent with request code 1, and onActivityResult calls startPushScreen on approval,
 * which fills and starts the background service intent and sets isPushing. initBackgroundService
 * must run before startPushScreen, since that method writes extras into intent_bgd_service without
 * a null check.
 */
package com.talranex.control;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.RecordScreenHelper;
import com.talranex.model.DomainModel;
import com.talranex.model.SyshttpModel;
import com.talranex.view.dialog.MAlertDialog;
import com.rendaren.ipc.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class BaseActivity extends Activity implements LifecycleOwner {

    static final int REQUEST_IMAGE_CAPTURE = 103;
    /**
     * Request code handed to the app settings page opened by setPermission.
     */
    static final int REQUEST_PERMISSION_SETTING = 1002;

    /**
     * Static and replaced in every onCreate; checkPermission ends the push flow early while it is
     * null.
     */
    public static MediaProjectionManager mMediaProjectionManager;
    /**
     * Capture consent result saved statically when request code 1 is approved, so it outlives the
     * activity that received it.
     */
    public static int mResultCode;
    public static Intent mResultData;
    /**
     * Shared monitor for startPushScreen; being static and final, every instance synchronizes on
     * the same object, so the check of isPushing and the service start run one thread at a time.
     */
    public static final String lock = "";

    protected LifecycleRegistry lifecycleRegistry;
    protected RecordScreenHelper recordScreenHelper;

    /**
     * Points at whichever instance resumed most recently, across all subclasses.
     */
    protected static BaseActivity currentActivity;
    /**
     * isPushing turns true once the service has been started; isHandlingPushScreen is set when
     * pushScreen begins a flow and cleared when that flow ends by start, denial, no projection
     * manager, or an already running push.
     */
    protected static boolean isPushing = false;
    protected static boolean isHandlingPushScreen = false;
    /**
     * True after the user approves capture consent for pushing, false after a denial.
     */
    protected static boolean allowRecordScreen = false;
    protected static boolean isRecordAudio = false;
    /**
     * Built once by initBackgroundService and reused by every activity afterwards.
     */
    protected static Intent intent_bgd_service;

    public SyshttpModel mSyshttpModel;

    /**
     * Fetches the HTTP model and registers a handler under BaseActivity's class name instead of
     * the subclass name; sendCmd sends under that same name. Any exception is printed and
     * swallowed, leaving mSyshttpModel possibly null.
     */
    public void initHttp() {
        try {
            mSyshttpModel = (SyshttpModel) DomainModel
                    .getInstance().getServiceModel(DomainModel.SERVICE_SYS_HTTP);
            // The no-argument Handler binds to the calling thread's Looper, so initHttp must be
            // called on a thread that has one, normally the main thread, where the callbacks then
            // run.
            mSyshttpModel.register(BaseActivity.class.getName(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int what = msg.what;
                    switch (what) {
                        // On success the "url" entry is taken from the message data and passed
                        // along with the whole bundle.
                        case SyshttpModel.MSG_SUCCESS: {
                            Bundle bundle = msg.getData();
                            String url = bundle.getString("url");
                            onSuccess(url, bundle);
                        }
                        break;
                        case SyshttpModel.MSG_FAIL: {
                            onFail();
                        }
                        break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onSuccess(String url, Bundle bundle) {
    }

    public void onFail() {

    }

    @Override
    protected void onResume() {

        super.onResume();
        currentActivity = this;

        // Only in the EDU full build with the auto-shutdown package installed, and only while its
        // accessibility service is not enabled, a dialog appears 300 ms after resume. Because this
        // runs on every resume, the dialog returns until the service is enabled.
        if(ETVersion.isEduFull() && ETTool.isAppInstalled(this, "com.talranex.autoshutdown")) {
            if (!hasServicePermission(this, "com.talranex.autoshutdown.AutoShutdownAccessibilityService")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MAlertDialog.makeText(BaseActivity.this, getString(R.string.miss_permission_for_auto_shutdown), "ok", new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent= new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                        // NEW_TASK lets the settings screen open in its own task.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                    }
                }, 300);
            }
        }
    }

    /**
     * Does nothing but log when isPushing is already true. Otherwise a running service is stopped
     * first, so a fresh start receives the new extras.
     */
    protected void startPushScreen() {
        synchronized (lock) {
            String pushUrl = EDUApi.pushURLString();
            Log.i("PUSH_SCREEN", "push to  " + pushUrl);
            if (!isPushing) {
                if (isWorked(ETVersion.backgroudServiceClassString())) {
                    stopService(intent_bgd_service);
                }
                // Encoder settings are read from ETGlobal at call time, so changes made before the
                // next push take effect then.
                intent_bgd_service.putExtra("SCREENRESOLUTION", 0);
                intent_bgd_service.putExtra("PUBLISHURL", pushUrl);
                intent_bgd_service.putExtra("PUBLISHURL_SUFFIX", EDUApi.pushURLSuffixString());
                intent_bgd_service.putExtra("RECORDER", false);
                intent_bgd_service.putExtra("com.talranex.hardware_encode", ETGlobal.isHWEncode);
                intent_bgd_service.putExtra("com.talranex.bitrate", ETGlobal.bitRate);
                intent_bgd_service.putExtra("com.talranex.gop", ETGlobal.gopInterval);
                intent_bgd_service.putExtra("com.talranex.fps", ETGlobal.fpsRate);
                intent_bgd_service.putExtra("com.talranex.sw_encode_speed", ETGlobal.swEncodeSpeed);
                intent_bgd_service.putExtra("HighScreenRecord", ETGlobal.isHightRecordScreen);
                intent_bgd_service.putExtra("com.talranex.record_audio", isRecordAudio);
                // From Q upward the service is started as a foreground service, which obliges it
                // to call startForeground promptly.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i("PUSH_SCREEN", "start service above Q");
                    startForegroundService(intent_bgd_service);
                } else {
                    Log.i("PUSH_SCREEN", "start service below Q");
                    startService(intent_bgd_service);
                }
                // Once pushing is marked, clearing the handling flag lets pushScreen run again,
                // but its isPushing check then stops at once.
                isPushing = true;
                isHandlingPushScreen = false;
            }
        }
    }

    /**
     * Scans at most 30 running services for an exact class name match. From Android O this API
     * reports only the caller's own services.
     */
    private boolean isWorked(String className) {     //className是判断的服务名
        ActivityManager myManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                .getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString()
                    .equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 21, or with no projection manager, the flow ends by clearing the handling flag.
     * Otherwise the consent screen opens with request code 1, answered in onActivityResult.
     */
    void checkPermission() {
        if (android.os.Build.VERSION.SDK_INT < 21 || mMediaProjectionManager == null) {
            isHandlingPushScreen = false;
            return;
        }
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ETGlobal.initStatusBar(this);

        // This class marks only CREATED, STARTED and DESTROYED; it never marks RESUMED or the stop
        // transition.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        recordScreenHelper = new RecordScreenHelper(this);

        // The theme is applied here, so subclasses must inflate their views after super.onCreate
        // for it to take effect.
        setTheme(ETVersion.getThemeID());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }


    /**
     * Silently does nothing when initHttp failed or was never called.
     */
    public void sendCmd(String paramString, List<NameValuePair> parameters) {
        if (mSyshttpModel != null)
            mSyshttpModel.send(BaseActivity.class.getName(), paramString,
                    parameters);
    }

    public static boolean isTablet(Context context) {

        // Compares the size bits of screenLayout: LARGE (3) and XLARGE (4) count as tablet, NORMAL
        // (2) and SMALL (1) do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public PopupWindow newMediaListPopupWindow(View view) {
        // A 250 by 100 dp focusable popup, converted to pixels for this display.
        PopupWindow popupWindow = new PopupWindow(view, ETTool.dip2px(this, 250), ETTool.dip2px(this, 100), true);
        return popupWindow;
    }

    public abstract void setListener();

    public abstract void init();

    public abstract void findView();

    public void showToast(int resource_id) {
        Toast toast = Toast.makeText(this, resource_id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void initBackgroundService() {
        // Lazily created once; later calls keep the same intent and its extras.
        if (intent_bgd_service == null) {
            intent_bgd_service = ETVersion.backgroudService(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each configuration change flips the requested orientation to its reverse, for example
        // LANDSCAPE to REVERSE_LANDSCAPE and back on the next change; other orientation values are
        // left untouched.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PUSH_SCREEN", "onActivityResult " + requestCode + " " + resultCode);
        // Three flows share this callback: 1000 starts the snapshot service, 1001 starts
        // recording, and 1 is the push consent requested by checkPermission.
        if (requestCode == 1000 ) {
            if (resultCode == Activity.RESULT_OK) {
                startSnapshotService(resultCode, data);
                Log.i("ScreenRecordService", "allow");
            } else {
                Log.i("ScreenRecordService", "deny");
            }

        }  else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // Recording starts 500 ms after consent, then the flag is set and the hook is
                // called.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recordScreenHelper.startRecordScreenService(resultCode, data);
                        isRecordingScreen = true;
                        recordScreenIsStart();
                    }
                }, 500);
            }
        } else if (requestCode == 1) {
            // A denial clears both flags, so a later pushScreen can ask again.
            if (resultCode != Activity.RESULT_OK) {
                Log.e("PUSH_SCREEN", "User cancelled");
                isHandlingPushScreen = false;
                allowRecordScreen = false;
            } else {
                // Consent is recorded before startPushScreen runs, and the result is saved
                // statically afterwards.
                allowRecordScreen = true;
                startPushScreen();
                Log.e("PUSH_SCREEN", "User accept");
                mResultCode = resultCode;
                mResultData = data;
            }
        }
    }

    /**
     * These delegate to the helper created in onCreate, so they must not be called before
     * onCreate.
     */
    protected void startRecordScreen() {
        recordScreenHelper.startRecordScreen();
    }

    protected void stopRecordScreen() {
        recordScreenHelper.stopRecordScreen();
    }

    protected void startSnapshotService(int resultCode, Intent data) {
        recordScreenHelper.startSnapshotService(resultCode, data);
    }

    protected void recordScreenIsStart() {
    }

    /**
     * Per-instance flag, unlike the static push flags shared by every activity.
     */
    protected boolean isRecordingScreen = false;

    /**
     * Runs on the UI thread. Skips when a flow is already in progress or no server IP is set.
     * Otherwise it marks a flow as started and either ends it right away, when pushing is already
     * active or the service is running, or asks for capture consent.
     */
    void pushScreen() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isHandlingPushScreen || MJApi.isEmptyServerIP()) {
                    Log.e("PUSH_SCREEN", "is handling permission ?");
                } else {
                    isHandlingPushScreen = true;
                    boolean isServiceWorking = isWorked(ETVersion.backgroudServiceClassString());
                    Log.e("PUSH_SCREEN", "is pushing " + isPushing + " isServiceWorking " + isServiceWorking);
                    if (isPushing || isWorked(ETVersion.backgroudServiceClassString())) {
                        Log.e("PUSH_SCREEN", "is pushing ?");
                        isHandlingPushScreen = false;
                    } else {
                        Log.e("PUSH_SCREEN", "no permission? going to check");
                        checkPermission();
                    }
                }
            }
        });
    }

    /**
     * Runs an AndPermission request with the rationale dialog below. onGranted runs on success. On
     * denial, the settings dialog appears only when a permission is permanently denied; other
     * denials end silently.
     */
    protected void requestPermission(Action<List<String>> onGranted, String... permissions) {
        AndPermission.with(this)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale())
                .onGranted(onGranted)
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(BaseActivity.this, permissions)) {
                            // 这些权限被用户总是拒绝。
                            showSettingDialog(BaseActivity.this, permissions);
                        }
                    }
                })
                .start();
    }

    protected void showSettingDialog(final Context context, final List<String> permissions) {
        List<String> permissionNames = Permission.transformText(context, permissions);
        // The message is the fixed text followed by the readable permission names, one per line.
        String message = context.getString(R.string.message_permission_always_failed) + TextUtils.join("\n", permissionNames);

        // Not cancelable, so the user must pick a button; "setting" opens the app settings page.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.title_dialog)
                .setMessage(message)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPermission();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    protected void setPermission() {
        AndPermission.with(this)
                .runtime()
                .setting()
                .start(REQUEST_PERMISSION_SETTING);

    }

    /**
     * Shows the readable permission names. OK resumes the pending request through the executor,
     * and Cancel calls executor.cancel.
     */
    protected final class RuntimeRationale implements Rationale<List<String>> {
        @Override
        public void showRationale(final Context context, List<String> permissions, final RequestExecutor executor) {
            List<String> permissionNames = Permission.transformText(context, permissions);
            String message = context.getString(R.string.message_permission_rationale) + TextUtils.join("\n", permissionNames);

            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.title_dialog)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executor.execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executor.cancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * A missing ACCESSIBILITY_ENABLED setting leaves the value 0, which returns false without
     * reading the service list.
     */
    public static boolean hasServicePermission(Context context, String service) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            // The setting is a colon-separated list of flattened component names, split entry by
            // entry below.
            String settingValue = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String componentName = mStringColonSplitter.next();
                    ComponentName cn = ComponentName.unflattenFromString(componentName);
                    // Matches when the entry contains the given string, or when its unflattened
                    // class equals it. For example,
                    // "com.talranex.autoshutdown/.AutoShutdownAccessibilityService" unflattens to
                    // the class com.talranex.autoshutdown.AutoShutdownAccessibilityService, which
                    // equals the name passed from onResume.
                    if (componentName.contains(service) || (cn != null && service.equals(cn.getClassName()))) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

}
