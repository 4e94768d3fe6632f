package com.talranex.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.network.wifi.BatteryHelper;

/**
 * The application: keeps the app context, the shared "UCamInfo" preferences and the activity in
 * front, and starts the background parts (camera discovery and its network listener, the battery
 * client).
 */
public class KoPaApplication extends Application {
    private static KoPaApplication sApp;
    public SharedPreferences sharePreference;
    private Activity curActivity;

    public static KoPaApplication getAppContext() {
        return sApp;
    }

    /** Nothing reads a list of the screens; the one in front is kept by the lifecycle callbacks. */
    public static void addActivity(Activity activity) {
    }

    public SharedPreferences getSharePreference() {
        return sharePreference;
    }

    public Activity getCurActivity() {
        return curActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        sharePreference = getSharedPreferences("UCamInfo", MODE_PRIVATE);
        ETGlobal.loadSettings(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                curActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (curActivity == activity) {
                    curActivity = null;
                }
            }
        });
        CameraSearcher.INSTANCE.registerReceiver(this);
        BatteryHelper.init(true);
    }
}
