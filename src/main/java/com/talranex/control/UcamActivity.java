/*
 * UcamActivity runs the camera live-view screen: it builds the layout, starts video (on AO builds,
 * the first time only, after a progress dialog that waits for the device to get an IP address),
 * and auto-hides every menu after a period with no board touches. Board touches restart that
 * countdown and restore menus that were hidden automatically. They then go either to the zoomable
 * surface layout or to the magnifier. drawSnapshot composes the latest rendered frame with the
 * mLayoutMid overlay onto a caller's canvas. The shared handler carries the delayed hide, focus
 * and blink runnables, and mViews maps the *_ID constants to their buttons.
 */
package com.talranex.control;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.daniulive.smartplayer.RGBAExternalRender;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.google.android.material.tabs.TabLayout;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.ModelWorker;
import com.talranex.presenter.DrawPresenter;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListLeft;
import com.talranex.view.adapter.AdapterListRight;
import com.talranex.view.coustomviews.BatteryView;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.RoomLevelIndicate;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.MAlertWithoutBtnDialog;
import com.talranex.view.dialog.ProgressDialog;
import com.rendaren.ipc.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import me.drakeet.support.toast.ToastCompat;
import org.greenrobot.eventbus.EventBus;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import com.talranex.common.tools.ETTool;
import com.talranex.model.Protocol;
import android.graphics.Color;
import android.view.Gravity;
import androidx.lifecycle.Observer;
import com.talranex.common.network.wifi.BatteryHelper;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.tools.ToolbarSafeArea;
import com.talranex.model.HttpProtocol;
import com.talranex.view.dialog.SearchCameraDialog;
import java.util.List;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.ImageView;
import com.talranex.view.coustomviews.ETButton;
import com.talranex.view.coustomviews.RoomBtn;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import com.talranex.common.tools.ETWindow;
import com.talranex.common.tools.Tools;
import com.talranex.model.data.RightDip;
import com.talranex.presenter.UcamHttpPresenter;
import com.yanzhenjie.permission.Action;
import it.sephiroth.android.library.tooltip.Tooltip;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.VoicePlayManager;
import com.talranex.view.dialog.RenameDialog;
import java.util.Arrays;
import com.talranex.model.DomainModel;
import com.talranex.model.SysSetModel;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.app.Service;
import android.os.Vibrator;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * @Description: Ucam界面
 */
public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter> implements View.OnClickListener, ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider, BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {
    public static final int REQUEST_CODE_CHOOSE = 9000;
    public static final int REQUEST_CODE_DEPTH = 9002;
    public static final int TOP_BAR_ID = 233432;

    private static final int REQUEST_VIDEO_CAPTURE = 9001;
    private static final int HIDE_MENU = 11000;
    private static final int SHOW_OR_HIDE_PHOTO_PARAMETER_VIEW = 11;
    static final String INTENT_PARAM_SPEED_RESOLUTION_ID = "speed_resolution_id";
    static final String INTENT_PARAM_QUALITY_RESOLUTION_ID = "quality_resolution_id";
    static final String INTENT_PARAM_ORIGINAL_RESOLUTION_ID = "original_resolution_id";

    final String TAG = "Ucam2Activity";

    MediaPlayer player;
    MAlertDialog confirmDialog;

    /**
     * True while a video recording started from the view keyed 6 is in progress; record() flips it
     * and derives every related button state from it.
     */
    private boolean mRecoState = false; // 录像状态
    /**
     * Checked in failToDecodeMain so the view is zoomed back out before image quality is switched.
     */
    private boolean mIsZoomIn = false;  // 显示屏幕区域发生变化
    /**
     * While true, the first D-pad press only brings the menus back and is consumed.
     */
    /**
     * Set to true only when MyHandler handles message 11000, just after the views are set to GONE.
     */
    private boolean mIsHide = false;    // 界面的布局管理
    /**
     * Time of the last accepted snapshot click, used by onClick to drop repeat clicks within 100
     * ms.
     */
    private long mLastTime = 0;
    /**
     * One-shot flag: when set, the next finished snapshot posts a message with the saved path over
     * EventBus and the flag is cleared.
     */
    /**
     * Raised just before snapshot() runs for the matching event.
     */
    private boolean shouldPostEvent = false; //是否发送事件

    /**
     * Ten seconds in milliseconds; this is separate from hideAllMenusDelay, which drives the
     * automatic full-screen hide.
     */
    public final static long HIDE_MENU_TIMEOUT = 10 * 1000;
    /**
     * Ids of marked views, kept free of duplicates by setMarkVId().
     */
    /**
     * Ids of buttons the configuration marks as gone, collected while addBottomMenu runs. The list
     * is created anew on each call, so a second call drops the earlier ids. One id can appear
     * twice: the right arrow is always listed, and listed again when it has no resource.
     */
    /**
     * Ids listed here are forced to GONE by setViewsState whatever state is requested.
     */
    private ArrayList<Integer> mListMarkVGoneViewsId;
    /**
     * When true, videoDidStart hides the parameter view once video resumes.
     */
    /**
     * When true, locking the camera parameters hides the parameter panel first.
     */
    private boolean mIsPhotoParameterShow = false;

    /**
     * Static, so it is shared by every instance in the process: the vibration for the
     * SHOULD_VIBRATE extra fires on the first updateVideoSize only, not once per activity launch.
     */
    static boolean isVibrate = false;

    /**
     * 120000 ms, two minutes without a board touch before hideAllMenusRunnable hides all menus;
     * used both for the first post in onCreate and for every refresh.
     */
    private int hideAllMenusDelay = 120000;
    /**
     * Set only by hideAllMenusRunnable and cleared by cancelFullScreenIfNeeded, so a touch brings
     * back only menus that the timer hid.
     */
    private boolean isFullScreenAuto = false;

    /**
     * 详细功能栏
     */
    static final int SHOW_SECOND_TOOL_BUTTON_ID = 8;

    public static final float SCALE_CONSTANT = 1.5f;

    /**
     * Size of the video area at normal scale; zoom() scales from these values and restores to
     * them.
     */
    /**
     * On-screen size of the video surface; it stays 0 until updateVideoSize runs, and
     * couldShowZoomBtn treats 0 as "not ready".
     */
    private float mCurInScreenWidth, mCurInScreenHeight;
    /**
     * Current stream size used to rescale received calibrations; while either value is 0 or below,
     * every calibration line is rejected.
     */
    private float mCurStreamWidth, mCurStreamHeight;

    /**
     * The flash runnables read this handler to re-post themselves, so it must be assigned before
     * any of them first runs.
     */
    private Handler mHandler = new Handler();

    /**
     * 增加滚动条
     */
    private ProgressDialog mProgressDialog;

    private RelativeLayout mTopbar;
    private View mBottomBar;
    private TabLayout mTabLayout;
    /**
     * Read without a null check in findView and isHttp, so it has to be set before either runs.
     */
    /**
     * Replaced by applySelectedCamera() when another camera is chosen; init(), addTopMenu() and
     * shouldShowResolutionTabBar() read it.
     */
    /**
     * Read from the intent extra in createPresenter; later branches such as the live-lock check
     * call methods on it, so it must be set before events arrive.
     */
    public CameraType cameraType = CameraType.UNKNOWN;
    /**
     * 小地图
     */
    private MagnifierView magnifierView;

    /**
     * Source of the scale bar bitmap and its on-screen position, which createBitmap copies into
     * saved snapshots.
     */
    private MeasureScaleView scaleView;
    /**
     * When false, setViewsState never changes the scale view's visibility.
     */
    private boolean couldShowScaleView = false;

    /**
     * Created in init() with mSave, so the preferences must be loaded before it; it supplies the
     * surface view and the drawing buttons of the top bar.
     */
    private DrawPresenter mDrawPresenter;
    /**
     * Must be assigned before the save checkbox can be pressed, because its listener writes
     * through it without a null check.
     */
    /**
     * Filled by initSharePreference on first use through getSharePreference; failToDecodeMain
     * writes to it directly.
     */
    private SharedPreferences mSave;
    /**
     * Path handed to ETGlobal.exportSnapshotToAlbum when request 103 returns RESULT_OK.
     */
    private String imagePath;

    /**
     * Reset to false each time applySelectedCamera() applies a camera.
     */
    /**
     * When set on the lab build, opening depth fusion first re-applies the camera chosen in
     * CameraSearcher.
     */
    /**
     * Raised when a camera-selection event finds no selected camera, so the selection can be
     * applied later instead of being lost.
     */
    private boolean isCameraSelectionStale = false;
    TextView fpsTextView;

    private BatteryView mBatteryView;

    /**
     * mBottomMenu is the main visible row of bottom_menu1; mBottomMenu2 is the second row
     * (exposure, night, focus, day), which starts GONE.
     */
    /**
     * Package-private; every focus routine below checks it for null before use and returns or
     * skips when it is absent.
     */
    LinearLayout mBottomMenu, mBottomMenu2;

    /**
     * 节点名字
     */
    private TextView mCameraName;
    /**
     * 节点列表button
     */
    private ImageButton mCameraListButton;
    /**
     * 节点列表
     */
    /**
     * Holds only cameras whose type is CHIPC; addTopMenu() refills it, and its size decides whether
     * the multi-camera button is shown.
     */
    private ArrayList<CameraSearcher.Camera> mCameraList = new ArrayList<>();

    private RelativeLayout mLayoutMid;
    private FrameLayout.LayoutParams mLayoutMidParams;

    /**
     * 左侧布局
     */
    private LinearLayout mLayoutLeft;
    /**
     * Kept so the left panel's width and negative start margin set in init() stay on one params
     * object.
     */
    /**
     * Message 11 resets its start margin to 0 and applies it back to mLayoutLeft.
     */
    private FrameLayout.LayoutParams mLayoutLeftParams;

    /**
     * 左侧listViewId
     */
    static final int AUTO_EXPOSURE_BUTTON_ID = 14;
    static final int PLUS_EXPOSURE_BUTTON_ID = 15;
    static final int MINOR_EXPOSURE_BUTTON_ID = 13;

    static final int PLUS_IRIS_BUTTON_ID = 19;
    static final int MINOR_IRIS_BUTTON_ID = 20;

    //AF/加AF/减AF
    static final int AF_OR_MF_BUTTON_ID = 22;
    static final int PLUS_AF_BUTTON_ID = 21;
    static final int MINOR_AF_BUTTON_ID = 23;

    /**
     * 左侧listViewAdapter
     */
    private AdapterListLeft mAdapterLeft;
    /**
     * 右侧listViewId
     */
    static final int NIGHT_MODE_BUTTON_ID = 16;
    static final int AUTO_MODE_BUTTON_ID = 17;
    static final int DAY_MODE_BUTTON_ID = 18;

    /**
     * 右侧listViewAdapter
     */
    /**
     * Lazily created by refreshVideoResView from ETGlobal.mDips; its isEnable flag is set back to
     * true two seconds after the video starts.
     */
    private AdapterListRight mAdapterRight;

    /**
     * Inflated only when the enhance-image-quality box is shown; otherwise it and the two radio
     * groups and text view below stay null.
     */
    LinearLayout headerView;
    /**
     * Non-null exactly while the slice header is attached to the left list, which is how
     * showSliceMode avoids adding it twice.
     */
    LinearLayout sliceHeaderView;
    RadioGroup sliceModeRadioGroup;
    /**
     * Static, so it outlives this activity instance; in an AO build only the first onCreate in the
     * process goes through showProgress, and later ones call initVideoView directly.
     */
    public static boolean hasShowProgressBar = false;

    /**
     * 参数设置
     */
    private CheckBox mSaveCameraParam;
    private ListView mListViewLeft;
    private ListView mListViewRight;
    /**
     * 摄像头ButtonId
     */
    static final int BACK_BUTTON_ID = 1;
    static final int FLIP_BUTTON_ID = 2;
    static final int MIRROR_BUTTON_ID = 3;
    static final int ROTATE_ANGLE_BUTTON_ID = 4;
    static final int SNAPSHOT_BUTTON_ID = 5;
    static final int RECORD_BUTTON_ID = 6;
    static final int FOLDER_BUTTON_ID = 7;
    static final int PHOTO_PARAMETER_BUTTON_ID = 9;
    static final int RESOLUTION_BUTTON_ID = 10;
    static final int ZOOM_OUT_BUTTON_ID = 11;
    static final int ZOOM_IN_BUTTON_ID = 12;
    public static final int IMAGE_QUALITY_FIRST_BUTTON_ID = 26;
    public static final int TEXT_QUESTION_BUTTON_ID = 27;
    static final int TWO_SCALE_BUTTON_ID = 28;
    static final int ENABLE_SUBSTREAM_BUTTON_ID = 29;
    static final int LIVE_BUTTON_ID = 30;
    static final int DEPTH_FUSHION_BUTTON_ID = 31;

    //拍照
    static final int TAKE_PHONE_PHOTO_ID = 32;
    //拍摄屏幕
    static final int SNAPSHOT_SCREEN_ID = 33;
    //录制屏幕
    static final int RECORD_SCREEN_ID = 34;

    private RelativeLayout mParameterLayout;
    private RelativeLayout mResolutionLayout;

    /**
     * 摄像头按钮员列表
     */
    /**
     * Views keyed by small integers; dispatchKeyEvent reads key 1 as the downward target and key
     * 25 as the view focused after hidden menus are restored.
     */
    /**
     * Views keyed by small integers; setMarkVId() reads their ids, and init() dims the entry at key
     * 6 when recording is not possible.
     */
    /**
     * Button lookup keyed by view id. It is only filled here, so it must be created before
     * addBottomMenu runs, or the first put throws a NullPointerException.
     */
    /**
     * Buttons keyed by integer id; setButtonEnable ignores ids with no entry, while several
     * callbacks index fixed keys (4, 5, 6, 9, 26, 28) directly.
     */
    /**
     * Overlay views keyed by integer id; ids 9, 25 and 28 get special handling in setViewsState,
     * setCameraParamLockingActual and updateVideoSize.
     */
    /**
     * Views keyed by their resource id; lookups such as btn_hands_up and btn_photo_text_question
     * assume those ids were stored, otherwise get returns null.
     */
    /**
     * Views keyed by small integers; this code reads keys 1, 9 and 25 and the button ids given to
     * the flash runnables.
     */
    private HashMap<Integer, View> mViews = new HashMap<>();

    /**
     * drawSnapshot returns early when this is unset or its target has been collected; otherwise it
     * reads the view's layout size and position to place the frame.
     */
    /**
     * initVideoView checks this reference object, not its referent, so after the first call it
     * never builds a new surface view.
     */
    /**
     * Both the reference and its referent are checked before use, because the surface may already
     * have been collected when a background or UI callback runs.
     */
    /**
     * Weakly held, so this field alone does not keep an old surface view alive.
     */
    private WeakReference<SurfaceView> sSurfaceView = null;
    private ZoomableFrameLayout mSurfaceViewLayout;

    /**
     * Supplies the frame bitmap through getScreenShot; touchOnBoardViewEvent turns needScreenShot
     * off while touches go to the zoom layout.
     */
    private RGBAExternalRender rgbaExternalRender = new RGBAExternalRender();

    private PopupWindow popupWindow = null;

    private RadioGroup mMicroscopeTypeRadioGroup;
    private RadioGroup mLightSourceRadioGroup;
    private TextView mLightSourceTextView;
    private CheckBox mEnhanceImageQuality;

    private RoomLevelIndicate mRoomLevelIndicate;
    private AlertDialog mResetDialog;
    private boolean shouldDecodeFail = false;
    /**
     * Turns true once the hidden rapid-tap gesture on the first tab has asked for the full
     * resolution list, so the gesture fires only once.
     */
    private boolean isShowFullResolution = false;
    final int resetId = 100;
    private ImageButton playButton;
    MAlertWithoutBtnDialog resettingResolutionDialog;
    /**
     * Used by the slice-mode switch for its delayed restart, so it must be non-null before a
     * switch is accepted.
     */
    /**
     * Main-thread handler used for delayed work and to bring microscope switch callbacks back to
     * the UI thread.
     */
    Handler handler = new MyHandler(this);

    View up;

    /**
     * 显微镜模式设置对话框
     */
    private MAlertDialog microscopeSwitchDialog;
    private LinearLayout microscopeModeHeader;
    // microscope mode switch
    private Spinner microscopeModeSpinner;
    /**
     * The mode codes last shown in the spinner, compared with the presenter's list to decide
     * whether labels must be rebuilt; the spinner's position minus one indexes this array.
     */
    private int[] microscopeModeValues;
    /**
     * True while a switch is in progress; it keeps the spinner disabled and makes the selection
     * listener ignore new picks.
     */
    /**
     * True only while a microscope switch is in progress; the delayed reconnect runnable and
     * finishMicroscopeSwitch check it, so callbacks that arrive after the switch ends or the
     * activity is destroyed do nothing.
     */
    private boolean microscopeSwitching;
    /**
     * Kept so finishMicroscopeSwitch can cancel the pending timeout once the reconnect reports
     * back.
     */
    private Runnable microscopeTimeout;

    /**
     * Remembers whether the snapshot button held focus when it was disabled, so focus can return
     * to it when it is enabled again.
     */
    private boolean shouldRestoreSnapshotFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ETGlobal.W and ETGlobal.H must be filled here, because updateScreenSize reads them on
        // the next statement.
        ETGlobal.GetWindowWidth(this);
        ETGlobal.GetWindowHeight(this);

        /*init screen width and height for initialize calibration data list*/
        CalibrationDataList.updateScreenSize(ETGlobal.W, ETGlobal.H);

        Log.i("CameraSearcher", "in ucam oncreate");
        EventBus.getDefault().register(this);
        // The content view must be set before findView, setListener and init, which work on views
        // from this layout.
        setContentView(R.layout.activity_ucam);

        findView();
        setListener();
        init();

        // On the first AO-build launch, video starts only once showProgress sees a network
        // address; all other launches start it at once.
        if (ETVersion.isAO() && !hasShowProgressBar) {
            this.showProgress();
            hasShowProgressBar = true;
        } else {
            initVideoView();
        }

        KoPaApplication.addActivity(this);
        Log.i("kopa1101", "in oncreate finish");
        Log.i("DrawView", "density " + this.getResources().getDisplayMetrics().density);
        // Starts the two-minute auto-hide countdown that refreshHideAllMenusRunnable restarts on
        // every board touch.
        handler.postDelayed(hideAllMenusRunnable, hideAllMenusDelay);
        // Initial focus is requested 500 ms later rather than at once, after the rest of onCreate
        // has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestInitialFocus();
            }
        }, 500);
    }

    /**
     * Removing before re-posting keeps a single pending hide, so repeated touches push the
     * deadline back instead of queuing several hides.
     */
    private void refreshHideAllMenusRunnable() {
        handler.removeCallbacks(hideAllMenusRunnable);
        handler.postDelayed(hideAllMenusRunnable, hideAllMenusDelay);
    }

    /**
     * Only acts when menus are hidden and the timer hid them, so a layout the user hid by choice
     * stays hidden on touch.
     */
    private void cancelFullScreenIfNeeded() {
        if (mIsHide && isFullScreenAuto) {
            showAllMenus();
            isFullScreenAuto = false;
        }
    }

    /**
     * Runs on the handler once hideAllMenusDelay passes without a refresh, and marks the hide as
     * automatic so the next touch undoes it.
     */
    private Runnable hideAllMenusRunnable = new Runnable() {
        @Override
        public void run() {
            hideAllMenus();
            isFullScreenAuto = true;
        }
    };

    /**
     * 显示进度条
     */
    private void showProgress() {
        // An empty address means the device has no network yet; then the dialog is shown and a
        // background task waits for one, otherwise video starts immediately.
        String ip = WifiUtils.getIPAddress(true);
        if (TextUtils.isEmpty(ip)) {
            Log.i("Ucam2Activity", "should show progress");
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.show();
            ThreadManager.getIO().execute(addProgressRunnable);
        } else {
            Log.i("Ucam2Activity", "ip is not null" + ip);
            initVideoView();
        }
    }

    /**
     * Background loop that animates mProgressDialog while waiting for a network address, then on
     * the UI thread fills the bar, dismisses it and calls initVideoView. Progress climbs 1 per 200
     * ms tick below 80 and 0.2 per tick after. From 0 that is about 80 ticks (16 s) to reach 80,
     * then about 95 ticks (19 s) to reach 99.
     */
    Runnable addProgressRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isContinued = true;

            // The reads here happen on this worker thread, while addProgress is posted to the UI
            // thread, so a read can come before earlier additions have landed.
            while (mProgressDialog.getmPogress() < 100 && isContinued) {
                float step = 1.0f;
                final float add;
                if (mProgressDialog.getmPogress() < 80) {
                    add = step;
                } else {
                    add = 0.2f;
                }

                // Progress is held at or below 99 here; 100 is set only once an address is found.
                if (mProgressDialog.getmPogress() + add <= 99.0f) {
                    String ip = WifiUtils.getIPAddress(true);
                    if (TextUtils.isEmpty(ip)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.addProgress(add);
                            }
                        });

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException exp) {
                            exp.printStackTrace();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.setProgress(100.0f);
                                mProgressDialog.dismiss();
                                initVideoView();
                            }
                        });
                        isContinued = false;
                    }
                } else {
                    /**
                     * 看看是否获取IP
                     */
                    String ip = WifiUtils.getIPAddress(true);
                    // Once the bar can grow no further, this blocks the worker thread and polls
                    // every 50 ms; it ends only when an address appears.
                    while (TextUtils.isEmpty(ip)) {
                        ip = WifiUtils.getIPAddress(true);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(ip)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.setProgress(100.0f);
                                mProgressDialog.dismiss();
                                initVideoView();
                            }
                        });
                        isContinued = false;
                    }
                }
            }
        }
    };

    // 录屏按钮闪烁
    private Runnable recordScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // Assumes mViews holds a button under RECORD_SCREEN_ID; each run flips its selected
            // state and swaps the themed drawable to match, which makes it blink.
            if (mViews.get(RECORD_SCREEN_ID).isSelected()) {
                mViews.get(RECORD_SCREEN_ID).setSelected(false);
                ((ImageButton) mViews.get(RECORD_SCREEN_ID)).setImageDrawable(ETGlobal.getThemeDrawable(UcamActivity.this, R.attr.depth_fusion_button_record_screen));
            } else {
                mViews.get(RECORD_SCREEN_ID).setSelected(true);
                ((ImageButton) mViews.get(RECORD_SCREEN_ID)).setImageDrawable(ETGlobal.getThemeDrawable(UcamActivity.this, R.attr.depth_fusion_button_record_screen_selected));
            }
            // Reposts itself every 800 ms, so the blinking goes on until its callbacks are removed
            // from handler.
            handler.postDelayed(this, 800);
        }
    };

    @Override
    public void finish() {
        // Screen recording is stopped and the presenter finished before super.finish(), while the
        // activity is still in its normal state.
        if (isRecordingScreen) {
            stopRecordScreen();
        }
        if (mPresenter != null) {
            mPresenter.finish();
        }

        super.finish();

        // The magnifier's drawing is stopped after super.finish(); the null check covers its being
        // unset.
        if (magnifierView != null) {
            magnifierView.stopDraw();
        }
    }

    @Override
    public void drawSnapshot(Canvas canvas, Matrix matrix, float factor) {
        if (sSurfaceView == null || sSurfaceView.get() == null) {
            return;
        }
        // Measures mLayoutMid at exactly its current size so the overlay has fresh measurements
        // before it is drawn into the canvas below.
        mLayoutMid.measure(View.MeasureSpec.makeMeasureSpec(mLayoutMid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mLayoutMid.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = rgbaExternalRender.getScreenShot();
        if (bitmap != null) {
            Log.i("Ucam2Activity", "draw waterm map " + bitmap.getWidth() + " " + bitmap.getHeight());

            //1. 按照view原始尺寸，拉伸bitmap
            int oriW = bitmap.getWidth();
            int oriH = bitmap.getHeight();
            Log.i(TAG, "image ori w:" + oriW + " h:" + oriH);
            int vW = sSurfaceView.get().getLayoutParams().width;
            int vH = sSurfaceView.get().getLayoutParams().height;
            Log.i(TAG, "sSurfaceView w:" + vW + " h:" + vH);
            // These scale the frame to the surface view's assigned size. Example: a 1920x1080
            // frame in a 960x540 view gives 0.5 on each axis; with factor 2 the matrix scale
            // becomes 1.0, so the frame keeps its full resolution on a canvas twice the view size.
            float contractW = (float) vW / (float) oriW;
            float contractH = (float) vH / (float) oriH;

            float ratioScreen = (float) ETGlobal.W / ETGlobal.H;
            float ratioSurface = (float) vW / vH;
            float widthZoom;

            if (ratioSurface > ratioScreen) {
                float scale = ETGlobal.W / (float) vW;
                widthZoom = scale;
            } else {
                float scale = ETGlobal.H / (float) vH;
                widthZoom = scale;
            }

            Log.i(TAG, "scaleWidth w:" + contractW + " h:" + contractH);

            Log.i(TAG, "scaleW:" + widthZoom + " factor:" + factor);
            //2 弄到左上角对其，然后把相应的缩放量和边距加上
            Matrix frameMatrix = new Matrix();

            float marginX = sSurfaceView.get().getX();
            float marginY = sSurfaceView.get().getY();
            Log.i(TAG, "margin x:" + marginX + " y:" + marginY);

            // Scaling comes before translating, so the view offset is multiplied only by factor
            // and not by the contract ratios; this puts the frame where the surface view sits
            // inside mLayoutMid.
            frameMatrix.postScale(contractW * factor, contractH * factor);
            frameMatrix.postTranslate(marginX * factor, marginY * factor);

            canvas.drawBitmap(bitmap, frameMatrix, null);
            // The frame is drawn first with its own matrix; the canvas scale then applies only to
            // the overlay, which is drawn on top at the same factor.
            canvas.scale(factor, factor);
            mLayoutMid.draw(canvas);
        } else {
            Log.i("Ucam2Activity", "draw waterm map IS NULL");
        }
    }

    @Override
    public void touchOnBoardViewEvent(MotionEvent event) {
        // Every board touch restarts the auto-hide countdown and restores menus if the timer had
        // hidden them.
        refreshHideAllMenusRunnable();
        cancelFullScreenIfNeeded();

        // When isDisableCOMMAND() is true, touches go to panning and zooming; otherwise they go to
        // the magnifier.
        if (mDrawPresenter.isDisableCOMMAND()) {
            rgbaExternalRender.needScreenShot = false;
            if (mSurfaceViewLayout != null) {
                // Outside AO builds the touch is forwarded to the zoomable layout; in AO builds
                // touch panning is not used, and a press while zoomed in shows a hint toast
                // instead.
                if (!ETVersion.isAO()) {
                    mSurfaceViewLayout.onTouch(mSurfaceViewLayout, event);
                } else if (mIsZoomIn && event.getAction() == MotionEvent.ACTION_DOWN) {
                    ToastCompat.makeText(this, R.string.str_use_wasd_to_move_photo, Toast.LENGTH_SHORT).show();
                }
            }

            // A press while not zoomed in closes an open photo-parameter panel, hides the soft
            // keyboard and drops focus, so the tap does not stay in an input field.
            if (!mIsZoomIn && event.getAction() == MotionEvent.ACTION_DOWN && mIsPhotoParameterShow) {
                hideParameterView();
                ETGlobal.hideSoftKeyboard(UcamActivity.this);
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
            }
        } else {
            // Raw coordinates and the action code go to the magnifier; nothing happens if it is
            // not set.
            if (magnifierView != null) {
                magnifierView.handle(event.getX(), event.getY(), event.getAction());
            }
        }
    }

    static final int HANDS_UP_BUTTON_ID = 24;
    static final int SHOW_OR_HIDE_BUTTONS_BUTTON_ID = 25;

    /**
     * Each blink runnable is built with this activity, a button-id constant, a view tag id and a
     * normal/selected pair: theme attributes for recording, drawables for the others.
     */
    private RedFlashAttrButtonRunnable recordRunnable = new RedFlashAttrButtonRunnable(this, RECORD_BUTTON_ID, R.id.tag_photo_record, R.attr.bottom_record, R.attr.bottom_record_selected);

    private RedFlashButtonRunnable questionRunnable = new RedFlashButtonRunnable(this, HANDS_UP_BUTTON_ID, R.id.tag_photo_question, R.drawable.ic_hands_up_normal, R.drawable.ic_hands_up_selected);

    private RedFlashButtonRunnable arrowUpRunnable = new RedFlashButtonRunnable(this, SHOW_OR_HIDE_BUTTONS_BUTTON_ID, R.id.tag_arrow_up, R.drawable.icon_arrow_up, R.drawable.icon_arrow_up_selected);

    private BlueFlashButtonRunnable textRunnable = new BlueFlashButtonRunnable(this, TEXT_QUESTION_BUTTON_ID, R.id.tag_photo_text_question, R.drawable.ic_text_question_normal, R.drawable.ic_text_question_selected);

    //点击，双击操作
    private int lastTouchOnResolutionCount = 0;
    /**
     * Time and count of quick successive taps on the first tab, used for that gesture.
     */
    private long lastTouchOnResolutionTime = 0;

    /*
     * Hosts the camera live view with its parameter and resolution side lists, and forwards user
     * actions to the presenter, which does the camera work. Every key press passes through
     * dispatchKeyEvent first. It restores hidden menus on a D-pad press and steers focus between
     * drawing-tool buttons, numeric-id bottom buttons and the back view before handing off to default
     * dispatch. findView must run before the save-checkbox and slice-mode code, because they use the
     * views it looks up, and cameraType must already be set because findView dereferences it.
     * Switching slice mode stops the live stream, locks the parameter controls and restarts playback 8
     * seconds later through handler.
     */
    /*
     * Serves as the view side of UcamContract, and the presenter is reached through mPresenter from
     * the base class; several listener interfaces are declared, but only key, layout and slice-mode
     * handling appear here.
     */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View view = getCurrentFocus();

        Log.i("UcamActivity", "dispatchKeyEvent: " + KeyEvent.keyCodeToString(event.getKeyCode()) +
              ", action: " + event.getAction() +
              ", focused view: " + view);

        if (view != null) {
            Log.i("UcamActivity", "Current focus ID: " + view.getId() +
                  ", next right: " + view.getNextFocusRightId() +
                  ", next left: " + view.getNextFocusLeftId() +
                  ", next up: " + view.getNextFocusUpId() +
                  ", next down: " + view.getNextFocusDownId());
        }

        // Tab is swallowed on both down and up, so it never moves focus and never reaches the
        // default handler.
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && mIsHide) {
            // 当界面处于全屏隐藏模式时，处理DPAD按键事件来恢复显示
            int keyCode = event.getKeyCode();
            // Only D-pad keys wake the hidden layout; any other key falls through to the normal
            // focus logic below.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

                Log.i("UcamActivity", "DPAD pressed while fullscreen hidden - restoring menus");

                // 恢复界面显示
                showAllMenus();

                // 重新设置隐藏计时器
                refreshHideAllMenusRunnable();

                // 设置焦点到箭头按钮
                View firstButton = mViews.get(SHOW_OR_HIDE_BUTTONS_BUTTON_ID);
                if (firstButton != null) {
                    firstButton.requestFocus();
                }

                // 消费这个事件，不继续传递
                return true;
            }
        }
        // Manual focus moves act only on ACTION_DOWN, so the matching key-up events go straight to
        // the default handler.
        if (event.getAction() == KeyEvent.ACTION_DOWN && view != null) {
            // 自定义焦点处理逻辑
            Log.i("UcamActivity", "Manual focus handling check - current focus ID: " + view.getId());

            int currentId = view.getId();

            // 工具按钮的方向键处理
            switch (currentId) {
                case R.id.draw_select:
                case R.id.draw_line:
                case R.id.draw_rect:
                case R.id.draw_oval:
                case R.id.draw_freehand:
                case R.id.draw_protractor:
                case R.id.draw_line_measure:
                case R.id.draw_calibration:
                case R.id.draw_rotate:
                case R.id.draw_round:
                case R.id.draw_round_r:
                case R.id.draw_text_size:
                case R.id.draw_text_color:
                case R.id.draw_text:
                case R.id.draw_photo:
                case R.id.multi_cameras:
                case R.id.draw_eraser:
                case R.id.draw_delete:
                case R.id.draw_arrow:
                    // DOWN from any tool jumps to mViews key 1, but only when that view is visible
                    // and focusable; otherwise the key falls through to the checks below.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // 所有工具按钮的DOWN都去back按钮
                        View backView = mViews.get(BACK_BUTTON_ID);
                        if (backView != null && backView.getVisibility() == View.VISIBLE && backView.isFocusable()) {
                            backView.requestFocus();
                            return true;
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // 所有工具按钮的RIGHT使用焦点链
                        View nextFocus = view.focusSearch(View.FOCUS_RIGHT);
                        if (nextFocus != null) {
                            nextFocus.requestFocus();
                            return true;
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // 所有工具按钮的LEFT使用焦点链
                        View nextFocus = view.focusSearch(View.FOCUS_LEFT);
                        if (nextFocus != null) {
                            nextFocus.requestFocus();
                            return true;
                        }
                    }
                    // Reaching the break means the key was not consumed, so the id-9 and
                    // bottom-button checks still run for this view.
                    break;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && currentId == PHOTO_PARAMETER_BUTTON_ID) {
                // 特殊处理：向下导航到back按钮
                View backView = mViews != null ? mViews.get(BACK_BUTTON_ID) : null;
                // This path also requires the target to be enabled, and it consumes the key only
                // when requestFocus actually succeeds.
                if (backView != null && backView.getVisibility() == View.VISIBLE && backView.isFocusable() && backView.isEnabled()) {
                    boolean focusResult1 = backView.requestFocus();
                    Log.i("UcamActivity", "Manual DOWN navigation to back button: " + focusResult1);
                    if (focusResult1) {
                        return true;
                    }
                }
            }

            // 处理底部菜单按钮的焦点
            boolean isBottomButton = (currentId >= 1 && currentId <= 7) || (currentId >= 11 && currentId <= 18) ||
                                   (currentId >= 19 && currentId <= 23) || (currentId >= 24 && currentId <= 30) ||
                                   currentId == DEPTH_FUSHION_BUTTON_ID || currentId == R.id.back_top;

            if (isBottomButton) {
                // 如果焦点在底部按钮上，处理特殊的焦点逻辑
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    // 从底部按钮向上导航到绘制工具按钮
                    View lastDrawButton = mTopbar.findViewById(R.id.draw_freehand);
                    if (lastDrawButton != null &&
                        lastDrawButton.getVisibility() == View.VISIBLE &&
                        lastDrawButton.isFocusable()) {
                        if (lastDrawButton.requestFocus()) {
                            return true;
                        }
                    }

                    // 如果上面的按钮不可用，尝试 draw_select
                    lastDrawButton = mTopbar.findViewById(R.id.draw_select);
                    if (lastDrawButton != null &&
                        lastDrawButton.getVisibility() == View.VISIBLE &&
                        lastDrawButton.isFocusable()) {
                        if (lastDrawButton.requestFocus()) {
                            return true;
                        }
                    }
                }

                Log.i("UcamActivity", "Focus is on bottom menu button, manual focus handling");

                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // 向右移动焦点
                    Log.i("UcamActivity", "Manual RIGHT navigation");
                    // Uses the explicit right-focus id first; when none is set,
                    // getNextFocusRightId returns View.NO_ID and findViewById yields null, which
                    // triggers the spatial search.
                    View nextFocus = findViewById(view.getNextFocusRightId());

                    // 如果找到的焦点视图不可用，尝试查找下一个可用的焦点视图
                    if (nextFocus == null || !nextFocus.isFocusable() || nextFocus.getVisibility() != View.VISIBLE) {
                        // 尝试搜索最近的可用焦点视图
                        nextFocus = view.focusSearch(View.FOCUS_RIGHT);

                        // 特殊处理：如果在箭头按钮上向右，保持焦点
                        if (currentId == SHOW_OR_HIDE_BUTTONS_BUTTON_ID) {
                            // 如果找不到可用的焦点视图，让焦点保持在当前视图
                            if (nextFocus == null || !nextFocus.isFocusable() || nextFocus.getVisibility() != View.VISIBLE) {
                                Log.i("UcamActivity", "RIGHT on arrow button - keeping focus");
                                view.requestFocus();
                                return true;
                            }
                        }
                    }

                    if (nextFocus != null && nextFocus.isFocusable() &&
                        nextFocus.getVisibility() == View.VISIBLE) {
                        if (nextFocus.requestFocus()) {
                            Log.i("UcamActivity", "Manual focus to next right: " + nextFocus.getId());
                            return true;
                        }
                    }
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // 向左移动焦点
                    Log.i("UcamActivity", "Manual LEFT navigation");
                    View nextFocus = findViewById(view.getNextFocusLeftId());

                    // 如果找到的焦点视图不可用，尝试查找下一个可用的焦点视图
                    if (nextFocus == null || !nextFocus.isFocusable() || nextFocus.getVisibility() != View.VISIBLE) {
                        // 特殊处理：如果在返回按钮上向左，保持焦点
                        if (currentId == BACK_BUTTON_ID) {
                            Log.i("UcamActivity", "LEFT on back button - keeping focus");
                            view.requestFocus();
                            return true;
                        }

                        // 尝试搜索最近的可用焦点视图
                        nextFocus = view.focusSearch(View.FOCUS_LEFT);
                    }

                    if (nextFocus != null && nextFocus.isFocusable() &&
                        nextFocus.getVisibility() == View.VISIBLE) {
                        if (nextFocus.requestFocus()) {
                            Log.i("UcamActivity", "Manual focus to next left: " + nextFocus.getId());
                            return true;
                        }
                    }
                }
            }
        }

        // 如果没有处理，继续默认处理
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            Log.i("UcamActivity", "DPAD key pressed: " + KeyEvent.keyCodeToString(event.getKeyCode()));
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * 初始化 IjkVideoView
     */
    private void initIJKVideoView() {
        // Only asks the presenter for the main stream resolution; the stream setup that follows is
        // left to the presenter.
        mPresenter.getMainStreamResolution();
    }

    /**
     * 重启 IjkVideoView
     */
    private void restartIJKVideoView() {
        // Restarts playback through the presenter by switching the playback URL.
        mPresenter.switchPlaybackUrl();
    }

    /**
     * Forwards the parameter index to the presenter, which applies it to the camera.
     */
    public void setLetfData(int index) {
        Log.i("UI_REFRESH_DEBUG", "UcamActivity.setLetfData() called - index: " + index);
        mPresenter.setCameraParam(index);
    }

    /**
     * Asks the presenter to reset the parameter at this index to its default value.
     */
    public void resetLetfDataToDefault(int index) {
        mPresenter.resetCameraParamToDefault(index);
    }

    /**
     * Each of these setters passes its flag straight to the presenter, and no state is kept in the
     * activity.
     */
    public void setAutoWhiteBalance(boolean isAuto) {
        Log.i("TAG_CHCAMERA", "UcamActivity.setAutoWhiteBalance isAuto=" + isAuto);
        mPresenter.setAutoWhiteBalance(isAuto);
    }

    public void setAutoExposure(boolean isAuto) {
        mPresenter.setAutoExposure(isAuto);
    }

    public void setAntiFog(boolean anti) {
        mPresenter.setAntiFog(anti);
    }

    public void setBlack(boolean black) {
        mPresenter.setBlack(black);
    }

    /**
     * Creates and attaches the surface view at most once, then sets the channel and requests
     * stream setup on every call.
     */
    private void initVideoView() {
        if (null == sSurfaceView) {
            SurfaceView newView = mPresenter.newSurfaceView(this);
            // 防止SurfaceView获取焦点
            newView.setFocusable(false);
            newView.setFocusableInTouchMode(false);
            sSurfaceView = new WeakReference<>(newView);
            mSurfaceViewLayout.addSurfaceView(newView, 0);
        }
        // A static protocol field that is reset to 1 on every call, before the stream is
        // initialised.
        Protocol.channelID = 1;
        initIJKVideoView();
    }

    @Override
    public void findView() {
        mLayoutLeft = (LinearLayout) findViewById(R.id.layout_left);
        mTabLayout = (TabLayout) findViewById(R.id.layout_tab);

        mParameterLayout = (RelativeLayout) mLayoutLeft.findViewById(R.id.layout_left_list);
        mResolutionLayout = (RelativeLayout) mLayoutLeft.findViewById(R.id.layout_right_list);
        mListViewLeft = (ListView) mParameterLayout.findViewById(R.id.list_set);
        mListViewLeft.setDividerHeight(0);
        mSaveCameraParam = (CheckBox) mParameterLayout.findViewById(R.id.save_camera_params_checkbox);
        adjustSaveParameterForNavigationBar();
        // With always-save on, the box is disabled and made invisible through alpha 0, so it still
        // takes up its layout space, unlike GONE.
        if (ETVersion.alwaysSaveParam()) {
            mSaveCameraParam.setEnabled(false);
            mSaveCameraParam.setAlpha(0f);
        }
        // The initial state is set before the listener is attached, so this setChecked call does
        // not run the save or clear logic.
        mSaveCameraParam.setChecked(ETGlobal.mSaveCameraParam);
        mSaveCameraParam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isPressed filter ignores changes made from code, so only a real touch saves
                // or clears parameters.
                if (buttonView.isPressed()) {
                    Log.i("CHCameraParam", "buttonView.isPressed()");

                    ETGlobal.mSaveCameraParam = isChecked;

                    if (isChecked) {
                        // Checking saves the current parameters and unchecking clears the cache;
                        // in both cases the choice is then stored in preferences.
                        mPresenter.saveCurrentParams();
                    } else {
                        mPresenter.clearCache();
                    }

                    mSave.edit().putBoolean("com.talranex.chcamera.params.save.enable.key", isChecked).apply();
                }
            }
        });
        // On AO builds with a visible navigation bar, the reset button's bottom margin is set to
        // 64dp so the bar does not cover it.
        if (ETVersion.isAO() && ETTool.isNavigationBarShow(this)) {
            Button reset = (Button) mParameterLayout.findViewById(R.id.setting_reset);
            ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) reset.getLayoutParams();
            rlp.bottomMargin = ETTool.dip2px(this, 64);
            reset.setLayoutParams(rlp);
        }

        mListViewRight = (ListView) mResolutionLayout.findViewById(R.id.list_dip);
        mEnhanceImageQuality = (CheckBox) mResolutionLayout.findViewById(R.id.enhance_image_quality);
        if (cameraType.getShouldHideEnhanceImageQuality()) {
            mEnhanceImageQuality.setVisibility(View.GONE);
        } else {
            // Inflated with a null parent, so the header's root layout params from XML are not
            // applied.
            headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_right_header, null);
            mListViewRight.addHeaderView(headerView);
            mMicroscopeTypeRadioGroup = (RadioGroup) headerView.findViewById(R.id.microscope_types);
            mLightSourceRadioGroup = (RadioGroup) headerView.findViewById(R.id.light_source);
            mLightSourceTextView = (TextView) headerView.findViewById(R.id.light_source_text);
        }

        mLayoutMid = (RelativeLayout) findViewById(R.id.layout_mid);
    }

    /**
     * Keeps the save checkbox above the navigation or gesture area by growing its bottom margin by
     * however far the parameter panel extends past the usable screen bottom.
     */
    private void adjustSaveParameterForNavigationBar() {
        // getRootWindowInsets needs API 23, so older devices keep the margin from the layout file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Captured once, so each recalculation adds the overlap to the original margin instead of
        // stacking on the previous adjustment.
        final int originBottomMargin = ((ViewGroup.MarginLayoutParams) mSaveCameraParam.getLayoutParams()).bottomMargin;
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = mParameterLayout.getRootWindowInsets();
                // Skips until the panel is attached, has a display and has been laid out; a later
                // layout pass retries.
                if (insets == null || mParameterLayout.getDisplay() == null || mParameterLayout.getHeight() == 0) {
                    return;
                }

                final int bottomInset;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30 the bottom inset combines the navigation bar and system gesture
                    // insets, while API 29 takes the larger of the two older values.
                    Insets imeInsets = insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.systemGestures());
                    bottomInset = imeInsets.bottom;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bottomInset = Math.max(insets.getSystemWindowInsetBottom(),
                            insets.getSystemGestureInsets().bottom);
                } else {
                    bottomInset = insets.getSystemWindowInsetBottom();
                }

                Point size = new Point();
                mParameterLayout.getDisplay().getRealSize(size);
                int[] location = new int[2];
                mParameterLayout.getLocationOnScreen(location);

                // Overlap of the panel's bottom past the screen minus the inset. Example: screen
                // height 2400, inset 48, panel top 400 and height 2100 give 2500 - 2352 = 148, so
                // the margin grows by 148; if the panel fits, the overlap is 0.
                int moveDistance = Math.max(0, location[1] + mParameterLayout.getHeight() - (size.y - bottomInset));
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSaveCameraParam.getLayoutParams();
                int newBottomMargin = originBottomMargin + moveDistance;
                // Layout params are set only on change, because setLayoutParams requests a layout
                // that fires the global layout listener again.
                if (params.bottomMargin != newBottomMargin) {
                    params.bottomMargin = newBottomMargin;
                    mSaveCameraParam.setLayoutParams(params);
                }
            }
        };

        // The listener is never removed, so the update runs after every layout pass of the tree.
        mParameterLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                update.run();
            }
        });

        mParameterLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Posted so the measurement runs after insets are applied and the panel has a
                // position, and the insets are passed on unchanged.
                v.post(update);
                return insets;
            }
        });
        // Forces an initial inset dispatch, so the first adjustment happens without waiting for a
        // system change.
        mParameterLayout.requestApplyInsets();
    }

    @Override
    protected void onPause() {
        // The presenter pauses before the base activity does.
        Log.i("SocketService", "ucam onPause ");
        if (mPresenter != null) {
            mPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    public void onFail() {
        super.onFail();
    }

    @Override
    public void onSuccess(String path, Bundle result) {
        super.onSuccess(path, result);
    }

    /**
     * Operator precedence groups the && first: an UNKNOWN camera defers to the global HTTP flag,
     * while any known type decides by itself.
     */
    private boolean isHttp() {
        return (ETGlobal.isHttp() && cameraType == CameraType.UNKNOWN) ||
                cameraType.isHttpCamera();
    }

    /**
     * Safe to call repeatedly: showing inflates only when no header is attached, and hiding acts
     * only when one is.
     */
    @Override
    public void showSliceMode(boolean isShow) {
        Log.i("showSliceMode", "in showSliceMode");

        if (isShow) {
            if (sliceHeaderView == null) {
                sliceHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_slice_mode, null);
                sliceModeRadioGroup = (RadioGroup) sliceHeaderView.findViewById(R.id.slice_group);

                Drawable drawable = getResources().getDrawable(R.drawable.bf_r);
                // The bounds are left, top, right, bottom, so each icon is 17dp tall (10 to 27)
                // and 55, 37 or 21dp wide, because setCompoundDrawables uses the bounds as given.
                drawable.setBounds(0, ETTool.dip2px(this, 10), ETTool.dip2px(this, 55),ETTool. dip2px(this, 27));
                ((RadioButton)sliceModeRadioGroup.findViewById(R.id.bf_gd)).setCompoundDrawables(null, drawable, null, null);

                drawable = getResources().getDrawable(R.drawable.bf_g);
                drawable.setBounds(0, ETTool.dip2px(this, 10), ETTool.dip2px(this, 37), ETTool.dip2px(this, 27));
                ((RadioButton)sliceModeRadioGroup.findViewById(R.id.bf_gn)).setCompoundDrawables(null, drawable, null, null);

                drawable = getResources().getDrawable(R.drawable.df);
                drawable.setBounds(0, ETTool.dip2px(this, 10), ETTool.dip2px(this, 21), ETTool.dip2px(this, 27));
                ((RadioButton)sliceModeRadioGroup.findViewById(R.id.df)).setCompoundDrawables(null, drawable, null, null);

                sliceModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton button = (RadioButton) group.findViewById(checkedId);
                        // Only a real press of a button triggers a switch, and only when the
                        // presenter accepts the new mode.
                        if (button != null && button.isPressed()) {
                            if (mPresenter.setSliceMode(checkedId)) {
                                mPresenter.stopLive();
                                // Live video is stopped and the parameter controls are locked for
                                // the whole switch, with a blocking notice shown to the user.
                                setCameraParamLockingActual(true, false);

                                MAlertDialog alertDialog = MAlertDialog.makeText(
                                        UcamActivity.this,
                                        getString(R.string.str_mode_switching),
                                        "ok");

                                // After 8000 ms the notice is dismissed if still shown, playback
                                // is restarted, the parameters are reloaded, the controls are
                                // unlocked and the camera search is refreshed, in that order.
                                handler.postDelayed(new Runnable(){
                                    public void run() {
                                        if (alertDialog != null && alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }
                                        mPresenter.switchPlaybackUrl();
                                        mPresenter.getCameraParams(true);
                                        setCameraParamLockingActual(false, false);
                                        CameraSearcher.INSTANCE.refresh();
                                    }
                                }, 8000);
                            }
                        }
                    }
                });

                // Added as a header, so it scrolls with the parameter list instead of sitting
                // above it.
                mListViewLeft.addHeaderView(sliceHeaderView);
            }
        } else {
            if (sliceHeaderView != null) {
                mListViewLeft.removeHeaderView(sliceHeaderView);
                // Cleared so the next show inflates and wires a fresh header.
                sliceHeaderView = null;
                Log.i("showSliceMode", "should hide");
            }
        }
    }

    /*
     * Builds and runs the live camera screen. init() puts a zoomable surface holder into the ucam
     * container and pushes the left panel off screen. It then stacks the drawing top bar, bottom menu,
     * calibration view, scale bar, frame-rate label and optional magnifier onto the middle layer. User
     * actions on the tabs, radio groups and image-quality checkbox go to mPresenter, and the presenter
     * answers through the UcamContract.View methods here. A camera picked from the CameraSearcher list
     * goes through a dialog into applySelectedCamera, which reconnects only when the camera type or IP
     * changed. init() reads mLayoutLeft, mLayoutMid, mTabLayout, mResolutionLayout,
     * mEnhanceImageQuality and cameraType without assigning them, so they must already be set when it
     * runs.
     */

  @Override
  public void init() {
    // The preferences are loaded before DrawPresenter is built, because its constructor takes
    // mSave.
    setBroadcastReceiver();

    initSharePreference();
    mSurfaceViewLayout = new ZoomableFrameLayout(UcamActivity.this);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.gravity = Gravity.CENTER;
    FrameLayout frameLayout = findViewById(R.id.ucam_container);
    // Inserted at index 0, so the camera surface sits behind every other child of the container,
    // including the magnifier added later.
    frameLayout.addView(mSurfaceViewLayout, 0, layoutParams);
    mLayoutLeftParams = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
    // The panel is leftWidth() wide, and a start margin of minus that width puts it just past the
    // left edge, fully hidden.
    mLayoutLeftParams.width = leftWidth();
    mLayoutLeftParams.height = ETGlobal.H;
    mLayoutLeftParams.setMarginStart(-leftWidth());
    mLayoutLeft.setLayoutParams(mLayoutLeftParams);

    mLayoutMidParams = (FrameLayout.LayoutParams) mLayoutMid.getLayoutParams();
    mLayoutMidParams.width = ETGlobal.W;
    mLayoutMidParams.height = ETGlobal.H;
    mLayoutMidParams.leftMargin = 0;
    mLayoutMidParams.rightMargin = 0;
    mLayoutMid.setPadding(0, 0, 0, 0);
    mLayoutMid.setLayoutParams(mLayoutMidParams);

    scaleView = new MeasureScaleView(this);
    scaleView.setDelegate(this);
    scaleView.setVisibility(View.GONE);
    mDrawPresenter = new DrawPresenter(this, this, mSave);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mSurfaceViewLayout.addSurfaceView(mDrawPresenter.getView());
    addTopMenu();
    addBottomMenu();
    mDrawPresenter.addCalibrationView(mLayoutMid);
    setViewsState(0);

    RelativeLayout.LayoutParams scaleViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    scaleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    scaleViewLayoutParams.rightMargin = 5;
    // The scale bar goes to the bottom right in builds that align buttons left, otherwise just
    // under the top bar on the right.
    if (ETVersion.alignLeftButtons()) {
      scaleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      scaleViewLayoutParams.bottomMargin = 50;
    } else {
      // 233432 is the id given to the top bar in addTopMenu()
      scaleViewLayoutParams.addRule(RelativeLayout.BELOW, TOP_BAR_ID);
      scaleViewLayoutParams.topMargin = 5;
    }
    mLayoutMid.addView(scaleView, scaleViewLayoutParams);

    fpsTextView = new TextView(this);
    fpsTextView.setTextColor(Color.YELLOW);
    fpsTextView.setTextSize(20f);
    RelativeLayout.LayoutParams fpsViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    fpsViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    fpsViewLayoutParams.rightMargin = 5;
    fpsViewLayoutParams.addRule(RelativeLayout.BELOW, TOP_BAR_ID);
    // The frame-rate label also hangs below the top bar, 70 px down, so it clears the scale bar
    // placed 5 px below it.
    fpsViewLayoutParams.topMargin = 70;
    mLayoutMid.addView(fpsTextView, fpsViewLayoutParams);

    // The magnifier covers the whole container and pulls its image from this activity through the
    // provider field.
    if (ETGlobal.sShowMagnifierView) {
      magnifierView = new MagnifierView(this);
      magnifierView.provider = this;
      RelativeLayout.LayoutParams magnifierParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      FrameLayout mFrameContainer = findViewById(R.id.ucam_container);
      mFrameContainer.addView(magnifierView, magnifierParams);
    }
    // The question animation starts at once if a chat message, question or raised hand is already
    // pending when the screen opens.
    if (EDUChatAPI.getInstance().getHasNewMessage() || MainMenu.mIsQuestion || MainMenu.mIsHandsUp) {
      startTextQuestionAnimation();
    }

      if (cameraType.getShouldShowImageProportion() && ETVersion.isLab()) {
          mTabLayout.getTabAt(0).setText(R.string.str_live_radio);
      }
      // Every tap on the first tab's view runs this, so repeated taps on an already selected tab
      // are still counted.
      mTabLayout.getTabAt(0).view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
             Log.i("TAG_2000W","tab.getPosition() == 0");
              if (cameraType.isIndividualCHIPCCamera()) {
                  Log.i("TAG_2000W","CAMERA_TYPE_IPC_1200W");
                  // Taps less than 200 ms apart raise the count, and a longer gap resets it to 0.
                  // Since lastTouchOnResolutionTime starts at 0, the first tap always resets. Tap
                  // 1 sets 0, taps 2 to 7 raise it to 6, and 6 > 5 opens the full list, so seven
                  // quick taps are needed.
                  if (System.currentTimeMillis() - lastTouchOnResolutionTime < 200) {
                    Log.i("TAG_2000W","System.currentTimeMillis() - lastTouchOnResolutionTime < 200");
                    lastTouchOnResolutionCount++;
                    if (lastTouchOnResolutionCount > 5 && !isShowFullResolution) {
                      Log.i("TAG_2000W","lastTouchOnResolutionCount > 5 "+lastTouchOnResolutionCount);
                        showFullResolutionList();
                    }else{
                      Log.i("TAG_2000W","lastTouchOnResolutionCount < 5 "+lastTouchOnResolutionCount);
                    }
                } else {
                    Log.i("TAG_2000W","System.currentTimeMillis() - lastTouchOnResolutionTime > 200");
                    lastTouchOnResolutionCount = 0;
                }
                lastTouchOnResolutionTime = System.currentTimeMillis();
              }else{
                Log.i("TAG_2000W","not CAMERA_TYPE_IPC_1200W");
              }
          }
      });

      mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
              // The resolution controls belong to the first tab only; any other tab hides them.
              if (tab.getPosition() == 0) {
                  mResolutionLayout.setVisibility(View.VISIBLE);
              } else {
                  mResolutionLayout.setVisibility(View.GONE);
              }

          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {
          }

          @Override
          public void onTabReselected(TabLayout.Tab tab) {
          }
      });

      // Starts on the second tab, which hides the resolution layout through the listener above.
      // getTabAt(1) is null with fewer than two tabs, and that exception is swallowed.
      try {
          mTabLayout.getTabAt(1).select();
      } catch (Exception ignored) {
      }
      // Without the resolution bar the tabs and resolution layout are hidden, and the view at key
      // 6 is dimmed to half opacity when recording is not possible.
      if (!shouldShowResolutionTabBar()) {
          if (!mPresenter.canRecord()) {
              mViews.get(RECORD_BUTTON_ID).setAlpha(0.5f);
          }
          mTabLayout.setVisibility(View.GONE);
          mResolutionLayout.setVisibility(View.GONE);
       }
      mEnhanceImageQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Only a press by the user reaches the presenter, so setEnhanceImageQuality()
              // checking the box from code does not send the value back.
              if (buttonView.isPressed()) {
                  mPresenter.setEnhanceImageQuality(isChecked);
              }
          }
      });
  }

  private boolean shouldShowResolutionTabBar() {
    // True only in lab builds, and then when the link is HTTP or the camera type asks for a
    // resolution choice.
    return (isHttp() || cameraType.getShouldShowResolution()) && ETVersion.isLab();
  }

  private void showFullResolutionList() {
    isShowFullResolution = true;
    // The count is cleared so further quick taps start again from zero; isShowFullResolution
    // already blocks a second trigger.
    lastTouchOnResolutionCount = 0;
    mPresenter.refreshResolutionList();
    // The presenter refreshes the resolution list first, then the adapter redraws the right-hand
    // list from it.
    mAdapterRight.notifyDataSetChanged();
  }

    @Override
    public void hideMicrotypeAndImageQuality(){
      try {
          mEnhanceImageQuality.setVisibility(View.GONE);
          headerView.setVisibility(View.GONE);
          // The header is hidden and also removed from the list; any exception, for example from
          // the list calls, is printed and ignored.
          mListViewRight.removeHeaderView(headerView);
      } catch (Exception e) {
          e.printStackTrace();
      }
    }

  @Override
  public void refreshScaleView() {
    // The work is posted to the UI thread, so the presenter can call this from any thread. With
    // the global scale-bar flag off nothing changes.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!ETGlobal.showScaleBar) return;
        couldShowScaleView = true;
        scaleView.setVisibility(View.VISIBLE);
        scaleView.refreshUI(false);
      }
    });
  }

  protected int leftWidth() {
    // Takes the smaller of 300 dp and W/2.5, then at least 230 dp. For example, at density 2 with
    // W = 1080: min(600, 432) = 432, then max(432, 460) = 460 px.
    int w = Math.min((int) (300 * getResources().getDisplayMetrics().density), (int) (ETGlobal.W / 2.5));
    int minWidth = (int) (230 * getResources().getDisplayMetrics().density);
    return Math.max(w, minWidth);
  }

  private void initSharePreference() {
    // Mode 0 is the private mode, so only this app reads the UCamInfo file.
    mSave = getSharedPreferences("UCamInfo", 0);
  }

    @Override
    public void setLightSource(int microscopeType) {
        // The argument is used directly as the id of the radio button to check in the light-source
        // group.
        mLightSourceRadioGroup.check(microscopeType);
    }

    @Override
    public void setMicroscopeType(int microscopeType) {
       Log.i("Ucam2Activity","setMicroscopeType "+microscopeType);
        // Values 0, 1 and 2 map to industrial, biological and metallographic. Only biological
        // shows the light-source controls, and any other value leaves both groups as they were.
        switch (microscopeType) {
            case 0:
                mMicroscopeTypeRadioGroup.check(R.id.microscope_types_industrial);
                showLightSource(false);
                break;
            case 1:
                mMicroscopeTypeRadioGroup.check(R.id.microscope_types_biological);
                showLightSource(true);
                break;
            case 2:
                mMicroscopeTypeRadioGroup.check(R.id.microscope_types_metallographic);
                showLightSource(false);
                break;
        }
        // The group is checked before these listeners are attached, so on the first call that
        // initial choice is not sent back to the presenter.
        mMicroscopeTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both groups are disabled at once and re-enabled 2 s later by the delayed task
                // below, which keeps the user from switching again during that window.
                setRadioGroup(mMicroscopeTypeRadioGroup, false);
                setRadioGroup(mLightSourceRadioGroup, false);
                RadioButton button = mMicroscopeTypeRadioGroup.findViewById(checkedId);
                if (!button.isChecked()) {
                    return;
                }
                switch (checkedId) {
                    case R.id.microscope_types_industrial:
                        mPresenter.setMicroscopeType(0);
                        showLightSource(false);
                        break;
                    case R.id.microscope_types_biological:
                        mPresenter.setMicroscopeType(1);
                        showLightSource(true);
                        // Choosing biological also selects light source 1. The light listener
                        // ignores that check because the button is not pressed.
                        mLightSourceRadioGroup.check(R.id.light_source_1);
                        break;
                    case R.id.microscope_types_metallographic:
                        mPresenter.setMicroscopeType(2);
                        showLightSource(false);
                        break;
                }
                mMicroscopeTypeRadioGroup.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRadioGroup(mMicroscopeTypeRadioGroup, true);
                        setRadioGroup(mLightSourceRadioGroup, true);
                    }
                }, 2000);
            }
        });
        mLightSourceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = mLightSourceRadioGroup.findViewById(checkedId);
                if (!button.isChecked()) {
                    return;
                }
                // Only a check caused by a user press calls the presenter; checks made from code
                // stay local.
                if (button.isPressed()) {
                    switch (checkedId) {
                        case R.id.light_source_1:
                            mPresenter.setLightSource1();
                            break;
                        case R.id.light_source_2:
                            mPresenter.setLightSource2();
                            break;
                    }
                }
            }
        });
    }

    private void setRadioGroup(RadioGroup radioGroup, boolean enabled) {
        radioGroup.setEnabled(enabled);
        // Every child is cast to RadioButton, so both groups must hold only radio buttons.
        for (int index = 0; index < radioGroup.getChildCount(); index++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index);
            radioButton.setEnabled(enabled);
        }
    }

  @Override
  public void showEnhanceImageQuality(boolean show) {
    mEnhanceImageQuality.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setEnhanceImageQuality(boolean enhanceImageQuality) {
    mEnhanceImageQuality.setChecked(enhanceImageQuality);
  }

  private void showLightSource(boolean show) {
      Log.i("Ucam2Activity","showLightSource "+show);
      int visibility = show ? View.VISIBLE : View.GONE;
    mLightSourceTextView.setVisibility(visibility);
    mLightSourceRadioGroup.setVisibility(visibility);
  }

  // Adds or removes the id of the view at the given key in the list of marked views
  public void setMarkVId(boolean mark, int base) {
    // Keys missing from mViews make the lookup null, so callers must pass a key that is present.
    if (mark) {
      if (!mListMarkVGoneViewsId.contains(mViews.get(base).getId())) {
        mListMarkVGoneViewsId.add(mViews.get(base).getId());
      }
    } else {
      if (mListMarkVGoneViewsId.contains(mViews.get(base).getId())) {
        // Integer.valueOf makes remove() delete by value; a plain int would be taken as a list
        // index.
        mListMarkVGoneViewsId.remove(Integer.valueOf(mViews.get(base).getId()));
      }
    }
  }

  public void addTopMenu() {
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    mTopbar = (RelativeLayout) layoutInflater.inflate(R.layout.drawing_buttons, null);
    // The id must be set here, before init() adds the scale and frame-rate views whose BELOW rules
    // point at it.
    mTopbar.setId(TOP_BAR_ID);

    if (ETVersion.showBackButtonInTopLeft()) {
      ImageButton btn = mTopbar.findViewById(R.id.back_top);
      btn.setVisibility(View.VISIBLE);
      // Tag 1 lets this activity's onClick tell the back button apart.
      btn.setTag(BACK_BUTTON_ID);
      btn.setOnClickListener(this);
    }

    View contentView = DrawPresenter.Companion.contentView(this);
    if (!ETVersion.showInsertBitmap())
      contentView.findViewById(R.id.draw_photo).setVisibility(View.GONE);

    RelativeLayout.LayoutParams layoutParams;
    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = 3;
    if (isTablet(this)) {
      layoutParams.setMarginEnd(10);
      layoutParams.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
      // In both branches the drawing tools sit between the calibration button and either the
      // camera name (EDU) or the multi-camera button.
      layoutParams.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
    } else {
      layoutParams.setMarginEnd(10);

      layoutParams.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
      layoutParams.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
    }
    mTopbar.addView(contentView, layoutParams);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    mDrawPresenter.initDrawButtons(mTopbar);
    mBatteryView = mTopbar.findViewById(com.hezb.hplayer.R.id.battery_view);
    // The battery view stays hidden unless the battery helper already has a reading.
    if (BatteryHelper.isReady()) {
      mBatteryView.setVisibility(View.VISIBLE);
      mBatteryView.setBattery(BatteryHelper.getBattery());
      mBatteryView.showCharging(BatteryHelper.isCharging());
    }

    mCameraName = mTopbar.findViewById(R.id.draw_camera_name);

    if (ETVersion.isEDU()) {
      mCameraName.setText(EDUApi.getCameraName());
      updaateCameraNameText();
    } else if (((CameraSearcher.INSTANCE).getSelectedCamera() != null && CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().isCHIPCCamera() || cameraType.isCHIPCCamera()) && ETVersion.isLab()) {
      mCameraListButton = mTopbar.findViewById(R.id.multi_cameras);
      List<String> mCameraListName = new ArrayList<>();
      if (CameraSearcher.INSTANCE.getCameraListLiveData().getValue() != null) {
        mCameraList.clear();
        // Only CHIPC cameras go into mCameraList, but every camera name goes into the logged name
        // list.
        for (CameraSearcher.Camera camera : CameraSearcher.INSTANCE.getCameraListLiveData().getValue()) {
          if (camera.getCameraType().isCHIPCCamera()) {
            mCameraList.add(camera);
          }
          mCameraListName.add(camera.getCameraName());
        }
      }
      Log.i("TAG_DUAL_CAMERA", "mCameraListName:" + mCameraListName.toString());
      // With zero or one CHIPC camera there is nothing to switch to, so the button is hidden.
      if (mCameraList.size() <= 1)   {
        mCameraListButton.setVisibility(View.GONE);
      }else {
        mCameraListButton.setVisibility(View.VISIBLE);
      }
      mDrawPresenter.setDrawButtonSize(mCameraListButton);
      mCameraListButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showCameraSelect();
        }
      });
    }

    mLayoutMid.addView(mTopbar, params);
    // Added to the middle layer before the calibration button is protected, so the helper sees the
    // bar in place.
    ToolbarSafeArea.protectEndButton(mTopbar, mTopbar.findViewById(R.id.draw_calibration));
    if (ETVersion.isLab()) {
      // The observer follows the activity's lifecycle and only shows the button, never hides it.
      // It counts all cameras, not just CHIPC ones, and does nothing when the button was never
      // looked up above.
      CameraSearcher.INSTANCE.getCameraListLiveData().observe(this, new Observer<ArrayList<CameraSearcher.Camera>>() {
        @Override
        public void onChanged(ArrayList<CameraSearcher.Camera> cameras) {
          if (mCameraListButton != null && mCameraListButton.getVisibility() == View.GONE && cameras.size() > 1) {
            mCameraListButton.setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  private void updaateCameraNameText() {
    // Tablets get 25-size text; other screens have their top margin cleared instead.
    if (isTablet(this)) {
      ViewGroup.LayoutParams layoutParams = mCameraName.getLayoutParams();
      mCameraName.setTextSize(25);
      mCameraName.setLayoutParams(layoutParams);
    } else {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mCameraName.getLayoutParams();
      layoutParams.topMargin = 0;
      mCameraName.setLayoutParams(layoutParams);
    }
  }

  private void showCameraSelect() {
    String camera_name;
    // The dialog starts from the selected camera's name, or else from whatever the name label
    // shows now.
    if ((CameraSearcher.INSTANCE).getSelectedCamera() != null)
      camera_name = (CameraSearcher.INSTANCE).getSelectedCamera().getCameraName();
    else camera_name = mCameraName.getText().toString();
    SearchCameraDialog.Companion.makeText(this, camera_name, CameraSearcher.INSTANCE.getCameraListLiveData().getValue(), new SearchCameraDialog.OnOk() {
      @Override
      public void onOk(CameraSearcher.Camera camera) {
        // A null choice is dropped; otherwise the singleton is updated before the screen applies
        // the camera.
        if(camera==null)return;
        CameraSearcher.INSTANCE.setSelectedCamera(camera);
        applySelectedCamera(camera);
      }
    });
  }

  private void applySelectedCamera(CameraSearcher.Camera camera) {
    // Nothing happens without a camera or before the presenter exists.
    if (camera == null || mPresenter == null) return;

    CameraType selectedCameraType = camera.getCameraType();
    String selectedCameraIP = camera.getCameraIP();
    // Types are compared by reference and IPs with TextUtils.equals, which accepts nulls. Picking
    // the same camera again gives false, so no reconnect happens.
    boolean shouldReconnect = cameraType != selectedCameraType
        || !TextUtils.equals(mPresenter.getCameraIP(), selectedCameraIP);
    isCameraSelectionStale = false;
    // Only non-HTTP types clear the global HTTP flag; an HTTP type leaves it as it was.
    if (!selectedCameraType.isHttpCamera()) ETGlobal.setIsHttp(false);
    cameraType = selectedCameraType;

    if (shouldReconnect) {
      mPresenter.switchIP(selectedCameraIP, selectedCameraType);
    }

    // The global exposure list follows the chosen type even when no reconnect happens.
    HttpProtocol.Parameter.exposureTimeList = selectedCameraType.getExposureTimeList();
    if (mCameraName != null) mCameraName.setText(camera.getCameraName());

    if (mTabLayout != null) {
      // The tab bar is shown again or hidden for the new type, and selecting the second tab hides
      // the resolution controls through the tab listener.
      mTabLayout.setVisibility(shouldShowResolutionTabBar() ? View.VISIBLE : View.GONE);
      if (mTabLayout.getTabCount() > 1) {
        mTabLayout.getTabAt(1).select();
      }
    }
  }

    /*
     * Builds the on-screen button controls of the live camera view in code. addBottomMenu inflates a
     * bottom bar with two rows, fills them in a fixed left-to-right order with image buttons, and
     * places the side controls (arrows, lens buttons, AF+ and zoom-in mode) straight on mLayoutMid.
     * Each button gets one integer as both id and tag, uses this activity as its click listener, and
     * is registered in mViews so it can be found later. Buttons that the configuration or intent
     * extras say to hide have their ids collected in mListMarkVGoneViewsId or passed to setMarkVId.
     * addMirror, addFlip, newButton and newTextButton are helpers that only addBottomMenu calls here.
     */

    /**
     * Must run after mLayoutMid, mViews and mPresenter are set, because all three are dereferenced
     * without a null check. Add order matters. Children of a LinearLayout are laid out in
     * insertion order, so moving a block below moves that button on screen.
     */
    public void addBottomMenu() {
        LinearLayout.LayoutParams paramsButton;
        LinearLayout.LayoutParams paramsButtonView;

        ImageButton imageButton;
        RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mListMarkVGoneViewsId = new ArrayList<>();

        layParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.bottom_menu1, null);
        mBottomBar = v;
        mBottomMenu = (LinearLayout) v.findViewById(R.id.b1_ll);
        mBottomMenu2 = (LinearLayout) v.findViewById(R.id.b2_ll);
        mBottomMenu2.setVisibility(View.GONE);
        // Screen width less 160 px. It later sets the left arrow's top offset and the AF+ height.
        // For example, with ETGlobal.W = 1080 this gives 920, so the AF+ height is 920 / 14 = 65
        // px.
        int buttonMargin = ETGlobal.W - 160;
        // button size in dp
        int buttonWidthDp, buttonHeightDp;
        if (!isTablet(this)) {
            buttonWidthDp = 54;
            buttonHeightDp = 38;
        } else {
            buttonWidthDp = 71;
            buttonHeightDp = 50;
        }
        // The compound *= on an int truncates. A phone's 54 x 38 dp becomes 48 x 34, because 48.6
        // and 34.2 are cut down. A tablet's 71 x 50 becomes 63 x 45.
        if (ETVersion.alignLeftButtons()) {
            buttonWidthDp *= 0.9;
            buttonHeightDp *= 0.9;
        }
        // The dp values are converted to pixels and truncated. At density 2.75, 48 dp becomes 132
        // px and 34 dp becomes 93 px (93.5 cut down).
        int buttonWidth = (int) (buttonWidthDp * getResources().getDisplayMetrics().density);
        int buttonHeight = (int) (buttonHeightDp * getResources().getDisplayMetrics().density);
        // This id comes from another library's R class, but it is looked up in the inflated
        // bottom_menu1. The view starts hidden and takes the computed button size.
        up = v.findViewById(gdut.bsx.share2.R.id.up);
        up.setOnClickListener(this);
        up.setVisibility(View.GONE);
        up.getLayoutParams().height = buttonHeight;
        up.getLayoutParams().width = buttonWidth;
        // The bar is attached before the buttons are added. The rows are filled through the
        // references already taken from it, so the order does not change the result.
        mLayoutMid.addView(v, layParam);
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        // When the back button lives in the top left, this slot gets an invisible, listener-less
        // placeholder with no id and no mViews entry. It still takes up a slot in the row, so the
        // buttons after it keep their positions.
        if (ETVersion.showBackButtonInTopLeft()) {
            imageButton.setOnClickListener(null);
            imageButton.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            imageButton.setAlpha(0.0f);
        } else {
            // back
            imageButton.setId(BACK_BUTTON_ID);
            imageButton.setTag(BACK_BUTTON_ID);
            imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_back));
            mViews.put(imageButton.getId(), imageButton);
        }
        paramsButton.leftMargin = 0;
        mBottomMenu.addView(imageButton, paramsButton);
        // A zero-width view with weight 1 takes up all spare width, pushing every later button to
        // the right end of the row. When buttons align left, it is left out and the row packs from
        // the start.
        if (!ETVersion.alignLeftButtons()) {
            View blank = new View(this);
            LinearLayout.LayoutParams paramsBlank = new LinearLayout.LayoutParams(0, buttonHeight);
            paramsBlank.weight = 1;
            mBottomMenu.addView(blank, paramsBlank);
        }
        // zoom out
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(ZOOM_OUT_BUTTON_ID);
        imageButton.setTag(ZOOM_OUT_BUTTON_ID);
        // Only a value of GONE hides the button. Any other visibility value from the configuration
        // leaves the zoom-out button shown.
        int visible = ETVersion.getZoomOutVisible();
        if (visible == View.GONE) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }
        imageButton.setImageResource(R.drawable.ic_pic_sub);
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // zoom in
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(ZOOM_IN_BUTTON_ID);
        imageButton.setTag(ZOOM_IN_BUTTON_ID);
        visible = ETVersion.getZoomInVisible();
        if (visible == View.GONE) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }
        imageButton.setImageResource(R.drawable.ic_pic_add);
        paramsButton.leftMargin = 0;
        mBottomMenu.addView(imageButton, paramsButton);

        paramsButtonView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The level indicator goes right after zoom-in, between the zoom buttons and the rest. The
        // put below still uses imageButton, so it records zoom-in (id 12), not the indicator.
        mRoomLevelIndicate = new RoomLevelIndicate(this);
        mBottomMenu.addView(mRoomLevelIndicate, paramsButtonView);

        mViews.put(imageButton.getId(), imageButton);
        // The play button exists only when auto-play is off. Otherwise playButton stays null and
        // no id 30 is registered.
        if (!ETGlobal.shouldAutoPlay()) {
            // play
            paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
            imageButton = newButton();
            imageButton.setId(LIVE_BUTTON_ID);
            imageButton.setTag(LIVE_BUTTON_ID);
            imageButton.setImageResource(R.drawable.ic_live_play);
            mBottomMenu.addView(imageButton, paramsButton);
            mViews.put(imageButton.getId(), imageButton);
            playButton = imageButton;
        }
        // depth fusion
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(DEPTH_FUSHION_BUTTON_ID);
        imageButton.setTag(DEPTH_FUSHION_BUTTON_ID);

        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_depth_fusion));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // The variable name is inverted here: hide is true when HIDE_LEFT_PARAM is absent. So the
        // depth-fusion button is VISIBLE in that case and GONE when the extra is true, and
        // setMarkVId receives the extra's value. This matches rotate, mirror and flip.
        boolean hide = !shouldHideLeftParam();

        setMarkVId(!hide, DEPTH_FUSHION_BUTTON_ID);
        imageButton.setVisibility(hide ? View.VISIBLE : View.GONE);
        // The insertion order is swapped for right-to-left locales. When the row is laid out right
        // to left, flip then still ends up left of mirror, as it does in the left-to-right order.
        if (ETGlobal.isRtl()) {
            addMirror(buttonWidth, buttonHeight);
            addFlip(buttonWidth, buttonHeight);
        } else {
            addFlip(buttonWidth, buttonHeight);
            addMirror(buttonWidth, buttonHeight);
        }

        // rotate 180
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(ROTATE_ANGLE_BUTTON_ID);
        imageButton.setTag(ROTATE_ANGLE_BUTTON_ID);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_180));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        hide = shouldHideLeftParam();
        setMarkVId(hide, ROTATE_ANGLE_BUTTON_ID);
        imageButton.setVisibility(hide ? View.GONE : View.VISIBLE);

        // image quality
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(IMAGE_QUALITY_FIRST_BUTTON_ID);
        imageButton.setTag(IMAGE_QUALITY_FIRST_BUTTON_ID);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, ETVersion.getImageQualityResourceId()));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // The presenter decides this, so the decision depends on the presenter's state when the
        // menu is built.
        if (!mPresenter.canShowImageQualityOrSpeed()) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }

        // text question
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(TEXT_QUESTION_BUTTON_ID);
        imageButton.setTag(TEXT_QUESTION_BUTTON_ID);
        // The text-question button is added in every build but is only kept visible-eligible in
        // the full edu version.
        if (!ETVersion.isEduFull()) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_text_question));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // snapshot
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(SNAPSHOT_BUTTON_ID);
        imageButton.setTag(SNAPSHOT_BUTTON_ID);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_snapshot));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // screen snapshot
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();

        imageButton.setId(SNAPSHOT_SCREEN_ID);
        imageButton.setTag(SNAPSHOT_SCREEN_ID);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_snapshot_screen));

        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // record
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(RECORD_BUTTON_ID);
        imageButton.setTag(RECORD_BUTTON_ID);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_record));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // screen record
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(RECORD_SCREEN_ID);
        imageButton.setTag(RECORD_SCREEN_ID);
        // Starts unselected. The selected state is what the themed drawable can use to show
        // recording in progress.
        imageButton.setSelected(false);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_record_screen));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // folder
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(FOLDER_BUTTON_ID);
        imageButton.setTag(FOLDER_BUTTON_ID);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_folder));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // show or hide buttons
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        // The button is always created. It only gets id 25 and a place in the row when a resource
        // id is configured, and -1 means none. Its height is two thirds of a button: 93 / 3 * 2 =
        // 62 px, using integer division first.
        imageButton = newButton();
        if (ETVersion.getShowOrHideButtonsResourceID() != -1) {
            imageButton.setId(SHOW_OR_HIDE_BUTTONS_BUTTON_ID);
            imageButton.setTag(SHOW_OR_HIDE_BUTTONS_BUTTON_ID);
            LinearLayout.LayoutParams resUpDownParams = new LinearLayout.LayoutParams(
                    buttonWidth, buttonHeight / 3 * 2);
            resUpDownParams.leftMargin = 20;
            resUpDownParams.rightMargin = 20;
            imageButton.setBackgroundResource(ETVersion.getShowOrHideButtonsResourceID());
            mBottomMenu.addView(imageButton, resUpDownParams);
        }
        mViews.put(imageButton.getId(), imageButton);
        // arrow up
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        // A configured id only turns this slot on. The image shown is always icon_arrow_up, not
        // the configured resource.
        if (ETVersion.getArrowUpResourceId() != -1) {
            Log.i("getArrowUpResourceId", "getArrowUpResourceId");
            imageButton.setId(SHOW_SECOND_TOOL_BUTTON_ID);
            imageButton.setTag(SHOW_SECOND_TOOL_BUTTON_ID);
            LinearLayout.LayoutParams arrowUpParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowUpParams.leftMargin = 20;
            arrowUpParams.rightMargin = 20;
            imageButton.setBackgroundResource(R.drawable.icon_arrow_up);
            mBottomMenu.addView(imageButton, arrowUpParams);
        }
        mViews.put(imageButton.getId(), imageButton);

        // arrow left
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(PHOTO_PARAMETER_BUTTON_ID);
        imageButton.setTag(PHOTO_PARAMETER_BUTTON_ID);

        // This arrow sits on mLayoutMid, not in a row. With no configured resource it is only
        // marked gone. Otherwise it is centred vertically, though the background set next replaces
        // the configured one either way.
        RelativeLayout.LayoutParams tabLayParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (ETVersion.getArrowLeftResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setBackgroundResource(ETVersion.getArrowLeftResourceId());
            tabLayParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            tabLayParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            tabLayParam.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        imageButton.setBackgroundResource(drawableForHiddenArrow());
        tabLayParam.setMarginStart(8);
        // With ETGlobal.H = 1920 and buttonMargin = 920, the offset is 960 - 920 / 6 / 8 = 960 -
        // 19 = 941 px. The integer divisions run left to right. When CENTER_VERTICAL is also set,
        // that rule decides the vertical position instead.
        tabLayParam.topMargin = ETGlobal.H / 2 - buttonMargin / 6 / 8;
        mLayoutMid.addView(imageButton, tabLayParam);
        mViews.put(imageButton.getId(), imageButton);

        // The left arrow is hidden if the intent locks video parameters or hides the left
        // parameters. Either extra is enough.
        hide = getIntent().getBooleanExtra("LOCK_VIDEO_PARAM", false) || shouldHideLeftParam();
        Log.i("handleData", "isLock:" + hide);
        setMarkVId(hide, PHOTO_PARAMETER_BUTTON_ID);
        imageButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        // arrow right
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(10);
        imageButton.setTag(10);

        tabLayParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (ETVersion.getArrowRightResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            tabLayParam.addRule(RelativeLayout.CENTER_VERTICAL);
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageButton.setBackgroundResource(ETVersion.getArrowRightResourceId());
        }
        // The right arrow is listed as gone in every case. The check above only adds a second
        // entry, and only sets its right-centred placement and image.
        mListMarkVGoneViewsId.add(imageButton.getId());

        mLayoutMid.addView(imageButton, tabLayParam);
        mViews.put(imageButton.getId(), imageButton);

        // exposure minus
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(MINOR_EXPOSURE_BUTTON_ID);
        imageButton.setTag(MINOR_EXPOSURE_BUTTON_ID);
        if (ETVersion.getExposureSubResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setImageResource(ETVersion.getExposureSubResourceId());
        }
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // auto exposure
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(AUTO_EXPOSURE_BUTTON_ID);
        imageButton.setTag(AUTO_EXPOSURE_BUTTON_ID);
        // Whether the button shows is decided by the true variant of the resource lookup. The
        // image comes from the false variant.
        if (ETVersion.getExposureAutoResourceId(true) == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setImageResource(ETVersion.getExposureAutoResourceId(false));
        }

        paramsButton.leftMargin = 0;
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // exposure plus
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(PLUS_EXPOSURE_BUTTON_ID);
        imageButton.setTag(PLUS_EXPOSURE_BUTTON_ID);
        if (ETVersion.getExposureAddResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setImageResource(ETVersion.getExposureAddResourceId());
        }

        paramsButton.leftMargin = 0;
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // night
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(NIGHT_MODE_BUTTON_ID);
        imageButton.setTag(NIGHT_MODE_BUTTON_ID);
        imageButton.setImageResource(R.drawable.ic_night);
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // auto focus
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(17);
        imageButton.setTag(17);
        visible = ETVersion.getAutoFocusVisible();
        if (View.GONE == visible) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }

        paramsButton.leftMargin = 0;
        imageButton.setImageResource(R.drawable.ic_pic_reset);
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // day
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(DAY_MODE_BUTTON_ID);
        imageButton.setTag(DAY_MODE_BUTTON_ID);
        paramsButton.leftMargin = 0;
        imageButton.setImageResource(R.drawable.ic_day);
        mBottomMenu2.addView(imageButton, paramsButton);

        LinearLayout.LayoutParams params01 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // When the main row has an arrow-up slot, an INVISIBLE view with the same background is
        // added here. It keeps its size but draws nothing, so the second row reserves the same
        // width and its buttons line up with the main row's. No placeholder is needed without the
        // arrow.
        if (ETVersion.getArrowUpResourceId() != -1) {
            params01.leftMargin = 20;
            params01.rightMargin = 20;
            TextView arrow = new TextView(this);
            arrow.setBackgroundResource(R.drawable.icon_arrow_up);
            arrow.setVisibility(View.INVISIBLE);
            mBottomMenu2.addView(arrow, params01);
        }

        // This put records the day button (id 18). It is placed after the spacer only because
        // imageButton still refers to day.
        mViews.put(imageButton.getId(), imageButton);
        // lens add
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        // The lens buttons sit in the top right of mLayoutMid, stacked. The first is 20 px from
        // the top. The second starts at buttonHeight + 40, leaving a 20 px gap below the first.
        // With hideControles they are created but never attached or given ids.
        if (!ETVersion.hideControles()) {
            imageButton.setId(19);
            imageButton.setTag(19);
            tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            tabLayParam.topMargin = 20;
            tabLayParam.rightMargin = 20;
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageButton.setImageResource(R.drawable.ic_lenadd);
            mLayoutMid.addView(imageButton, tabLayParam);
        }
        mViews.put(imageButton.getId(), imageButton);
        // lens j
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        if (!ETVersion.hideControles()) {
            imageButton.setId(20);
            imageButton.setTag(20);
            tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            tabLayParam.topMargin = buttonHeight + 2 * 20;
            tabLayParam.rightMargin = 20;
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageButton.setImageResource(R.drawable.ic_lenj);
            mLayoutMid.addView(imageButton, tabLayParam);
        }
        mViews.put(imageButton.getId(), imageButton);

        // AF+
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        RoomBtn roomBtn = newTextButton();
        if (!ETVersion.hideControles()) {
            roomBtn.setId(PLUS_AF_BUTTON_ID);
            roomBtn.setTag(PLUS_AF_BUTTON_ID);
            // The height comes from buttonMargin, not from the button size. With W = 1080 it is
            // 920 / 14 = 65 px.
            tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonMargin / 14);
            tabLayParam.topMargin = 20;
            tabLayParam.leftMargin = 20;
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            roomBtn.setBackgroundResource(R.drawable.icon_rotate_change);
            roomBtn.setText("AF+");
            roomBtn.setGravity(Gravity.CENTER);
            roomBtn.setTextColor(Color.parseColor("#666666"));
            roomBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mLayoutMid.addView(roomBtn, tabLayParam);
        }
        // The key is read from roomBtn itself.
        mViews.put(roomBtn.getId(), roomBtn);

        // zoom in mode
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(TWO_SCALE_BUTTON_ID);
        imageButton.setTag(TWO_SCALE_BUTTON_ID);
        // The zoom-in-mode button starts hidden at the vertical centre of the right edge. Other
        // code has to make it visible.
        imageButton.setVisibility(View.GONE);
        tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        tabLayParam.addRule(RelativeLayout.CENTER_VERTICAL);
        tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageButton.setImageResource(R.drawable.ic_zoom_in);
        mLayoutMid.addView(imageButton, tabLayParam);
        mViews.put(imageButton.getId(), imageButton);

    }

    /**
     * Adds the mirror button (id 3) to the main row. Its left margin is cleared unless the new red
     * theme is active, in which case the default spacing from getButtonLayoutParams is kept. It is
     * hidden, and passed to setMarkVId, when HIDE_LEFT_PARAM is set.
     */
    private void addMirror(int buttonWidth, int buttonHeight) {
        // 镜像
        LinearLayout.LayoutParams mirrorParam = getButtonLayoutParams(buttonWidth, buttonHeight);
        ImageButton mirror = newButton();
        mirror.setId(MIRROR_BUTTON_ID);
        mirror.setTag(MIRROR_BUTTON_ID);
        if (!ETVersion.isNewRedTheme()) {
            mirrorParam.leftMargin = 0;
        }
        // newButton already set this background. Setting it again leaves the result unchanged.
        mirror.setBackground(ETGlobal.getThemeDrawable(this, R.attr.draw_button_background));
        mirror.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_mirror));
        mBottomMenu.addView(mirror, mirrorParam);
        mViews.put(mirror.getId(), mirror);
        boolean hide = shouldHideLeftParam();
        setMarkVId(hide, MIRROR_BUTTON_ID);
        mirror.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the flip button (id 2), styled like mirror but keeping the default left margin. Its
     * hiding follows HIDE_LEFT_PARAM in the same way.
     */
    private void addFlip(int buttonWidth, int buttonHeight) {
        // 翻转
        LinearLayout.LayoutParams flipParam = getButtonLayoutParams(buttonWidth, buttonHeight);
        ImageButton flip = newButton();
        flip.setId(FLIP_BUTTON_ID);
        flip.setTag(FLIP_BUTTON_ID);
        flip.setBackground(ETGlobal.getThemeDrawable(this, R.attr.draw_button_background));
        flip.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_flip));
        mBottomMenu.addView(flip, flipParam);
        mViews.put(flip.getId(), flip);
        boolean hide = shouldHideLeftParam();
        setMarkVId(hide, FLIP_BUTTON_ID);
        flip.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the launching intent's HIDE_LEFT_PARAM extra on each call and defaults to false when
     * it is missing. Subclasses may override it, and every call in this class picks up the
     * override.
     */
    protected boolean shouldHideLeftParam() {
        return getIntent().getBooleanExtra("HIDE_LEFT_PARAM", false);
    }

    /**
     * Creates an AF-style text button that reports clicks to this activity. Id, text and layout
     * are left to the caller.
     */
    private RoomBtn newTextButton() {
        RoomBtn button = new RoomBtn(this);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Gives each image button the shared setup: the theme background, this activity as click
     * listener, CENTER_CROP scaling and ETButton's focus handling. Callers assign id, tag and
     * image afterwards. A listener set here stays unless cleared, as the back-button placeholder
     * does.
     */
    private ImageButton newButton() {
        ImageButton button = new ImageButton(this);
        button.setBackground(ETGlobal.getThemeDrawable(this, R.attr.draw_button_background));
        button.setOnClickListener(this);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ETButton.setButtonFocusChanged(button);
        return button;
    }

    /*
     * Runs the camera live-view screen: it turns bottom-menu and side-panel clicks into calls on the
     * presenter (snapshot, record, flip, mirror, rotate, resolution and image-quality changes) and
     * keeps button states in step. Buttons live in mViews under fixed integer keys, and onClick
     * dispatches on those same numbers as view ids. Long work (parameter reset, quality switching, an
     * HTTP stream drain) runs on ThreadManager pools, and UI changes come back through runOnUiThread
     * or handler posts. Recording, screen recording, zoom and panel visibility are tracked in boolean
     * fields, and each toggle method flips its flag and mirrors it in the matching button.
     */
    /*
     * Acts as the MVP view for the presenter and also supplies bitmaps to the measuring and magnifier
     * views.
     */

    /**
     * Margins in LinearLayout.LayoutParams are pixels, so the 32 is a raw pixel gap, not dp.
     */
    private LinearLayout.LayoutParams getButtonLayoutParams(int w, int h) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.leftMargin = 32;
        return params;
    }

    @Override
    public void setListener() {
        ((Button) mParameterLayout.findViewById(R.id.setting_reset)).setOnClickListener(this);
    }

    /**
     * Toggles recording, with the old value of mRecoState deciding the branch. Stopping cancels
     * the pending recordRunnable, and starting posts it after 800 ms. If the presenter refuses to
     * record, only a tooltip is shown and no state changes.
     */
    private void record() {
        if (mRecoState) {
            mRecoState = false;
            setSnapshotButtonEnabled(true);
            mHandler.removeCallbacks(recordRunnable);
            if (ETVersion.isNewRedTheme()) {
                View imageButton = this.mViews.get(RECORD_BUTTON_ID);
                if (imageButton != null) {
                    imageButton.setSelected(false);
                }
            } else {
                this.mViews.get(RECORD_BUTTON_ID).setTag(R.id.tag_photo_record, "1");
                this.mViews.get(RECORD_BUTTON_ID).setBackground(ETGlobal.getThemeDrawable(this, R.attr.bottom_record));
            }
        } else {
            // The tooltip anchors on the record button and closes itself after 5000 ms; the early
            // return leaves every flag and button as it was.
            if (!mPresenter.canRecord()) {
                View anchorView = mViews.get(RECORD_BUTTON_ID);
                Tooltip.Builder tooltipBuilder = new Tooltip.Builder(101)
                        .anchor(anchorView, Tooltip.Gravity.TOP)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 5000)
                        .activateDelay(800)
                        .showDelay(300)
                        .text(getString(R.string.str_switch_to_image_quality_for_recording))
                        .maxWidth(500)
                        .withStyleId(R.style.KPVToolTipOverlayCustomStyle)
                        .withArrow(true)
                        .withOverlay(true)
                        .build();

                Tooltip.make(UcamActivity.this, tooltipBuilder).show();
                return;
            }
            mRecoState = true;
            setSnapshotButtonEnabled(false);
            if (ETVersion.isNewRedTheme()) {
                View imageButton = this.mViews.get(RECORD_BUTTON_ID);
                if (imageButton != null) {
                    imageButton.setSelected(true);
                }
            } else {
                this.mViews.get(RECORD_BUTTON_ID).setTag(R.id.tag_photo_record, "1");
                this.mViews.get(RECORD_BUTTON_ID).setBackground(ETGlobal.getThemeDrawable(this, R.attr.bottom_record_selected));
            }
            // The delayed start gives the selected state time to show before recordRunnable runs;
            // stopping removes the same instance, so a quick stop within 800 ms means it never
            // runs.
            mHandler.postDelayed(recordRunnable, 800);
        }

        // The views keyed 7 and 1, and the right-hand adapter, are disabled for as long as
        // recording lasts and enabled again when it stops.
        setButtonEnable(FOLDER_BUTTON_ID, !mRecoState);
        setButtonEnable(BACK_BUTTON_ID, !mRecoState);
        if (this.mAdapterRight != null) {
            this.mAdapterRight.isEnable = !this.mRecoState;
            com.hezb.hplayer.util.Log.i("notifyDataSetChanged", "record");
            this.mAdapterRight.notifyDataSetChanged();
        }
        // Without auto-play and with no stream running, recording has to bring its own live
        // stream. Starting hides the video area and locks the play button, then starts live before
        // record. Stopping reverses this, stopping record before live. The return skips the plain
        // start/stop below.
        if (!ETGlobal.shouldAutoPlay()) {//设置是否自动播放
            if (!isPlayAlready()) {
                if (mRecoState) {
                    mSurfaceViewLayout.setVisibility(View.GONE);
                    playButton.setEnabled(false);
                    playButton.setAlpha(0.5f);
                    mPresenter.startLive();
                    mPresenter.startRecord();
                } else {
                    playButton.setEnabled(true);
                    playButton.setAlpha(1.0f);
                    mPresenter.stopRecord();
                    mPresenter.stopLive();
                }
                return;
            }
        }
        if (mRecoState) {
            mPresenter.startRecord();
        } else {
            mPresenter.stopRecord();
        }
    }

    /**
     * Asks for confirmation first; only the positive button resets anything, and the negative
     * button does nothing.
     */
    private void reset() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.str_rest_params))
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wait dialog cannot be cancelled, so the user cannot interact until
                        // the background reset finishes and dismisses it.
                        mResetDialog = new AlertDialog.Builder(UcamActivity.this)
                                .setMessage(getResources().getString(R.string.str_reset_wait))
                                .setCancelable(false)
                                .show();
                        ThreadManager.getIO().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The reset runs on the IO pool, but the adapter refresh and
                                // dialog dismissal must return to the UI thread.
                                mPresenter.resetParamDefault();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mAdapterLeft != null) {
                                            com.hezb.hplayer.util.Log.i("notifyDataSetChanged", "reset");
                                            mAdapterLeft.notifyDataSetChanged();
                                        }
                                        mResetDialog.dismiss();
                                    }
                                });
                            }
                        });
                    }

                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // Every click restarts the auto-hide timer and leaves full screen before dispatching.
        refreshHideAllMenusRunnable();
        cancelFullScreenIfNeeded();
        int id = v.getId();
        if (id == R.id.back_top) {
            finish();
            return;
        }
        if (id == R.id.setting_reset) {
            // 此处为处理 设置按钮
            reset();
            return;
        }
        // The case numbers are the integer ids assigned to the buttons stored in mViews, not
        // resource ids.
        switch (id) {
            case 100:
                reset();
                break;
            case SNAPSHOT_SCREEN_ID:
                if (ETVersion.isLeica()) {
                    takePhonePhoto();
                } else {
                    recordScreenHelper.snapshotScreen(); //录屏截屏按钮
                }
                break;
            case SNAPSHOT_BUTTON_ID:
                // Debounces snapshots: with mLastTime at 1000, a click at 1080 is dropped (80 ≤
                // 100), but one at 1101 is taken and becomes the new mLastTime.
                long currentTime = System.currentTimeMillis();
                if (currentTime - mLastTime <= 100) {
                    return;
                }
                mLastTime = currentTime;
                snapshot();
                break;
            case RECORD_BUTTON_ID:
                record();
                break;
            case BACK_BUTTON_ID:
                finish();
                break;
            case FLIP_BUTTON_ID:
                flip();
                break;
            case MIRROR_BUTTON_ID:
                mirror();
                break;
            case ROTATE_ANGLE_BUTTON_ID:
                rotate180();
                break;
            case RECORD_SCREEN_ID:    //  此处为录屏按钮
                if (ETVersion.isLeica()) {
                    takePhoneRecord();
                } else {
                    recordScreen();
                }
                break;
            case FOLDER_BUTTON_ID:
                if (!ETVersion.isEduFull()) {
                    goToPhotoBrowser();
                } else {
                    getMorePopup(ETWindow.GetWindowWidth(this), ETWindow.GetWindowHeight(this), "");
                    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                }
                break;
            case SHOW_SECOND_TOOL_BUTTON_ID:
                // Toggles the second bottom menu; the arrow image shows the direction the next
                // click will move it.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    mBottomMenu2.setVisibility(View.VISIBLE);
                    v.setBackgroundResource(R.drawable.icon_arrow_down);
                } else {
                    v.setBackgroundResource(R.drawable.icon_arrow_up);
                    mBottomMenu2.setVisibility(View.GONE);
                }
                break;
            case SHOW_OR_HIDE_BUTTONS_BUTTON_ID:
                if (mIsHide) {
                    showAllMenus();
                } else {
                    hideAllMenus();
                }
                break;
            case TEXT_QUESTION_BUTTON_ID:
                DefaultMessagesActivity.open(this, cameraType.isCHIPCCamera());
                break;
            case PHOTO_PARAMETER_BUTTON_ID: {      //底部菜单亮张参数
                if (mIsPhotoParameterShow) {
                    hideParameterView();
                } else {
                    // Opening the parameter panel first asks the presenter for current camera
                    // parameters, then sends message 11 to the handler.
                    mPresenter.getCameraParams(true);
                    mViews.get(PHOTO_PARAMETER_BUTTON_ID).setBackgroundResource(drawableForShowArrow());
                    mIsPhotoParameterShow = true;
                    handler.sendEmptyMessage(SHOW_OR_HIDE_PHOTO_PARAMETER_VIEW);
                }
            }
            break;
            case DEPTH_FUSHION_BUTTON_ID: {  //此处为深度融合按钮
                showDepthFushion();
                break;
            }
            case TWO_SCALE_BUTTON_ID: {
                zoom();
            }
            break;
            case IMAGE_QUALITY_FIRST_BUTTON_ID: {
                touchOnImageQualityFirst();
            }
            break;
            case ENABLE_SUBSTREAM_BUTTON_ID: {
                mPresenter.enableOrDisableSubstream();
            }
            break;
            case LIVE_BUTTON_ID: {
                // Manual play: shows the video area, removes the play button and starts the live
                // stream.
                mSurfaceViewLayout.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                mPresenter.startLive();
            }
            break;
        }
    }

    /**
     * Hands video capture to the system camera app, writing into the user video folder. The output
     * Uri comes from a MediaStore entry under zoned storage, or from a file path otherwise. The
     * result comes back with request code 9001.
     */
    private void takePhoneRecord() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String newName = ETGlobal.newVideoFileName();
        String path = ETGlobal.userVideoPath() + File.separator + newName;
        Uri imageUri;
        if (ETGlobal.isZoneStorage()) {
            imageUri = ETGlobal.getVideoUriAboveQ(newName);
        } else {
            imageUri = ETGlobal.getUriFromFilePath(this, path);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
    }

    /**
     * On start, the view keyed 34 stays disabled until recordScreenIsStart() reports that
     * recording really began. Depth fusion stays greyed out the whole time.
     */
    private void recordScreen() {
        ImageButton depthFusionButton = (ImageButton) mViews.get(DEPTH_FUSHION_BUTTON_ID);
        if (!isRecordingScreen) {
            startRecordScreen();    //开启录屏录音功能
            mViews.get(RECORD_SCREEN_ID).setEnabled(false);
            depthFusionButton.setEnabled(false);
            depthFusionButton.setAlpha(0.5f);
        } else {
            depthFusionButton.setEnabled(true);
            depthFusionButton.setAlpha(1.0f);
            // The flag is cleared before stopRecordScreen() and the button timer is cancelled, so
            // the button returns to its idle image.
            isRecordingScreen = false;
            stopRecordScreen();  //结束录屏录音功能
            //UI changes
            handler.removeCallbacks(recordScreenRunnable);
            ((ImageButton) mViews.get(RECORD_SCREEN_ID)).setSelected(false);
            ((ImageButton) mViews.get(RECORD_SCREEN_ID)).setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_record_screen));
        }
    }

    /**
     * Called once screen recording has really started; it enables the stop button and begins the
     * periodic recordScreenRunnable after 100 ms.
     */
    @Override
    protected void recordScreenIsStart() {
        mViews.get(RECORD_SCREEN_ID).setEnabled(true);
        handler.postDelayed(recordScreenRunnable, 100);
    }

    /**
     * Only runs after the camera permission is granted. A temp JPEG is created in the private
     * image folder and its path is kept in imagePath for the result with request code 103. If
     * creating the file fails, the camera app is never launched.
     */
    private void takePhonePhoto() {
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> strings) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File file = new File(ETGlobal.privateImagePath());
                File tempFile = null;
                try {
                    tempFile = File.createTempFile(ETGlobal.newFileName(), ".jpg",
                            file);
                    imagePath = tempFile.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, ETGlobal.getUriFromFile(UcamActivity.this, tempFile));
                    startActivityForResult(intent, 103);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, Manifest.permission.CAMERA);
    }

    /**
     * Hides all menu views and also closes the parameter panel, so it is never left open while the
     * menus are hidden.
     */
    private void hideAllMenus() {
        mIsHide = true;
        mViews.get(SHOW_OR_HIDE_BUTTONS_BUTTON_ID).setBackgroundResource(R.drawable.icon_arrow_up);
        setViewsState(View.GONE);
        if (mIsPhotoParameterShow) {
            hideParameterView();
        }
    }

    private void showAllMenus() {
        stopArrowUpAnimation();
        mIsHide = false;
        mViews.get(SHOW_OR_HIDE_BUTTONS_BUTTON_ID).setBackgroundResource(R.drawable.icon_arrow_down);
        setViewsState(View.VISIBLE);
        // Focus links between the views are rebuilt once the views are visible again.
        configureFocusBridges();
    }

    /**
     * Stops the live stream and opens the depth fusion screen. For an HTTP presenter, a
     * cached-pool task also drains the camera HTTP stream for about three seconds. That task runs
     * alongside and does not delay the stopLive call or the launch.
     */
    private void showDepthFushion() {

        if (ETVersion.isLab() && isCameraSelectionStale) {
            CameraSearcher.Camera selectedCamera = CameraSearcher.INSTANCE.getSelectedCamera();
            if (selectedCamera == null) {
                ToastCompat.makeText(this, R.string.str_select_camera_first, Toast.LENGTH_SHORT).show();
                return;
            }

            applySelectedCamera(selectedCamera);
        }

        if (mPresenter instanceof UcamHttpPresenter) {
            // Connect and read timeouts are 2000 ms each. The 3000 ms limit is only checked
            // between reads, so a blocked read can run past it by up to the read timeout. Data
            // read is thrown away, and any exception ends the task and is logged.
            ThreadManager.getCache().execute(() -> {
                long startTime = System.currentTimeMillis();
                try {
                    Log.i("Ucam2Activity", "开始读取数据，当前时间: " + startTime);

                    // 使用HttpURLConnection
                    URL url = new URL(ETGlobal.getHttpUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream inputStream = null;
                    try {
                        // 设置连接超时
                        connection.setConnectTimeout(2000);
                        connection.setReadTimeout(2000);

                        connection.connect();
                        inputStream = connection.getInputStream();

                        byte[] buffer = new byte[4096]; // 4KB缓冲区
                        int bytesRead;

                        // 读取数据直到时间结束或数据流结束
                        while (System.currentTimeMillis() - startTime < 3000) {
                            bytesRead = inputStream.read(buffer);

                            // 如果数据流结束，跳出循环
                            if (bytesRead == -1) {
                                break;
                            }

                            // 可选：显示读取进度
                            Log.i("Ucam2Activity", "读取了 " + bytesRead + " 字节");
                        }
                    } finally {
                        // 清理资源
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        connection.disconnect();
                    }

                    Log.i("Ucam2Activity", "3 秒结束，读取完毕");
                } catch (Exception e) {
                    Log.i("Ucam2Activity", "读取数据失败: " + e.getMessage());
                }
            });
        }
        mPresenter.stopLive();
        // HTTP cameras pass the selected resolution plus the presenter's main and sub resolution
        // ids to the fusion screen. Other cameras pass -1 for all three.
        if (isHttp()) {
            Log.i("Ucam2Activity", "Setting smaller resolution for HTTP camera before depth fusion");

            // 获取当前选中的分辨率
            int originalResolutionId = getCurrentResolutionId();
            Log.i("Ucam2Activity", "Original resolution ID before depth fusion: " + originalResolutionId);

            // 直接启动深度融合Activity，并传递原始分辨率ID
            launchDepthFusionActivity(originalResolutionId,
                                     mPresenter.getMainResId(),
                                     mPresenter.getSubResId());
        } else {
            // 非HTTP相机直接启动深度融合
            launchDepthFusionActivity(-1, -1, -1);
        }
    }

    /**
     * 获取当前选中的分辨率ID
     */
    private int getCurrentResolutionId() {
        // Returns the id of the first dip with mIsRadio set. Returns -1 if ETGlobal.mDips is null,
        // empty, or has nothing selected.
        if (ETGlobal.mDips != null) {
            for (RightDip dip : ETGlobal.mDips) {
                if (dip.mIsRadio) {
                    return dip.i;
                }
            }
        }
        return -1; // 找不到时返回-1
    }

    /**
     * 启动深度融合Activity
     */
    private void launchDepthFusionActivity(int originalResolutionId, int qualityResolutionId, int speedResolutionId) {
        // The extras carry the camera IP and type plus the three resolution ids. The result comes
        // back with request code 9002.
        Intent intent = new Intent(this, DepthFushionActivity.class);
        intent.putExtra("RTSPIP", mPresenter.getCameraIP());
        intent.putExtra("CAMERA_TYPE", mPresenter.getCameraType());
        intent.putExtra("original_resolution_id", originalResolutionId);
        intent.putExtra("quality_resolution_id", qualityResolutionId);
        intent.putExtra("speed_resolution_id", speedResolutionId);
        startActivityForResult(intent, REQUEST_CODE_DEPTH);
    }

    private void goToPhotoBrowser() {
        Intent intent = new Intent(this, ShowPhotoActivity.class);
        // SINGLE_TOP reuses the photo browser if it is already on top instead of stacking a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    private void hideParameterView() {
        com.hezb.hplayer.util.Log.i("handleData", "hideParameterView");
        // Clears the active row and pulls the toggle button back to margin 0. It then slides the
        // left panel off-screen with a negative start margin equal to its width.
        mAdapterLeft.clearActive();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViews.get(PHOTO_PARAMETER_BUTTON_ID).getLayoutParams();
        params.setMarginStart(0);
        mViews.get(PHOTO_PARAMETER_BUTTON_ID).setLayoutParams(params);

        mLayoutLeftParams.setMarginStart(-leftWidth());
        mLayoutLeft.setLayoutParams(mLayoutLeftParams);
        mIsPhotoParameterShow = false;
        mViews.get(PHOTO_PARAMETER_BUTTON_ID).setBackgroundResource(drawableForHiddenArrow());
    }

    /**
     * Locks the right-hand list while the presenter changes resolution and shows a notice dialog
     * for camera types that need one. If neither camera-type flag is set,
     * resettingResolutionDialog keeps its previous value.
     */
    public void changeResolution() {
        mAdapterRight.isEnable = false;
        Log.i("TAG_2000W", "changeResolution " + ETGlobal.mDips);
        mAdapterRight.notifyDataSetChanged();
        mPresenter.changeResolution();
        showEnhanceImageQuality(mPresenter.canShowEnhanceImageQuality() && ETVersion.shouldShowEnhanceImageQuality());
        if (cameraType.getShouldShowImageProportion()) {
            resettingResolutionDialog = MAlertWithoutBtnDialog.makeText(this, R.string.str_setting_resolution_proportion);
        } else if (cameraType.getShouldAddResolutionAndFrameRate()) {
            resettingResolutionDialog = MAlertWithoutBtnDialog.makeText(this, R.string.str_setting_resolution);
        }
        // After 3000 ms the list is unlocked on the main thread, unless something else has already
        // set isEnable back to true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ETGlobal.runOnMainThreadSure(new Runnable() {
                    @Override
                    public void run() {
                        if (!mAdapterRight.isEnable) {
                            mAdapterRight.isEnable = true;
                            com.hezb.hplayer.util.Log.i("notifyDataSetChanged", "videoDidStart");
                            mAdapterRight.notifyDataSetChanged();
                        }
                    }
                });
            }
        }, 3000);

    }

    /**
     * Does nothing until the SurfaceView reference holds a live view. The mIsZoomIn flag flips
     * only after the layout change has been applied.
     */
    private void zoom() {
        if (this.sSurfaceView == null || this.sSurfaceView.get() == null) {
            return;
        }
        if (mIsZoomIn) {                   //还原
            mViews.get(TWO_SCALE_BUTTON_ID).setBackgroundResource(R.drawable.ic_zoom_in);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) mCurInScreenWidth, (int) mCurInScreenHeight);
            params.gravity = Gravity.CENTER;
            mSurfaceViewLayout.setLayoutParams(params);
            // Restoring centres the area horizontally at the top: with ETGlobal.W 1920 and width
            // 1200, left is (1920−1200)/2 = 360 and right is 1560.
            int left = (ETGlobal.W - (int) mCurInScreenWidth) / 2;
            mSurfaceViewLayout.setLeft(left);
            mSurfaceViewLayout.setRight((int) (left + mCurInScreenWidth));
            mSurfaceViewLayout.setTop(0);
            mSurfaceViewLayout.setBottom((int) mCurInScreenHeight);
            mSurfaceViewLayout.setX(left);
            mSurfaceViewLayout.setY(0);
            scaleView.setScale(1.0f);
        } else {//放大
            mViews.get(TWO_SCALE_BUTTON_ID).setBackgroundResource(R.drawable.ic_zoom_out);

            int netWidth = 0, netHeight = 0;
            // Enlarges to 1.5× and then corrects one side to keep the current aspect ratio. With W
            // 1920, H 1080 (defRate ≈ 1.78) and a 1200×600 area (curRate 2.0 > defRate), width
            // becomes 1800 and height becomes ceil(1800/2.0) = 900. A zero height falls back to
            // defRate, so no correction is made.
            float defRate = ((float) ETGlobal.W) / ETGlobal.H;
            float curRate = 0.0f;
            if (mCurInScreenHeight > 0) {
                curRate = mCurInScreenWidth / mCurInScreenHeight;
            } else {
                curRate = defRate;
            }
            netWidth = (int) (mCurInScreenWidth * 1.5f);
            netHeight = (int) (mCurInScreenHeight * 1.5f);
            if (curRate != defRate) {
                if (curRate > defRate) {
                    netHeight = (int) Math.ceil(netWidth / curRate);
                } else {
                    netWidth = (int) Math.ceil(netHeight * curRate);
                }
            }
            Log.i("BoardView", "cur width " + ETGlobal.W + " net width " + netWidth);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(netWidth, netHeight);
            params.gravity = Gravity.CENTER;
            mSurfaceViewLayout.setLayoutParams(params);
            // The measuring scale is told the zoom factor so that its readings stay matched to the
            // enlarged image.
            scaleView.setScale(1.5f);
        }
        mIsZoomIn = !mIsZoomIn;
    }

    /**
     * Toggles the global image-quality priority and saves it. On Samsung devices the activity is
     * recreated instead of being updated in place.
     */
    private void touchOnImageQualityFirst() {
        ETGlobal.isImageQualityPriority = !ETGlobal.isImageQualityPriority;
        if (Tools.Companion.isSamsung()) {
            mSave.edit().putBoolean("ImageQualityPriority", ETGlobal.isImageQualityPriority).apply();
            recreate();
            System.gc();
        } else {
            if (ETGlobal.isImageQualityPriority) {
                mViews.get(RECORD_BUTTON_ID).setAlpha(1.0f);
            } else {
                // Leaving quality priority first undoes any zoom and then hides the zoom button.
                // The record button at alpha 0.5 pairs with canRecord() refusing, as handled in
                // record().
                if (mIsZoomIn) {  //	先还原缩放
                    zoom();
                }
                mViews.get(TWO_SCALE_BUTTON_ID).setVisibility(View.GONE);
                mViews.get(RECORD_BUTTON_ID).setAlpha(0.5f);
            }
            int id = ETVersion.getImageQualityResourceId();
            mViews.get(IMAGE_QUALITY_FIRST_BUTTON_ID).setBackground(ETGlobal.getThemeDrawable(this, id));
            mSave.edit().putBoolean("ImageQualityPriority", ETGlobal.isImageQualityPriority).apply();
            // The presenter switch runs on the cache pool, so the UI updates and the saved
            // preference come before the camera actually changes.
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {
                    mPresenter.switchImageQuality(ETGlobal.isImageQualityPriority);
                }
            });
        }
    }

    private void flip() {
        mPresenter.flip();
    }

    private void mirror() {
        mPresenter.mirror();
    }

    private void rotate180() {
        mPresenter.rotate180();
    }

    /*
     * Drives the camera preview screen: it implements UcamContract.View so UcamPresenter can report
     * connection, decoding, recording and snapshot events, and it updates buttons held in mViews in
     * response. A snapshot runs in a fixed order: snapshot() disables the snapshot button and asks the
     * presenter to capture, then the presenter calls snapshotWithDrawing or takePhotoFailed.
     * snapshotWithDrawing merges the DrawPresenter overlay and the scale bar into the picture, saves
     * it, may post an EventBus message, offers a rename dialog or opens the editor, and then
     * re-enables the button. The microscope mode spinner is a header on the left list, rebuilt by
     * updateMicroscopeModeSelector.
     */

    @Override
    public void setRotateButtonTitle(final String title) {
        // The view under key 4 is cast to RoomBtn; a missing entry or a view of another type is
        // caught and only logged.
        try {
            ((RoomBtn) mViews.get(ROTATE_ANGLE_BUTTON_ID)).setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRecordProgress(int msg) {
        // While recording is in progress the button under key 6 is dimmed to half alpha and
        // disabled; setRecordFinish reverses both.
        mViews.get(RECORD_BUTTON_ID).setAlpha(0.5f);
        mViews.get(RECORD_BUTTON_ID).setEnabled(false);

    }

    @Override
    public void setRecordFinish() {
        mViews.get(RECORD_BUTTON_ID).setAlpha(1f);
        mViews.get(RECORD_BUTTON_ID).setEnabled(true);
    }

    public void setButtonEnable(int id, boolean isEnable) {

        View view = mViews.get(id);
        if (view == null) {
            return;
        }
        // Alpha mirrors the enabled state: 1 when enabled, 0.5 when disabled.
        view.setAlpha(isEnable ? 1f : 0.5f);
        view.setEnabled(isEnable);

    }

    private void setSnapshotButtonEnabled(boolean isEnabled) {
        View views = mViews.get(SNAPSHOT_BUTTON_ID);
        // With no snapshot button registered the focus flag is cleared, so a stale value cannot
        // cause a focus request later.
        if (views == null) {
            shouldRestoreSnapshotFocus = false;
            return;
        }

        if (!isEnabled) {
            // Focus is captured only on the first disable; repeated disables while the flag is
            // already true do not overwrite it.
            if (!shouldRestoreSnapshotFocus) {
                shouldRestoreSnapshotFocus = views.hasFocus();
            }
            views.setEnabled(false);
            views.setAlpha(0.5f);
        } else {
            views.setEnabled(true);
            views.setAlpha(1f);
            // Focus is restored once and the flag is then cleared, so a second enable call only
            // re-enables the view.
            if (shouldRestoreSnapshotFocus) {
                views.requestFocus();
            }
            shouldRestoreSnapshotFocus = false;
        }
    }

    @Override
    public SharedPreferences getSharePreference() {
        if (mSave == null)
            initSharePreference();
        return mSave;
    }

    @Override
    public void failToDecodeMain(boolean canReset) {
        Log.i("UcamPresenter", "failToDecodeMain");

        mViews.get(IMAGE_QUALITY_FIRST_BUTTON_ID).setVisibility(View.GONE);

        mViews.get(TWO_SCALE_BUTTON_ID).setVisibility(View.GONE);

        // Image quality priority is turned off and the off value is saved, so the setting holds
        // after a restart.
        ETGlobal.isImageQualityPriority = false;
        mSave.edit().putBoolean("ImageQualityPriority", ETGlobal.isImageQualityPriority).apply();
        if (canReset) {
            // On devices picked out by the Tools device check the whole activity is recreated
            // instead of switching quality in place.
            if (Tools.Companion.isSamsung()) {
                recreate();
                System.gc();
                return;
            }

            // Zooming back out before the switch keeps the view in its normal state while the
            // stream is reconfigured.
            if (mIsZoomIn) {
                zoom();
            }

            // The quality switch runs on a cached background thread instead of the UI thread.
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {
                    mPresenter.switchImageQuality(ETGlobal.isImageQualityPriority);
                }
            });
        }

    }

    @Override
    public void failToDecodeSub() {
        if (isFinishing() || isDestroyed()) return;
        if (shouldDecodeFail) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MAlertDialog.makeText(UcamActivity.this, getString(R.string.str_could_not_preview), "ok");
                    shouldDecodeFail = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void connectCameraFail() {
        // Callbacks may arrive after the activity is closing; showing a dialog then is skipped.
        if (isFinishing() || isDestroyed()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one failure dialog is shown at a time; its button clears the field and
                    // finishes the activity, returning to the previous screen.
                    if (confirmDialog == null) {
                        confirmDialog = MAlertDialog.makeText(UcamActivity.this, getString(R.string.connect_camera_fail), getString(R.string.back_to_homepage), new Runnable() {
                            @Override
                            public void run() {
                                confirmDialog = null;
                                finish();
                            }
                        });
                        confirmDialog.setCanceledOnTouchOutside(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void connectStillGoing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastCompat.makeText(UcamActivity.this, getString(R.string.still_connecting), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void videoDidStart() {
        try {
            // Once video is running, both the connection failure dialog and the resolution reset
            // dialog are dismissed and their fields cleared.
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
            if (resettingResolutionDialog != null) {
                resettingResolutionDialog.dismiss();
                resettingResolutionDialog = null;
            }
            // The right-hand adapter is re-enabled only after a 2000 ms delay, and on the main
            // thread, before the list is redrawn.
            if (!mAdapterRight.isEnable) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                mAdapterRight.isEnable = true;
                                Log.i("notifyDataSetChanged", "videoDidStart");
                                mAdapterRight.notifyDataSetChanged();
                            }
                        });

                    }
                }, 2000);
            }

            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    if (mIsPhotoParameterShow) {
                        hideParameterView();
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("handleData", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode
                + ", data = " + data);
        // Request 1001 re-enables buttons 34 and 31 only when it did not return RESULT_OK; the
        // other requests act only on RESULT_OK, except 9002 which acts on any result.
        if (requestCode == 1001 && resultCode != RESULT_OK) {
            setButtonEnable(RECORD_SCREEN_ID, true);
            setButtonEnable(DEPTH_FUSHION_BUTTON_ID, true);
        } else if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            mDrawPresenter.selectBitmap(data);
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            ETGlobal.exportSnapshotToAlbum(imagePath);
        } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            Log.i("onActivityResult", "REQUEST_VIDEO_CAPTURE");
        } else if (requestCode == REQUEST_CODE_DEPTH) {
            // After request 9002 the right list is redrawn, and camera parameters are fetched
            // again only while the parameter button (key 9) exists and is hidden.
            if (mAdapterRight != null)
                mAdapterRight.notifyDataSetChanged();
            View view = mViews.get(PHOTO_PARAMETER_BUTTON_ID);
            if (view != null && view.getVisibility() == View.GONE) {
                mPresenter.getCameraParams(false);
            } else {
                Log.i("handleData", "onActivityResult: parameter button is unavailable or visible");
            }
        }
    }
    /**
     * snapshot operation.
     */

    private void snapshot() {
        //make button unavailable
        setSnapshotButtonEnabled(false);
        //take snapshot
        VoicePlayManager.getInstance(UcamActivity.this).playSnapshotSound();

        // The button stays disabled until snapshotWithDrawing or takePhotoFailed re-enables it,
        // which blocks a second capture while one is in progress.
        Log.v("SNAPSHOT", "snapshot start");
        mPresenter.snapshot();

    }

    @Override
    public void snapshotWithDrawing(String path) {
        Log.v("SNAPSHOT", "snapshotWithDrawing start ");
        // The existence check only logs; decoding goes ahead either way, and a failed decode
        // returns null, which the overload below reports as a failed photo.
        if (new File(path).exists()) {
            Log.i("Ucam2Activity", path + " exists");
        } else {
            Log.i("Ucam2Activity", path + " not exists");
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // ARGB_8888 keeps full colour and alpha, matching the canvas config createBitmap draws
        // into.
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bm = BitmapFactory.decodeFile(path, opt);
        snapshotWithDrawing(bm, path);
    }

    @Override
    public void snapshotWithDrawing(android.graphics.Bitmap bitmap, String snapshotPath) {
        // A null bitmap ends the method here, so nothing is saved and no event is posted; the
        // failure path re-enables the button.
        if(bitmap == null) {
            takePhotoFailed();
            return;
        }
        // The merged image overwrites the original file at snapshotPath, and the path saveBitmap
        // returns is the one posted over EventBus.
        String imagePath = combineScaleView(bitmap, snapshotPath);
       if(shouldPostEvent) {
            Message message = new Message();
            message.what = 9035;
            message.obj = imagePath;

            EventBus.getDefault().post(message);
            shouldPostEvent = false;
        }
        Log.v("SNAPSHOT", "snapshotWithDrawing done ");
        // Renaming takes precedence; the editor is opened directly only when renaming is off,
        // otherwise the rename dialog opens it after a rename.
        if(ETVersion.renameAfterTakePhoto()) {
            showRenameDialog(snapshotPath);
        } else if(ETVersion.goToEditorAfterTakePhoto()) {
            gotoPhotoEditor(snapshotPath);
        }

        // Re-enabling always goes through the main thread, because this callback can arrive on a
        // worker thread.
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                setSnapshotButtonEnabled(true);
            }
        });
    }

    @Override
    public void takePhotoFailed() {
        Log.i("MJCamera", "takePhotoFailed");
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                Log.i("MJCamera", "takePhotoFailed222");
                showToast(R.string.tips_failed_to_take_photo);
                setSnapshotButtonEnabled(true);
            }
        });
    }

    private void gotoPhotoEditor(final String path){
            // The Handler is bound to the calling thread's looper, and the 100 ms delay runs the
            // editor launch after the current UI work; SINGLE_TOP reuses the editor if it is
            // already on top.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(UcamActivity.this,ShowPhotoFullActivity.class);
                    android.util.Log.v("ETAVI","in ucam "+path);
                    intent.putExtra("url", path);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            },100);

    }

    private void showRenameDialog(String snapshotPath) {
        final RenameDialog mConfirmDialog = new RenameDialog(this);
        mConfirmDialog.toggleInput(true);
        mConfirmDialog.setCancelable(false);
        mConfirmDialog.setCanceledOnTouchOutside(false);
        String oriFileName = ETGlobal.getFileNameFromFullPath(snapshotPath);
        // Expects the file name to contain a dot; the suggested name is everything before the
        // first dot, so "0012.jpg" suggests "0012".
        String oriNumberString = oriFileName.substring(0, oriFileName.indexOf("."));
        mConfirmDialog.oriNumberString=oriNumberString;
        mConfirmDialog.oriDateString = ETGlobal.newFileName();
        mConfirmDialog.config(getString(R.string.photo_naming),
                oriNumberString,
                getString(R.string.cancel),
                getString(R.string.ok),
                //cancel
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSnapshotButtonEnabled(true);
                        mConfirmDialog.dismiss();
                    }
                },
                //ok
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = mConfirmDialog.getInput();
                        // An empty name shows a toast and leaves the dialog open so the user can
                        // retry.
                        if (TextUtils.isEmpty(name)) {
                            ToastCompat.makeText(UcamActivity.this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // New names always go into ETGlobal.userImagePath() with a .jpg extension,
                        // whatever folder the snapshot was saved in.
                        String newPath = ETGlobal.userImagePath() + File.separator + name + ".jpg";
                        final File newFile = new File(newPath);
                        // Keeping the same name skips the rename and goes straight to the editor;
                        // a different name that already exists is rejected with the dialog left
                        // open.
                        if (!snapshotPath.contentEquals(newPath)) {
                            if (newFile.exists()) {
                                ToastCompat.makeText(UcamActivity.this, getString(R.string.name_exists), Toast.LENGTH_LONG).show();
                                return;
                            }
                            AlbumContentUtil.getUtil().renamePhotoRecord(snapshotPath, newPath);
                            ToastCompat.makeText(UcamActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG).show();

                        }
                        gotoPhotoEditor(newPath);
                        setSnapshotButtonEnabled(true);
                        mConfirmDialog.dismiss();
                    }
                }
        );
        mConfirmDialog.show();
        Log.v("SNAPSHOT", "showRenameDialog end ");
    }

    private String combineScaleView(final Bitmap bitmap, String snapshotPath) {
        // Without a drawing overlay the captured bitmap is saved unchanged; with one, the overlay
        // and scale bar are merged into a new bitmap first.
        Bitmap overlay = mDrawPresenter.toPicture();
        if(overlay != null) {
            Bitmap combine =  createBitmap(bitmap, overlay);
            return ETGlobal.saveBitmap(snapshotPath, combine);
        }
        return ETGlobal.saveBitmap(snapshotPath, bitmap);
    }

    private Bitmap scale(Bitmap bitmap , float ratio) {
        if(bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        // The filtered matrix scale gives a new bitmap of ratio times the original size, for
        // example 200x40 at ratio 1.5 becomes 300x60.
        Bitmap dstBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return dstBitmap;
    }

    private Bitmap createBitmap(Bitmap bg, Bitmap overlay) {
        if(bg == null) return null;
        int width = bg.getWidth();
        int height = bg.getHeight();

        float imageWidth = width;
        float imageHeight = height;
        float heightOffset = 0;
        // The overlay is drawn at screen size (ETGlobal.W by ETGlobal.H) and must be scaled to the
        // image; the scale is taken from the width when the image is wider than the screen,
        // otherwise from the height.
        float screenWidthRatio = (float)ETGlobal.W  / (float)ETGlobal.H;
        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(bg,  0, 0, null);
        float scale = 1;
        // Example: a 1920x1080 image on a 1280x720 screen has equal ratios, so the else branch
        // gives scale = 1080 / 720 = 1.5 and a heightOffset of (1920 - 1.5 * 1280) / 2 = 0.
        if(imageWidth / imageHeight > screenWidthRatio) {
            scale = (imageWidth / ETGlobal.W);
        } else {
            scale = (imageHeight / ETGlobal.H);
            heightOffset = (imageWidth - scale * (float)ETGlobal.W) / 2;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Log.i(UcamActivity.class.getSimpleName(), "water left " + heightOffset);
        // The overlay is scaled from the top-left origin with no translation, so it covers the
        // image from (0, 0).
        canvas.drawBitmap(overlay, matrix, null);

        // The scale bar is drawn only after it has been moved, or always when the OEM setting is
        // PTI.
        if (scaleView.getIsMove() || ETVersion.sOEM == ETVersion.OEM.PTI) {
            Bitmap bitmapShape = scale(
                    scaleView.toBitmap(),
                    scale);
            // Screen position is taken relative to the screen centre, scaled, then placed relative
            // to the image centre: with scale 1.5, W 1280, width 1920 and left 1000, left becomes
            // (1000 - 640) * 1.5 + 960 = 1500.
            float left = (scaleView.getLeft() - ETGlobal.W / 2) * scale + width / 2;
            float top = (scaleView.getTop() - ETGlobal.H / 2f) * scale + height / 2f;
            int ileft, iright;
            ileft = (int) left;
            iright = ileft + bitmapShape.getWidth();
            // keep the scale bar inside the image horizontally
            if (ileft < 0) {
                // Continuing the example, a 600 px wide bar at 1500 would end at 2100, past 1920,
                // so it is moved to 1920 - 600 = 1320; top is not clamped.
                ileft = 0;
            } else if (iright > width) {
                ileft = width - bitmapShape.getWidth();
            }

            canvas.drawBitmap(bitmapShape, ileft, top, null);

        }
        canvas.save();
        canvas.restore();
        return combined;
    }

    @Override
    public void refreshVideoResView() {
        // The first call creates the adapter and attaches it to the right list; later calls only
        // redraw it.
        if (mAdapterRight == null) {
            mAdapterRight = new AdapterListRight(this, ETGlobal.mDips);
            mListViewRight.setAdapter(mAdapterRight);
        } else {
            Log.i("notifyDataSetChanged", "refreshVideoParamsView2");
            mAdapterRight.notifyDataSetChanged();
        }
    }

    private void updateMicroscopeModeSelector() {
        int[] modes = mPresenter.microscopeModes();
        // A null mode list removes the header and drops the spinner, so a later non-null list
        // builds them again from scratch.
        if (modes == null) {
            if (microscopeModeHeader != null) {
                mListViewLeft.removeHeaderView(microscopeModeHeader);
                microscopeModeHeader = null;
                microscopeModeSpinner = null;
            }
            return;
        }

        boolean modesChanged = !Arrays.equals(microscopeModeValues, modes);
        microscopeModeValues = modes;

        // Creating the header always forces a label rebuild, because the new spinner has no
        // adapter yet.
        if (microscopeModeHeader == null) {
            microscopeModeHeader = new LinearLayout(this);
            microscopeModeHeader.setOrientation(LinearLayout.VERTICAL);
            int padding = ETTool.dip2px(this, 5);
            microscopeModeHeader.setPadding(0, padding, 0, padding);
            microscopeModeSpinner = new Spinner(this);
            microscopeModeSpinner.setBackgroundResource(R.drawable.tv_focus_selector);
            microscopeModeHeader.addView(microscopeModeSpinner);
            mListViewLeft.addHeaderView(microscopeModeHeader);
            modesChanged = true;
        }

        // The listener is detached so setting the adapter and selection below does not run the
        // switch logic through a stale listener.
        microscopeModeSpinner.setOnItemSelectedListener(null);

        if (modesChanged) {
            // Build label list; the first entry is an empty placeholder
            List<String> labels = new ArrayList<>();
            labels.add("");
            for (int i = 0; i < modes.length; i++) {
                // Entries equal to 0x10 get the high colour temperature label wherever they sit;
                // otherwise the label depends on position, so {1, 0x10, 5} gives "", biological,
                // high colour temperature, fluorescence.
                if (modes[i] == 0x10) {
                    labels.add(getString(R.string.microscope_type_high_color_temperature));
                } else if (i == 0) {
                    labels.add(getString(R.string.microscope_type_biological));
                } else if (i == 1) {
                    labels.add(getString(R.string.microscope_type_industrial));
                } else {
                    labels.add(getString(R.string.microscope_type_fluorescence));
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, R.layout.microscope_mode_spinner_item, labels) {
                @Override
                public android.view.View getDropDownView(int position, android.view.View convertView,
                                                         android.view.ViewGroup parent) {
                    if (position == 0) {
                        // First item is the empty placeholder — hide it
                        android.view.View dummy = new android.view.View(UcamActivity.this);
                        // A zero-height, gone view keeps position 0 in the adapter while hiding it
                        // from the dropdown list.
                        dummy.setLayoutParams(new android.widget.AbsListView.LayoutParams(1, 0));
                        dummy.setVisibility(android.view.View.GONE);
                        return dummy;
                    }
                    // Pass null convertView so super inflates with our custom dropdown layout
                    return super.getDropDownView(position, null, parent);
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    return position != 0; // placeholder item is not selectable
                }
            };
            adapter.setDropDownViewResource(R.layout.microscope_mode_dropdown_item);
            microscopeModeSpinner.setAdapter(adapter);
        }

        int currentWorkMode = mPresenter.getWorkMode();
        int sel = 0; // placeholder when mode not yet determined
        // The selection is offset by one for the placeholder: with modes {1, 0x10, 5} and current
        // mode 5, sel is 3; an unknown mode leaves sel at 0, the blank placeholder.
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == currentWorkMode) {
                sel = i + 1; // +1 offset for the placeholder entry
            }
        }
        microscopeModeSpinner.setSelection(sel);
        // The spinner accepts input only when no switch is running and the presenter reports a
        // work mode of 0 or more.
        microscopeModeSpinner.setEnabled(!microscopeSwitching && currentWorkMode >= 0);

        // The listener is attached after setSelection; if that selection is reported, re-picking
        // the current mode returns early below.
        microscopeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) return; // placeholder selected — ignore
                if (microscopeSwitching || microscopeModeValues == null) return;
                // Position maps back to a mode code by removing the placeholder offset: position 2
                // with {1, 0x10, 5} gives 0x10.
                final int mode = microscopeModeValues[position - 1];
                int current = mPresenter.getWorkMode();
                if (mode == current) return;

                // Lock spinner during switch
                microscopeSwitching = true;
                microscopeModeSpinner.setEnabled(false);

                // Lock all camera parameter buttons during mode switch
                setCameraParamLockingActual(true, false);

                microscopeSwitchDialog = MAlertDialog.makeText(UcamActivity.this,
                        getString(R.string.str_mode_switching),
                        "OK");
                // Both callbacks post beginMicroscopeReconnect(mode) to the main handler, so the
                // reconnect step runs whether the switch reports success or failure.
                mPresenter.switchMicroscopeMode(mode, new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                beginMicroscopeReconnect(mode);
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                beginMicroscopeReconnect(mode);
                            }
                        });
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /*
     * Shows the live camera stream with its overlay of controls, and fits the video surface to the
     * stream's aspect ratio. The presenter drives it through UcamContract.View callbacks such as
     * refreshVideoParamsView, updateVideoSize and setCameraParamLocking. Callbacks that may arrive off
     * the UI thread hop to the main thread before they touch views. A microscope mode switch runs as a
     * guarded sequence: beginMicroscopeReconnect stops the stream, reconnects after a delay and arms a
     * timeout, and finishMicroscopeSwitch ends it exactly once. onResume starts video on a worker
     * thread, and onDestroy clears callbacks, the shared item list and the listener registrations.
     */

    /**
     * Re-syncs the slice mode radios and the left parameter list with the presenter's current
     * values.
     */
    @Override
    public void refreshVideoParamsView() {
        updateMicroscopeModeSelector();

        Log.i("UI_REFRESH_DEBUG", "UcamActivity.refreshVideoParamsView() called");
        // The DF option is shown only when the presenter allows it. Presenter slice mode 7 checks
        // bf_gn, 8 checks df, and any other value falls back to bf_gd.
        if (sliceModeRadioGroup != null) {
            ((RadioButton) sliceModeRadioGroup.findViewById(R.id.df)).setVisibility(mPresenter.canShowSliceModeDF() ? View.VISIBLE : View.GONE);
            switch (mPresenter.getSliceMode()) {
                case 7:
                    ((RadioButton) sliceModeRadioGroup.findViewById(R.id.bf_gn)).setChecked(true);
                    break;
                case 8:
                    ((RadioButton) sliceModeRadioGroup.findViewById(R.id.df)).setChecked(true);
                    break;
                default:
                    ((RadioButton) sliceModeRadioGroup.findViewById(R.id.bf_gd)).setChecked(true);
                    break;
            }
            // Skips the check animation, so a programmatic refresh does not look like a user tap.
            sliceModeRadioGroup.jumpDrawablesToCurrentState();
        }
        // The adapter is built on the first call over the shared ETGlobal.items list; later calls
        // only notify it that the data changed.
        if (mAdapterLeft == null) {
            mAdapterLeft = new AdapterListLeft(this, mSyshttpModel, ETGlobal.items);
            mAdapterLeft.setListView(mListViewLeft);
            mListViewLeft.setAdapter(mAdapterLeft);
        } else {
            Log.i("UI_REFRESH_DEBUG", "UcamActivity.refreshVideoParamsView() - calling notifyDataSetChanged() on mAdapterLeft");
            Log.i("notifyDataSetChanged", "refreshVideoParamsView1");
            mAdapterLeft.notifyDataSetChanged();
        }
    }

    /**
     * Runs only while a switch is flagged and the activity is alive. It stops the stream, waits 8
     * s, then asks the presenter to reconnect. The reconnect callback counts the switch as failed
     * when the reported work mode differs from expectedMode.
     */
    private void beginMicroscopeReconnect(final int expectedMode) {
        if (!microscopeSwitching || isFinishing() || isDestroyed()) {
            return;
        }

        mPresenter.prepareMicroscopeReconnect();
        mPresenter.stopLive();

        // The flag and lifecycle are checked again inside the runnable because the switch may have
        // ended or the activity finished during the 8 s wait.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!microscopeSwitching || isFinishing() || isDestroyed()) {
                    return;
                }

                mPresenter.reconnectAfterMicroscopeSwitch(new Runnable() {
                    @Override
                    public void run() {
                        // the switch failed if the camera did not end up in the expected mode
                        finishMicroscopeSwitch(mPresenter.getWorkMode() != expectedMode);
                    }
                });
            }
        }, 8000);
        // A 90 s watchdog. Whichever finishes first, the reconnect callback or this timeout,
        // clears microscopeSwitching, and the other then returns early from
        // finishMicroscopeSwitch.
        microscopeTimeout = new Runnable() {
            @Override
            public void run() {
                finishMicroscopeSwitch(true);
            }
        };
        handler.postDelayed(microscopeTimeout, 90000);
    }

    /**
     * Clears the flag before any other step, so a second call (the timeout after a reconnect, or
     * the reverse) returns at the guard.
     */
    private void finishMicroscopeSwitch(boolean failed) {
        if (!microscopeSwitching) {
            return;
        }

        microscopeSwitching = false;
        mPresenter.finishMicroscopeReconnect();
        if (microscopeTimeout != null) {
            handler.removeCallbacks(microscopeTimeout);
        }

        if (microscopeSwitchDialog != null && microscopeSwitchDialog.isShowing()) {
            microscopeSwitchDialog.dismiss();
        }
        // Passing false for updateMarkView re-enables the controls without changing view 9's
        // visibility or its mark entry.
        setCameraParamLockingActual(false, false);
        updateMicroscopeModeSelector();
        if (!failed) {
            // Only a successful switch triggers a camera search, with 10000 passed as its
            // argument.
            CameraSearcher.INSTANCE.search(10000);
        }
        if (failed) {
            ToastCompat.makeText(this, getString(R.string.microscope_switch_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets orientation 2 on the presenter, then starts video on a pooled thread. That thread
     * initialises the video view, sleeps 150 ms, and starts the live stream if auto-play is on or
     * the play button is hidden.
     */
    @Override
    protected void onResume() {
        Log.i("Ucam2Activity", "Run into activity onResume++");
        if (mPresenter != null) {
            mPresenter.setOrientation(2);
        }
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                UcamPresenter presenter = mPresenter;
                if (sSurfaceView != null && sSurfaceView.get() != null && presenter != null) {
                    presenter.initVideoView(getApplicationContext(), sSurfaceView.get(), rgbaExternalRender);
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // This check runs on the worker thread, after initVideoView has had 150 ms.
                    if (ETGlobal.shouldAutoPlay() || playButton.getVisibility() == View.GONE) {
                        presenter.startLive();
                    }
                }
            }
        });

        // Redraw failures are caught and logged so they cannot stop super.onResume from running.
        try {
            if (mDrawPresenter != null) {
                mDrawPresenter.redraw();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();

        // Focus is requested 1 s later, giving the layout time to settle.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestInitialFocus();
            }
        }, 1000);
    }

    /**
     * The switch flag is cleared first so any microscope runnable still queued returns early.
     * Pending messages on both handlers are then dropped.
     */
    @Override
    public void onDestroy() {
        microscopeSwitching = false;
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.finish();
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mRecoState = false;
        cancelBroadcastReceiver();
        Log.i("Ucam2Activity", "STOP DANIU onDestroy");
        // ETGlobal.items is the list the left adapter was built over, so clearing it empties that
        // shared data.
        if (ETGlobal.items != null) {
            ETGlobal.items.clear();
        }
        // The unregister key "Ucam2Activity" must match the key used when registering with the
        // SysSetModel service; any failure is logged and ignored.
        try {
            ((SysSetModel) DomainModel.getInstance().getServiceModel(DomainModel.SERVICE_SYS_SET)).unregister("Ucam2Activity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; events are ignored unless they concern the currently selected
     * camera and the views and presenter already exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareVersionUpdated(CameraSearcher.FirmwareVersionUpdated event) {
        if (event.getCamera() == CameraSearcher.INSTANCE.getSelectedCamera() && mPresenter != null && mListViewLeft != null) {
            updateMicroscopeModeSelector();
        }
    }

    /**
     * Toggles the media popup. A non-null popupWindow is dismissed, otherwise a new one is built.
     * The handlers inside the popup set the field to null after dismissing, and that is what lets
     * a later call build it again.
     */
    private void getMorePopup(int x, int y, String name) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        } else {
            initMorePopup(x, y, name);
        }
    }

    /**
     * Any touch on the popup's root view dismisses it and clears the field. Returning false lets
     * the touch continue to child buttons.
     */
    private void initMorePopup(int x, int y, String name) {
        View popupWindowView = getLayoutInflater().inflate(R.layout.media_list, null, false);
        popupWindow = newMediaListPopupWindow(popupWindowView);

        popupWindowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        Button bntPhoto = (Button) popupWindowView.findViewById(R.id.bntPhoto);
        bntPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // willDismiss is called before navigating away to the photo browser.
                mPresenter.willDismiss();
                goToPhotoBrowser();
                popupWindow.dismiss();
                popupWindow = null;
            }
        });

        Button bntVideo = popupWindowView.findViewById(R.id.bntVideo);
        // The video entry is always hidden here; the homework entry shows only when
        // ETVersion.isEduFull() holds.
        bntVideo.setVisibility(View.GONE);

        Button bntHomeWork = popupWindowView.findViewById(R.id.btn_homework);
        bntHomeWork.setVisibility(ETVersion.isEduFull() ? View.VISIBLE : View.GONE);
        bntHomeWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.willDismiss();
                Intent intent = new Intent(UcamActivity.this, ShowHomeworkActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
                popupWindow = null;
            }
        });
    }

    /**
     * Back finishes the activity. D-pad arrows or W/A/S/D pan the zoomable video layout one step.
     * Handled keys return true so the system does not process them again; other keys fall through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("Ucam2Activity", "paramInt " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_W) {
            Log.i("Ucam2Activity", "up");
            mSurfaceViewLayout.moveUp();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_S) {
            Log.i("Ucam2Activity", "down");
            mSurfaceViewLayout.moveDown();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_A) {
            Log.i("Ucam2Activity", "left");
            mSurfaceViewLayout.moveLeft();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_D) {
            Log.i("Ucam2Activity", "right");
            mSurfaceViewLayout.moveRight();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    @Override
    public Object doInBackground(byte[] bytes) {
        return new String(bytes);
    }

    /**
     * Applies one visibility state across the overlay. View 25 is skipped entirely and marked ids
     * are forced GONE. View 28 is shown only when state is VISIBLE and couldShowZoomBtn() holds.
     * Hiding also removes the calibration add control and makes the bottom bar transparent;
     * showing restores the themed background.
     */
    private void setViewsState(int state) {
        mRoomLevelIndicate.setVisibility(state);
        for (View v : mViews.values()) {
            if (v.getId() == SHOW_OR_HIDE_BUTTONS_BUTTON_ID) continue;

            if (!mListMarkVGoneViewsId.contains(v.getId()))
                if (v.getId() == TWO_SCALE_BUTTON_ID)
                    v.setVisibility(couldShowZoomBtn() && state == View.VISIBLE ? View.VISIBLE : View.GONE);
                else
                    v.setVisibility(state);
            else
                v.setVisibility(View.GONE);
        }
        if (state == View.GONE) {
            mDrawPresenter.hideAddCalibration();
            mBottomBar.setBackgroundColor(getResources().getColor(io.vov.vitamio.R.color.transparent));
        } else
            mBottomBar.setBackground(ETGlobal.getThemeDrawable(UcamActivity.this, R.attr.draw_view_background));
        mTopbar.setVisibility(state);
        if (couldShowScaleView)
            scaleView.setVisibility(state);
    }

    /**
     * The zoom button needs a non-CHIP, non-HTTP camera with image-quality priority and an
     * on-screen size already set by updateVideoSize. The stream must exceed the canvas by 1.5x in
     * either axis and have over 2.1 M pixels. With a 1920x1080 canvas, 2592x1944 passes (3888 >
     * 1920, about 5.04 M pixels), but 1280x720 fails (1920 and 1080 are not greater).
     */
    private boolean couldShowZoomBtn() {
        return !cameraType.isCHIPCCamera()
                && !isHttp()
                && ETGlobal.isImageQualityPriority &&
                mCurInScreenWidth > 0 && mCurInScreenHeight > 0 &&
                (mCurStreamWidth * 1.5f > ETGlobal.W || mCurStreamHeight * 1.5f > ETGlobal.H) && (mCurStreamWidth * mCurStreamHeight) > 2_100_000f;
    }

    /**
     * Adds the footer only once, since ListView would otherwise stack another footer on each call.
     * The invisible button takes up space with 10 px margins.
     */
    private void setLeftMenuFootView() {
        if (mListViewLeft.getFooterViewsCount() > 0)
            return;
        RelativeLayout mRelativeLayout = new RelativeLayout(this);
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Button button = new Button(this);
        button.setId(100);
        button.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;
        params.bottomMargin = 10;
        params.rightMargin = 10;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRelativeLayout.addView(button, params);
        mListViewLeft.addFooterView(mRelativeLayout);
    }

    /**
     * Records the stream size and, when width, height and ratio are all positive, resizes the
     * surface to fit the canvas. With canvas 1920x1080 (ratio about 1.78) and stream ratio 1.333,
     * the height-bound branch gives 1440x1080 and a scale margin of (1920-1440)/2+50 = 290.
     */
    @Override
    public void updateVideoSize(final float width, final float height, final float ratio, final boolean shouldUpdateUI) {
        if (!isVibrate && getIntent().getBooleanExtra("SHOULD_VIBRATE", false)) {
            vibrate();
            isVibrate = true;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous ratio must be read before the fields are overwritten below, so it
                // can be compared with the new ratio.
                float lastRadio = ratio;
                if (mCurStreamWidth > 0 && mCurStreamHeight > 0) {
                    lastRadio = mCurStreamWidth / mCurStreamHeight;
                }
                boolean updateWidth = width > 0;
                if (updateWidth) {
                    mCurStreamWidth = width;
                }
                boolean updateHeight = height > 0;
                if (updateHeight) {
                    mCurStreamHeight = height;
                }
                // The width is recomputed as height times ratio, so the stored stream width
                // follows the reported ratio rather than the raw width.
                if (updateWidth && updateHeight && !(ratio <= 0)) {
                    mCurStreamWidth = mCurStreamHeight * ratio;

                    // 画框裁剪框
                    mDrawPresenter.updateStreamSize(mCurStreamWidth, mCurStreamHeight);
                    showCalibrationButton(true);

                    Log.i("updateVideoSize", "mCurStreamWidth:" + mCurStreamWidth);
                    Log.i("updateVideoSize", "mCurStreamHeight:" + mCurStreamHeight);
                    Log.i("updateVideoSize", "vRatio:" + ratio);

                    // 真实画布尺寸
                    int lw = ETGlobal.W;
                    int lh = ETGlobal.H;
                    float screenVWRatio = (float) lw / lh;

                    // 实际画面尺寸
                    int newVWidth, newVHeight;
                    if (ratio > screenVWRatio) {
                        newVHeight = (int) ((float) lw / ratio);
                        newVWidth = lw;
                    } else {
                        newVWidth = (int) (ratio * (float) lh);
                        newVHeight = lh;
                    }
                    int floatScaleRight = (lw - newVWidth) / 2 + 50;

                    Log.i("updateVideoSize", "screenRatio:" + screenVWRatio);
                    Log.i("updateVideoSize", "vRatio:" + ratio);
                    Log.i("updateVideoSize", "lw:" + lw);
                    Log.i("updateVideoSize", "lh:" + lh);
                    Log.i("updateVideoSize", "newVWidth:" + newVWidth);
                    Log.i("updateVideoSize", "floatScaleRight:" + floatScaleRight);
                    Log.i("updateVideoSize", "shouldUpdateUI:" + shouldUpdateUI);
                    Log.i("updateVideoSize", "lastRatio:" + lastRadio);
                    // The layout is only replaced when the UI should update and something differs:
                    // the ratio from the screen's, the canvas from the stream size, or the
                    // previous ratio from the new one. Otherwise the video is taken as filling the
                    // whole canvas.
                    if (shouldUpdateUI && (ratio != screenVWRatio || lw != width || lh != height || lastRadio != ratio)
                    ) {
                        Log.i("updateVideoSize", "newVWidth:" + newVWidth);
                        Log.i("updateVideoSize", "newVHeight:" + newVHeight);

                        mCurInScreenWidth = newVWidth;
                        mCurInScreenHeight = newVHeight;
                        FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(newVWidth, newVHeight);
                        para.gravity = Gravity.CENTER;

                        mSurfaceViewLayout.setLayoutParams(para);
                        Log.i("updateVideoSize", "apply new aptio");
                    } else {
                        mCurInScreenWidth = lw;
                        mCurInScreenHeight = lh;
                    }

                    // A scale view the user has dragged keeps its position; only an unmoved one is
                    // realigned to the video's right edge.
                    if (!scaleView.isMove()) {
                        RelativeLayout.LayoutParams rightLp = (RelativeLayout.LayoutParams) scaleView.getLayoutParams();
                        rightLp.rightMargin = floatScaleRight;
                        scaleView.setLayoutParams(rightLp);
                    }
                    mViews.get(TWO_SCALE_BUTTON_ID).setVisibility(couldShowZoomBtn() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * A disabled calibration button is drawn at half opacity rather than hidden.
     */
    @Override
    public void showCalibrationButton(boolean canShow) {
        ImageButton btn = mTopbar.findViewById(R.id.draw_calibration);
        btn.setAlpha((float) (canShow ? 1.0 : 0.5));
        btn.setEnabled(canShow);
    }

    /**
     * Hides the surface and shows an alert on the UI thread. It is skipped when the activity is
     * finishing, and exceptions are logged so a closing window cannot crash it.
     */
    @Override
    public void validateCameraFailed() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sSurfaceView != null && sSurfaceView.get() != null) {
                        sSurfaceView.get().setVisibility(View.GONE);
                    }

                    MAlertDialog.makeText(UcamActivity.this, getString(R.string.str_camera_validation_failed), "ok");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The persistent variant: it also updates button 9's mark entry and visibility.
     * setCameraParamLockingTemp only toggles enablement.
     */
    @Override
    public void setCameraParamLocking(final boolean isLocking) {
        Log.i("UcamHttpPresenter", "setCameraParamLocking " + isLocking);
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                setCameraParamLockingActual(isLocking, true);
            }
        });
    }

    @Override
    public void setCameraParamLockingTemp(final boolean isLocking) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                setCameraParamLockingActual(isLocking, false);
            }
        });
    }

    /**
     * Locking first hides an open parameter panel, then disables button 9, the adapter's sliders,
     * every slice mode radio and the reset button. Unlocking enables them again.
     */
    private void setCameraParamLockingActual(final boolean isLocking, boolean updateMarkView) {
        // Logs the caller's stack at debug level, to trace which path changed the lock.
        Log.d("handleData", android.util.Log.getStackTraceString(new Exception()));
        Log.i("handleData", "setCameraParamLockingActual " + isLocking + " " + updateMarkView);

        if (isLocking) {
            if (mIsPhotoParameterShow) {
                hideParameterView();
            }
        }
        if (updateMarkView) {
            Log.i("UcamHttpPresenter", "setCameraParamLockingActual " + isLocking);
            setMarkVId(isLocking, PHOTO_PARAMETER_BUTTON_ID);
            mViews.get(PHOTO_PARAMETER_BUTTON_ID).setVisibility(isLocking ? View.GONE : View.VISIBLE);
        }
        setButtonEnable(PHOTO_PARAMETER_BUTTON_ID, !isLocking);

        if (mAdapterLeft != null) {
            mAdapterLeft.mIsSliderEnable = !isLocking;
            Log.i("notifyDataSetChanged", "setCameraParamLockingActual");
            mAdapterLeft.notifyDataSetChanged();
        }

        // Each child is disabled one by one, because setEnabled on a ViewGroup does not reach its
        // children.
        if (sliceModeRadioGroup != null) {
            sliceModeRadioGroup.setEnabled(!isLocking);
            for (int i = 0; i < sliceModeRadioGroup.getChildCount(); ++i) {
                sliceModeRadioGroup.getChildAt(i).setEnabled(!isLocking);
            }
        }

        mParameterLayout.findViewById(R.id.setting_reset).setEnabled(!isLocking);
    }

    /*
     * Hosts the camera live-view screen. It picks an HTTP or standard presenter from the launching
     * intent's camera type. Integer-coded event-bus messages arrive on the main thread and drive the
     * UI: blinking question and arrow buttons, battery display, frame-rate statistics, lock states and
     * closing the screen. Calibration entries arrive as a file path, are rescaled to the current
     * stream height and are added to the shared calibration list. The presenter hands in surface
     * views, which are swapped into the zoomable layout, and the measuring scale reports drags that
     * are turned into absolute margins.
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        Log.i("banMessage", "ucam receive msg  " + msg.what);
        if (ETVersion.isLab() && msg.what == 9051) {
            // Version-gated: this branch is reachable only in the lab build, and the code is
            // checked before the selection is read.
            CameraSearcher.Camera selectedCamera = CameraSearcher.INSTANCE.getSelectedCamera();
            if (selectedCamera == null) {
                isCameraSelectionStale = true;
            } else {
                applySelectedCamera(selectedCamera);
            }
        } else if (ETVersion.isEDU() && msg.what == 9001) {
            if (msg.obj instanceof EDUApi.EDUDataStruct) {
                if (((EDUApi.EDUDataStruct) msg.obj).isLockVideoParamterCMD()) {
                    setCameraParamLockingTemp(((EDUApi.EDUDataStruct) msg.obj).isLockVideoParameter());
                }
            }
        } else if (msg.what == 9004 || msg.what == 9042) {
            startTextQuestionAnimation();
        } else if (msg.what == 9005 || msg.what == 9003) {
            if (!EDUChatAPI.getInstance().getHasNewMessage()) {
                stopTextQuestionAnimation();
            }
        } else if (msg.what == 9007) {
            mCameraName.setText(EDUApi.getCameraName());
        } else if (msg.what == 9008 || msg.what == 9031) {
            startTextQuestionAnimation();
            // The arrow starts blinking only while the menu is hidden, since that arrow is what
            // reveals it.
            if (mIsHide) {
                startArrowUpAnimation();
            }

        } else if (msg.what == 9009) {
            // The question button stops blinking only when neither a question nor a raised hand is
            // still pending in MainMenu.
            if (!MainMenu.mIsQuestion && !MainMenu.mIsHandsUp) {
                stopTextQuestionAnimation();
            }

        } else if (msg.what == 9013) {
            Log.i(CalibrationDataList.class.getSimpleName(), "should redraw");
            if (KoPaApplication.getAppContext().getCurActivity() == this) {
                Log.i(CalibrationDataList.class.getSimpleName(), "will redraw");
                mDrawPresenter.redraw();
            }
        } else if (msg.what == 9014) {
            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    Log.i("notifyDataSetChanged", "EVENT_CAMERA_PARAMETER_DID_UPDATE");
                    mAdapterLeft.notifyDataSetChanged();
                }
            });
        } else if (msg.what == 9017) {
            if (KoPaApplication.getAppContext().getCurActivity() == this) {
                mDrawPresenter.setStrokeWidth(ETGlobal.mDrawLineWidth);
            }
        } else if (msg.what == 9020) {
            if (msg.obj instanceof EDUApi.EDUDataStruct) {
                if (((EDUApi.EDUDataStruct) msg.obj).isLockHandsUpParamterCMD()) {
                    boolean lockAllVideo = ((EDUApi.EDUDataStruct) msg.obj).isLockHandsUp();
                    // One flag drives both the mark and the visibility: locked hides the hands-up
                    // button, unlocked shows it again.
                    if (mViews.get(R.id.btn_hands_up) != null) {
                        setMarkVId(lockAllVideo, R.id.btn_hands_up);
                        mViews.get(R.id.btn_hands_up).setVisibility(lockAllVideo ? View.GONE : View.VISIBLE);
                    }
                }
            }
        } else if (msg.what == 9034) {
            shouldPostEvent = true;
            snapshot();
        } else if (msg.what == 28) {
            // Hides the surface only while the weak reference still holds a view, then finishes
            // the presenter and clears it, so this branch calls finish at most once.
            if (sSurfaceView != null && sSurfaceView.get() != null) {
                sSurfaceView.get().setVisibility(View.GONE);
            }
            if (mPresenter != null) {
                mPresenter.finish();
                mPresenter = null;
            }
        } else if (msg.what == 9052) {
            String str = "打开";
            // arg1 == 1 keeps the first label; any other value, including 0, switches to the
            // second.
            if (msg.arg1 == 1) {
            } else {
                str = "关闭";
            }
            Log.e("TAG_CHCAMERA", "ETGlobal.EVENT_GET_SUBSTREAM_STATUS ");
            if (mViews.get(R.id.room_zoom_rtmp) != null) {
                Log.e("TAG_CHCAMERA", "ETGlobal.EVENT_GET_SUBSTREAM_STATUS text " + str);
                ((RoomBtn) mViews.get(R.id.room_zoom_rtmp)).setText(str);
            }
        } else if (msg.what == 9053) {
            connectCameraFail();
        } else if (msg.what == 99991) {
            H264Stream.PlaybackStats stats = null;
            if (msg.obj instanceof H264Stream.PlaybackStats) {
                stats = (H264Stream.PlaybackStats) msg.obj;
            }
            Log.i("zzn", "frame rates: render=" + msg.arg1 + ", input=" + msg.arg2);
                // With no PlaybackStats object only the two rates from arg1 and arg2 are shown;
                // otherwise duration, dropped and bad frame counts are appended and the rates are
                // printed with two decimals in Locale.US, e.g. 1.234 becomes "1.23%".
                if (stats == null) {
                    fpsTextView.setText("渲染: " + msg.arg1 + " fps\n输入: " + msg.arg2 + " fps");
                } else {
                    fpsTextView.setText("渲染: " + msg.arg1 + " fps\n输入: " + msg.arg2 + " fps"
                            + "\n时长: " + formatPlaybackDuration(stats.playbackDurationMs)
                            + "\n丢帧(估算): " + stats.droppedFrames
                            + "\n丢帧率(估算): " + String.format(Locale.US, "%.2f%%", stats.droppedFrameRate)
                            + "\n坏帧: " + stats.badFrames
                            + "\n坏帧率: " + String.format(Locale.US, "%.2f%%", stats.badFrameRate));
                }
        } else if (msg.what == 9059) {
            finish();
        } else if (msg.what == 9061) {
            if (msg.obj instanceof EDUApi.EDUDataStruct) {
                if (((EDUApi.EDUDataStruct) msg.obj).isLockLiveParamterCMD()) {
                    // Live is locked when it is not allowed; the screen closes only if lockLive
                    // for this camera's QR code returns true.
                    boolean isLockVideo = !((EDUApi.EDUDataStruct) msg.obj).isAllowLive();
                    if (isLockVideo) {
                        if (ETGlobal.lockLive(cameraType.getQrCode())) {
                            finish();
                        }
                    }
                }
            }
        } else if (msg.what == 16 || msg.what == 29) {
            // Closes only when a class is being given, giveClassActivity is set and this activity
            // is the current one; all three must hold.
            if (MainMenu.isGivingClass) {
                if (MainMenu.giveClassActivity != null) {
                    if (KoPaApplication.getAppContext().getCurActivity() == this) {
                        finish();
                    }
                }
            }
        } else if (msg.what == 9032) {
            receiveNewCalibration(msg);
        } else if (msg.what == 9169 || msg.what == 9170) {
            Log.i("BatteryHelper", "receive battery event " + msg.arg1 + " " + msg.arg2);
            // arg1 carries the battery level and arg2 == 1 means charging; the first event makes
            // the hidden battery view visible.
            boolean isCharging = msg.arg2 == 1;
            //设置界面
            if (mBatteryView != null) {
                mBatteryView.setBattery(msg.arg1);
                mBatteryView.showCharging(isCharging);
                mBatteryView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Reads the file path in msg.obj and adds each valid line as a calibration. Any failure along
     * the way is logged and stops only that file, or only that line for number errors. A toast is
     * shown only when at least one new entry was added.
     */
    public void receiveNewCalibration(Message msg) {
        try {
            Log.i("CALIBRATIONX", "receive new calibration");

            String filePathString = "";
            if (msg.obj != null) {
                filePathString = msg.obj.toString();
            }

            // A null obj becomes the empty string here, so both cases end in the same early
            // return.
            if (filePathString.isEmpty()) {
                Log.i("CALIBRATIONX", "file path is empty");
                return;
            }

            File file = new File(filePathString);
            if (!file.exists()) {
                Log.i("CALIBRATIONX", "file does not exist: " + filePathString);
                return;
            }

            String fileContent = readFileContent(file);
            if (fileContent == null || fileContent.isEmpty()) {
                Log.i("CALIBRATIONX", "file content is empty");
                return;
            }

            Log.i("CALIBRATIONX", "file content: " + fileContent);

            // Parse file content - each line is a calibration data entry
            String[] lines = fileContent.split("\n");
            int addedCount = 0;

            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                Log.i("CALIBRATIONX", "processing line: " + line);

                // Parse line format: id#name#position#pixelInterval#type#isPre3#originWidth#originHeight
                String[] parts = line.split("#");
                // String.split drops trailing empty strings, so a line ending in "#" yields fewer
                // than 8 parts and is skipped, as is any line with extra fields.
                if (parts.length != 8) {
                    Log.i("CALIBRATIONX", "invalid line format, expected 8 parts but got " + parts.length);
                    continue;
                }

                try {
                    // The teacher index is the last digit of the id
                    int teacherIndex = 0;
                    String idStr = parts[0];
                    if (idStr.length() > 0) {
                        // Only the final character counts: an id "T3" gives 3, while "Tx" fails to
                        // parse and falls back to 0. The value is used only in the log below.
                        String lastDigit = String.valueOf(idStr.charAt(idStr.length() - 1));
                        try {
                            teacherIndex = Integer.parseInt(lastDigit);
                        } catch (NumberFormatException e) {
                            teacherIndex = 0;
                        }
                    }

                    String name = parts[1];
                    float position = Float.parseFloat(parts[2]);
                    float pixelInterval = Float.parseFloat(parts[3]);
                    String type = parts[4];
                    int isPre3 = Integer.parseInt(parts[5]);
                    float originWidth = Float.parseFloat(parts[6]);
                    float originHeight = Float.parseFloat(parts[7]);

                    float curStreamWidth = mCurStreamWidth;
                    float curStreamHeight = mCurStreamHeight;
                    float maxStreamWidth = CalibrationDataList.getMaxStreamWidth();
                    float maxStreamHeight = CalibrationDataList.getMaxStreamHeight();

                    Log.i("CALIBRATIONX", "Teacher resolution: " + originWidth + "x" + originHeight +
                            ", Mobile resolution: " + curStreamWidth + "x" + curStreamHeight +
                            ", Max resolution: " + maxStreamWidth + "x" + maxStreamHeight);

                    // Both resolutions must be positive; this also prevents dividing by a zero
                    // originHeight.
                    if (curStreamWidth > 0 && curStreamHeight > 0 && originWidth > 0 && originHeight > 0) {
                        // Convert pixel interval according to the formula: pixelInterval / teacherHeight * mobileHeight
                        float convertedPixelInterval = pixelInterval / originHeight * curStreamHeight;
                        Log.i("CALIBRATIONX", "Converting pixels: " + pixelInterval + " -> " + convertedPixelInterval);

                        CalibrationDataList.CalibrationData calibrationData = new CalibrationDataList.CalibrationData(
                                name, type, position, convertedPixelInterval,
                                false, isPre3, curStreamWidth, curStreamHeight, maxStreamWidth, maxStreamHeight
                        );

                        // Check if calibration data already exists
                        boolean exists = false;
                        // Duplicates are found by CalibrationData.equals against the whole shared
                        // list, so resending the same file adds nothing and shows no toast.
                        List<CalibrationDataList.CalibrationData> existingList = CalibrationDataList.data();
                        if (existingList != null) {
                            for (CalibrationDataList.CalibrationData existing : existingList) {
                                if (existing.equals(calibrationData)) {
                                    Log.i("CALIBRATIONX", "calibration already exists: " + name);
                                    exists = true;
                                    break;
                                }
                            }
                        }

                        if (!exists) {
                            Log.i("CALIBRATIONX", "adding new calibration: " + name + " teacher index: " + teacherIndex);
                            CalibrationDataList.add(calibrationData);
                            addedCount++;
                        }
                    } else {
                        Log.i("CALIBRATIONX", "invalid resolution values - curStream: " + curStreamWidth + "x" + curStreamHeight +
                                ", teacher: " + originWidth + "x" + originHeight);
                    }
                } catch (NumberFormatException e) {
                    Log.i("CALIBRATIONX", "error parsing calibration data: " + e.getMessage());
                    continue;
                }
            }

            if (addedCount > 0) {
                showToast(R.string.calibration_received);
                Log.i("CALIBRATIONX", "Successfully added " + addedCount + " calibration(s)");
            }

        } catch (Exception e) {
            Log.i("CALIBRATIONX", "exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Negative input is clamped to zero before dividing. For example, 3725000 ms gives 3725 s,
	 * shown as 01:02:05. Hours are not capped, so very long sessions print more than two hour
	 * digits.
	 */
	private static String formatPlaybackDuration(long playbackDurationMs) {
		long totalSeconds = Math.max(0L, playbackDurationMs) / 1000L;
		long hours = totalSeconds / 3600L;
		long minutes = (totalSeconds % 3600L) / 60L;
		long seconds = totalSeconds % 60L;
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}

    /**
     * Decodes the file as UTF-8 and rebuilds it with "\n" after every line; readLine strips both
     * "\n" and "\r\n", so Windows line endings reach the caller's split normalised. Returns null
     * on IOException, which the caller treats like an empty file.
     */
    private String readFileContent(File file) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder content = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();

            return content.toString();
        } catch (IOException e) {
            Log.e("CALIBRATIONX", "error reading file: " + e.getMessage());
            return null;
        }
    }

    private void stopTextQuestionAnimation() {
        // The pending blink is removed before the normal icon is set, so a late runnable cannot
        // repaint the button afterwards.
        mHandler.removeCallbacks(textRunnable);
        mViews.get(TEXT_QUESTION_BUTTON_ID).setTag(R.id.tag_photo_text_question, "1");
        mViews.get(TEXT_QUESTION_BUTTON_ID).setBackgroundResource(R.drawable.ic_text_question_normal);
    }

    private void startTextQuestionAnimation() {
        mViews.get(TEXT_QUESTION_BUTTON_ID).setTag(R.id.tag_photo_text_question, "1");
        // Cancelling before posting means repeated start events keep a single blink cycle, with
        // its first step 500 ms later.
        mHandler.removeCallbacks(textRunnable);
        mHandler.postDelayed(textRunnable, 500);
    }

    private void startArrowUpAnimation() {
        mViews.get(SHOW_OR_HIDE_BUTTONS_BUTTON_ID).setTag(R.id.tag_arrow_up, "1");
        // Starts the arrow blink 100 ms later.
        mHandler.postDelayed(arrowUpRunnable, 100);
    }

    private void stopArrowUpAnimation() {
        // Removes the pending blink step, then restores the plain up-arrow icon.
        mHandler.removeCallbacks(arrowUpRunnable);
        mViews.get(SHOW_OR_HIDE_BUTTONS_BUTTON_ID).setTag(R.id.tag_arrow_up, "1");
        mViews.get(SHOW_OR_HIDE_BUTTONS_BUTTON_ID).setBackgroundResource(R.drawable.icon_arrow_up);
    }

    @Override
    protected UcamPresenter createPresenter() {
        cameraType = (CameraType) getIntent().getSerializableExtra("CAMERA_TYPE");
        Log.i("CameraSearcher", "createPresenter intent cameraType=" + cameraType
                + " isLab=" + ETVersion.isLab()
                + " isHttp=" + ETGlobal.isHttp()
                + " hasIris=" + ETGlobal.hasIris);
        if ((cameraType.isHttpCamera() || !(cameraType != CameraType.UNKNOWN && (cameraType != CameraType.IPC_IMX412_12mp_std || !ETVersion.preferHttp())) && ETGlobal.isHttp() && ETGlobal.hasIris) && ETVersion.isLab()) {
            Log.i("UcamActivity", "createPresenter choose UcamHttpPresenter for cameraType=" + cameraType);
            return new UcamHttpPresenter(getApplicationContext(), getIntent(), this);
        } else {
            Log.i("UcamActivity", "createPresenter choose UcamPresenter for cameraType=" + cameraType);
            return new UcamPresenter(getApplicationContext(), getIntent(), this, cameraType);
        }
    }

    @Override
    public void didMove(int marginTop, int marginLeft) {
        // The parent-right, parent-bottom and below rules are removed first; while they stay, they
        // override the margins, and the scale would not follow the drag.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) scaleView.getLayoutParams();
        rlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.removeRule(RelativeLayout.BELOW);
        rlp.topMargin = marginTop;
        rlp.leftMargin = marginLeft;
        scaleView.setLayoutParams(rlp);
        Log.i("MeasuringScale", "didMove top:" + marginTop + " left:" + marginLeft);
    }

    public void refresh() {
        // Relaunches the same intent to rebuild the screen; suppressing the transition both before
        // finish and before startActivity keeps the restart from visibly animating.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void vibrate() {
        // Vibrates for 200 ms and does nothing when the system returns no vibrator service.
        Vibrator vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }

    }

    @Override
    public void showToast(String msg) {
        ToastCompat.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void refreshSurfaceView(SurfaceView surfaceView) {
        if (sSurfaceView != null && sSurfaceView.get() != null) {
            mSurfaceViewLayout.removeView(sSurfaceView.get());
        }
        sSurfaceView = new WeakReference<>(surfaceView);
        mSurfaceViewLayout.addSurfaceView(surfaceView, 0);
    }

    boolean isPlayAlready() {
        // Playback counts as started exactly when the play button is GONE; a merely INVISIBLE
        // button still reads as not playing.
        return this.playButton.getVisibility() == View.GONE;
    }

    private int drawableForHiddenArrow() {
        // Directions are mirrored for right-to-left layouts, so the hide arrow points toward the
        // screen edge in both reading directions.
        return ETGlobal.isRtl() ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left;
    }

    private int drawableForShowArrow() {
        return ETGlobal.isRtl() ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right;
    }

    /*
     * Sets up D-pad focus order for the screen and runs handler-driven UI updates and blinking
     * buttons. requestInitialFocus turns focus off for the video area, gives focus to the first
     * bottom-menu child that accepts it, and then calls setupBottomMenuFocusNavigation. That method
     * links neighbouring bottom buttons and finishes with configureFocusBridges, which links buttons
     * from mViews to the top-bar drawing buttons. MyHandler and the flash runnables hold the activity
     * through weak references and reach into its fields (mViews, mHandler, the adapters and the
     * layouts). The flash runnables re-post themselves on mHandler every 800 ms, so each keeps
     * blinking until it is removed from that handler or the activity is collected.
     */

    /**
     * 设置初始焦点，并输出底部菜单的调试信息
     */
    private void requestInitialFocus() {
        // Order matters: focus is disabled on the video and divider views first, then placed on a
        // bottom button, and only then are the links built, because the link step patches whatever
        // view holds focus at that point.
        Log.i("UcamActivity", "requestInitialFocus() called");

        // 确保视频显示区域和分割线不获得焦点
        disableViewFocus(R.id.live_play_button);
        disableViewFocus(R.id.layout_mid);
        disableViewFocus(R.id.layout_left);

        // 尝试从根视图开始查找并请求焦点
        View rootView = findViewById(android.R.id.content);
        // All focus requests depend on the content root being found; without it only the final log
        // and the link setup run.
        if (rootView != null) {
            Log.i("UcamActivity", "Current focused view: " + getCurrentFocus());

            // 优先检查底部菜单按钮
            if (mBottomMenu != null) {
                Log.i("UcamActivity", "Bottom menu child count: " + mBottomMenu.getChildCount());
                // Goes through direct children only and stops at the first one whose
                // requestFocus() returns true. A child that is focusable and visible but refuses
                // focus does not stop the loop, so the next child is tried.
                for (int i = 0; i < mBottomMenu.getChildCount(); i++) {
                    View child = mBottomMenu.getChildAt(i);
                    Log.i("UcamActivity", "Child " + i + ": " + child.getClass().getSimpleName() +
                          ", focusable: " + child.isFocusable() +
                          ", visible: " + (child.getVisibility() == android.view.View.VISIBLE));
                    if (child.isFocusable() && child.getVisibility() == android.view.View.VISIBLE) {
                        boolean result = child.requestFocus();
                        Log.i("UcamActivity", "Focus request result for child " + i + ": " + result);
                        if (result) {
                            Log.i("UcamActivity", "Successfully set focus to bottom menu button " + i);
                            break; // 成功设置焦点后退出
                        }
                    }
                }
            } else {
                Log.i("UcamActivity", "mBottomMenu is null");
            }

            // 尝试为播放按钮设置焦点
            View playButton = findViewById(R.id.live_play_button);
            // Runs after the bottom-menu attempt, so a successful request here moves focus away
            // from the bottom button chosen above, since only one view holds focus.
            if (playButton != null) {
                Log.i("UcamActivity", "Play button focusable: " + playButton.isFocusable() +
                      ", visible: " + (playButton.getVisibility() == android.view.View.VISIBLE));
                if (playButton.isFocusable() && playButton.getVisibility() == android.view.View.VISIBLE) {
                    boolean result = playButton.requestFocus();
                    Log.i("UcamActivity", "Play button focus result: " + result);
                }
            }
        }

        Log.i("UcamActivity", "Final focused view: " + getCurrentFocus());

        // 设置底部菜单按钮之间的自动焦点移动
        Log.i("UcamActivity", "About to call setupBottomMenuFocusNavigation");
        // Must come after focus has been placed: setupBottomMenuFocusNavigation fills in a missing
        // right link on getCurrentFocus().
        setupBottomMenuFocusNavigation();
        Log.i("UcamActivity", "setupBottomMenuFocusNavigation completed");

        // 添加调试信息来了解按钮结构
        if (mBottomMenu != null) {
            // Logging only. It dumps each child and one level of grandchildren and changes no
            // focus state.
            Log.i("UcamActivity", "=== Bottom Menu Structure Debug ===");
            Log.i("UcamActivity", "Bottom menu child count: " + mBottomMenu.getChildCount());
            for (int i = 0; i < mBottomMenu.getChildCount(); i++) {
                View child = mBottomMenu.getChildAt(i);
                Log.i("UcamActivity", "Child " + i + ": ID=" + child.getId() +
                      ", class=" + child.getClass().getSimpleName() +
                      ", focusable=" + child.isFocusable() +
                      ", visible=" + (child.getVisibility() == android.view.View.VISIBLE));

                // 如果child是ViewGroup，也要检查其子元素
                if (child instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) child;
                    Log.i("UcamActivity", "  ViewGroup has " + group.getChildCount() + " children:");
                    for (int j = 0; j < group.getChildCount(); j++) {
                        View grandChild = group.getChildAt(j);
                        Log.i("UcamActivity", "    SubChild " + j + ": ID=" + grandChild.getId() +
                              ", class=" + grandChild.getClass().getSimpleName() +
                              ", focusable=" + grandChild.isFocusable() +
                              ", visible=" + (grandChild.getVisibility() == android.view.View.VISIBLE));
                    }
                }
            }
            Log.i("UcamActivity", "=== End Bottom Menu Debug ===");
        }
    }

    /**
     * 设置底部菜单按钮之间的自动焦点移动
     */
    private void setupBottomMenuFocusNavigation() {
        // With no bottom menu nothing is linked, and configureFocusBridges is not reached either.
        if (mBottomMenu == null) {
            Log.i("UcamActivity", "setupBottomMenuFocusNavigation: mBottomMenu is null");
            return;
        }

        Log.i("UcamActivity", "Setting up focus navigation for " + mBottomMenu.getChildCount() + " buttons");

        // 收集所有可获得焦点且可见的按钮
        List<View> focusableButtons = new ArrayList<>();
        // Only direct children that are focusable and VISIBLE take part; INVISIBLE or GONE
        // children and nested grandchildren are left out of the chain.
        for (int i = 0; i < mBottomMenu.getChildCount(); i++) {
            View child = mBottomMenu.getChildAt(i);
            if (child.isFocusable() && child.getVisibility() == android.view.View.VISIBLE) {
                focusableButtons.add(child);
                Log.i("UcamActivity", "Found focusable button " + i + ": ID=" + child.getId() +
                      ", class=" + child.getClass().getSimpleName());
            }
        }

        Log.i("UcamActivity", "Total focusable buttons found: " + focusableButtons.size());

        // 为每个按钮设置左右焦点ID
        for (int i = 0; i < focusableButtons.size(); i++) {
            View currentButton = focusableButtons.get(i);

            // 设置左焦点
            if (i > 0) {
                View leftButton = focusableButtons.get(i - 1);
                currentButton.setNextFocusLeftId(leftButton.getId());
                Log.i("UcamActivity", "Button " + currentButton.getId() + " left focus set to " + leftButton.getId());
            }

            // 设置右焦点
            if (i < focusableButtons.size() - 1) {
                View rightButton = focusableButtons.get(i + 1);
                currentButton.setNextFocusRightId(rightButton.getId());
                Log.i("UcamActivity", "Button " + currentButton.getId() + " right focus set to " + rightButton.getId());
            }
        }

        // 特殊处理：back_top按钮的焦点链接
        View backButton = findViewById(R.id.back_top);
        if (backButton != null && backButton.isFocusable() && backButton.getVisibility() == android.view.View.VISIBLE) {
            if (!focusableButtons.isEmpty()) {
                View firstBottomButton = focusableButtons.get(0);
                backButton.setNextFocusRightId(firstBottomButton.getId());
                backButton.setNextFocusDownId(firstBottomButton.getId());
                firstBottomButton.setNextFocusLeftId(backButton.getId());
                firstBottomButton.setNextFocusUpId(backButton.getId());
                Log.i("UcamActivity", "Connected back button " + backButton.getId() + " to first bottom button " + firstBottomButton.getId());
            }
        }

        // 动态修补：确保当前焦点元素有正确的焦点链接
        View currentFocus = getCurrentFocus();
        // A right id of -1 (View.NO_ID) means no explicit link, so only an unset right link is
        // filled. If the focused view is the last chained button, whose right link is unset, this
        // points it back to the first button. With a single button, that button points to itself.
        if (currentFocus != null && !focusableButtons.isEmpty()) {
            Log.i("UcamActivity", "Current focus: " + currentFocus.getId() + ", class: " + currentFocus.getClass().getSimpleName());

            // 如果当前焦点元素没有右焦点链接，连接到第一个底部按钮
            if (currentFocus.getNextFocusRightId() == -1) {
                currentFocus.setNextFocusRightId(focusableButtons.get(0).getId());
                Log.i("UcamActivity", "Connected current focus " + currentFocus.getId() + " right to " + focusableButtons.get(0).getId());
            }
        }

        // 设置焦点桥梁
        configureFocusBridges();
    }

    /**
     * 禁用指定View的焦点功能
     */
    private void disableViewFocus(int viewId) {
        // Clears focusability both for key navigation and for touch mode; missing ids are skipped
        // silently.
        View view = findViewById(viewId);
        if (view != null) {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            Log.i("UcamActivity", "Disabled focus on view " + viewId);
        }
    }

    /**
     * 在 mViews 中的按钮(1、9、25)与顶栏的绘图按钮之间建立上下左右的焦点链接
     */
    private void configureFocusBridges() {
        // Each of the four views can be null, because mViews or mTopbar is absent or the key or id
        // is not found; every later link first passes through isFocusableTarget or a null check.
        View scaleAddButton = mViews != null ? mViews.get(BACK_BUTTON_ID) : null;
        View firstColorButton = mViews != null ? mViews.get(PHOTO_PARAMETER_BUTTON_ID) : null;
        View cancelDrawButton = mViews != null ? mViews.get(SHOW_OR_HIDE_BUTTONS_BUTTON_ID) : null;
        View calibrationButton = mTopbar != null ? mTopbar.findViewById(R.id.draw_calibration) : null;

        // 取 draw_buttons_parent 中第一个可获得焦点的子按钮
        View drawModeFirstButton = null;
        // drawModeFirstButton becomes the first child of draw_buttons_parent that is both
        // focusable and VISIBLE; it stays null if the parent is missing, is not a ViewGroup, or
        // has no such child.
        if (mTopbar != null) {
            View drawParent = mTopbar.findViewById(R.id.draw_buttons_parent);
            if (drawParent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) drawParent;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (isFocusableTarget(child)) {
                        drawModeFirstButton = child;
                        break;
                    }
                }
            }
        }

        // Links key 1 and key 9 vertically: key 1 sits below key 9.
        if (isFocusableTarget(scaleAddButton) && isFocusableTarget(firstColorButton)) {
            scaleAddButton.setNextFocusUpId(firstColorButton.getId());
            firstColorButton.setNextFocusDownId(scaleAddButton.getId());
        }

        // 优先使用校准按钮作为最上方的按钮，否则使用第一个绘图按钮
        final View topmostButton = isFocusableTarget(calibrationButton) ? calibrationButton : drawModeFirstButton;

        // Makes topmostButton and key 9 vertical neighbours in both directions.
        if (isFocusableTarget(firstColorButton) && topmostButton != null) {
            firstColorButton.setNextFocusUpId(topmostButton.getId());
            topmostButton.setNextFocusDownId(firstColorButton.getId());
        }

        // Resets topmostButton's down link. It goes to key 9 when that view is VISIBLE
        // (focusability is not checked here), otherwise to key 25. This replaces the down link set
        // just above whenever key 9 is visible but not focusable.
        if (isFocusableTarget(cancelDrawButton) && topmostButton != null) {
            cancelDrawButton.setNextFocusUpId(topmostButton.getId());
            topmostButton.setNextFocusDownId(firstColorButton != null && firstColorButton.getVisibility() == android.view.View.VISIBLE
                    ? firstColorButton.getId() : cancelDrawButton.getId());
        }

        // 校准按钮与第一个绘图按钮左右相连
        if (isFocusableTarget(calibrationButton) && isFocusableTarget(drawModeFirstButton)) {
            calibrationButton.setNextFocusLeftId(drawModeFirstButton.getId());
            drawModeFirstButton.setNextFocusRightId(calibrationButton.getId());

            if (firstColorButton != null && firstColorButton.getVisibility() == android.view.View.VISIBLE) {
                drawModeFirstButton.setNextFocusDownId(firstColorButton.getId());
            } else if (cancelDrawButton != null && cancelDrawButton.getVisibility() == android.view.View.VISIBLE) {
                drawModeFirstButton.setNextFocusDownId(cancelDrawButton.getId());
            }
        } else if (!isFocusableTarget(calibrationButton) && isFocusableTarget(drawModeFirstButton)) {
            if (firstColorButton != null && firstColorButton.getVisibility() == android.view.View.VISIBLE) {
                firstColorButton.setNextFocusUpId(drawModeFirstButton.getId());
                drawModeFirstButton.setNextFocusDownId(firstColorButton.getId());
            }
        }
    }

    private boolean isFocusableTarget(View v) {
        // Null-safe. A view qualifies only if it is focusable and exactly VISIBLE; INVISIBLE and
        // GONE both fail.
        return v != null && v.isFocusable() && v.getVisibility() == android.view.View.VISIBLE;
    }

    /**
     * Both bitmap provider methods return null, so callers never get a bitmap from this activity.
     */
    @Override
    public Bitmap bitmap() {
        return null;
    }

    @Override
    public Bitmap bitmap(float r) {
        return null;
    }

    @Override
    void OnNetWorkChange(Boolean isOnLine) {

    }

    /**
     * Holding the activity weakly lets queued or delayed messages outlive it without keeping it in
     * memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UcamActivity> mActivity;

        public MyHandler(UcamActivity activity) {
            mActivity = new WeakReference<UcamActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UcamActivity activity = mActivity.get();
            // Once the activity has been collected, messages are dropped without effect.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case HIDE_MENU:
                    activity.mIsHide = true;
                    activity.setViewsState(View.GONE);
                    break;
                // The adapters are built only on the first message 11; later 11s skip them and
                // only redo the footer and margin steps.
                case SHOW_OR_HIDE_PHOTO_PARAMETER_VIEW:
                    if (activity.mAdapterLeft==null) {
                        activity.mAdapterLeft = new AdapterListLeft(activity, activity.mSyshttpModel, ETGlobal.items);
                        // The intent extra defaults to false, so sliders are enabled unless
                        // LOCK_VIDEO_PARAM is passed as true.
                        boolean lockVideoParam= activity.getIntent().getBooleanExtra("LOCK_VIDEO_PARAM",false);
                        Log.i("onEventMainThread","receuve "+lockVideoParam);
                        activity.mAdapterLeft.mIsSliderEnable = !lockVideoParam;
                        activity.mAdapterLeft.setListView(activity.mListViewLeft);
                        activity.mListViewLeft.setAdapter(activity.mAdapterLeft);
                    }

                    if (activity.mAdapterRight == null) {
                        activity.mAdapterRight = new AdapterListRight(activity, ETGlobal.mDips);
                        activity.mListViewRight.setAdapter(activity.mAdapterRight);
                    }

                    activity. setLeftMenuFootView();

                    // Needs mViews key 9 to exist with RelativeLayout params; otherwise the cast
                    // or the call fails. Its start margin becomes leftWidth(), and the left
                    // panel's start margin is reset to 0.
                    RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams)activity.mViews.get(PHOTO_PARAMETER_BUTTON_ID).getLayoutParams();
                    playParams.setMarginStart(activity.leftWidth());
                    activity.mViews.get(PHOTO_PARAMETER_BUTTON_ID).setLayoutParams(playParams);
                    activity.mLayoutLeftParams.setMarginStart(0);
                    activity.mLayoutLeft.setLayoutParams(activity.mLayoutLeftParams);
                    break;
                // Any other what value is only logged as an error.
                default:
                    Log.e(UcamActivity.class.getSimpleName(),"ERROR not handle message "+msg.what);
                    break;
            }

        }
    }

    /**
     * 周期性切换按钮的背景资源以实现闪烁
     */
    static class RedFlashButtonRunnable implements Runnable {
        private int mButtonID;
        private int mTagID;
        private int mOriResourceID;
        private int mRedResourceID;
        private WeakReference<UcamActivity> activityWeakReference;

        public RedFlashButtonRunnable(UcamActivity activity, int buttonID, int tagID, int oriResourceID, int redResourceID) {
            mButtonID = buttonID;
            mTagID = tagID;
            mOriResourceID = oriResourceID;
            mRedResourceID = redResourceID;
            activityWeakReference = new WeakReference<UcamActivity>(activity);
        }

        /**
         * Blinks by swapping between two background resources. The view's tag under mTagID must
         * already hold a value, because toString() is called on it. Trace: tag "1" → set "0" and
         * show mOriResourceID; 800 ms later tag "0" → set "1" and show mRedResourceID. Any tag
         * other than "1" counts as off, so one full on/off cycle takes 1600 ms.
         */
        @Override
        public void run() {
            if(activityWeakReference.get()!=null) {
                View v = activityWeakReference.get().mViews.get(mButtonID);
                String tagValue = v.getTag(mTagID).toString();
                if (tagValue.equals("1")) {
                    v.setTag(mTagID, "0");
                    v.setBackgroundResource(mOriResourceID);
                } else {
                    v.setTag(mTagID, "1");
                    v.setBackgroundResource(mRedResourceID);
                }
                // Re-posts itself every time, so blinking stops only when the runnable is removed
                // from mHandler or the activity is gone.
                activityWeakReference.get().mHandler.postDelayed(this, 800L);
            }
        }
    }

    /**
     * Like RedFlashButtonRunnable, but the two ids are theme attributes resolved through
     * ETGlobal.getThemeDrawable on each toggle.
     */
    static class RedFlashAttrButtonRunnable implements Runnable {
        private int mButtonID;
        private int mTagID;
        private int mOriAttrID;
        private int mRedAttrID;
        private WeakReference<UcamActivity> activityWeakReference;

        public RedFlashAttrButtonRunnable(UcamActivity activity, int buttonID, int tagID, int oriAttrID, int redAttrID) {
            mButtonID = buttonID;
            mTagID = tagID;
            mOriAttrID = oriAttrID;
            mRedAttrID = redAttrID;
            activityWeakReference = new WeakReference<UcamActivity>(activity);
        }

        @Override
        public void run() {
            if(activityWeakReference.get()!=null) {
                View v = activityWeakReference.get().mViews.get(mButtonID);

                // With the new red theme, blinking flips the selected state instead, and the tag
                // is neither read nor written.
                if (ETVersion.isNewRedTheme()) {
                    v.setSelected(!v.isSelected());
                } else {
                    String tagValue = v.getTag(mTagID).toString();
                    if (tagValue.equals("1")) {
                        v.setTag(mTagID, "0");
                        v.setBackground(ETGlobal.getThemeDrawable(activityWeakReference.get(), mOriAttrID));
                    } else {
                        v.setTag(mTagID, "1");
                        v.setBackground(ETGlobal.getThemeDrawable(activityWeakReference.get(), mRedAttrID));
                    }
                }
                activityWeakReference.get().mHandler.postDelayed(this, 800L);
            }
        }
    }

    /**
     * 周期性切换按钮的背景颜色以实现闪烁
     */
    static class BlueFlashButtonRunnable implements Runnable {
        private int mButtonID;
        private int mTagID;
        private int mOriResourceID;
        private int mRedResourceID;
        private WeakReference<UcamActivity> activityWeakReference;

        public BlueFlashButtonRunnable(UcamActivity activity, int buttonID, int tagID, int oriResourceID, int redResourceID) {
            mButtonID = buttonID;
            mTagID = tagID;
            mOriResourceID = oriResourceID;
            mRedResourceID = redResourceID;
            activityWeakReference = new WeakReference<UcamActivity>(activity);
        }

        /**
         * Blinks between a transparent background and the colour resolved from R.attr.theme_color.
         * It uses the same "1"/"0" tag toggle and 800 ms re-post as the other runnables, so the
         * tag under mTagID must also be set before the first run.
         */
        @Override
        public void run() {
            if(activityWeakReference.get()!=null) {
                View v = activityWeakReference.get().mViews.get(mButtonID);
                String tagValue = v.getTag(mTagID).toString();

                if (tagValue.equals("1")) {
                    v.setTag(mTagID, "0");
                    v.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    v.setTag(mTagID, "1");
                    v.setBackgroundColor(ETGlobal.getThemeColor(activityWeakReference.get(), R.attr.theme_color));
                }

                activityWeakReference.get().mHandler.postDelayed(this, 800L);
            }
        }
    }
}
