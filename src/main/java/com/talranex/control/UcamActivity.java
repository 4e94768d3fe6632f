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

    private boolean mRecoState = false; // 录像状态
    private boolean mIsZoomIn = false;  // 显示屏幕区域发生变化
    private boolean mIsHide = false;    // 界面的布局管理
    private long mLastTime = 0;
    private boolean shouldPostEvent = false; //是否发送事件

    /**
     * Ten seconds in milliseconds; this is separate from hideAllMenusDelay, which drives the
     * automatic full-screen hide.
     */
    public final static long HIDE_MENU_TIMEOUT = 10 * 1000;
    private ArrayList<Integer> mListMarkVGoneViewsId;
    private boolean mIsPhotoParameterShow = false;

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

    private float mCurInScreenWidth, mCurInScreenHeight;
    private float mCurStreamWidth, mCurStreamHeight;

    private Handler mHandler = new Handler();


    /**
     * 增加滚动条
     */
    private ProgressDialog mProgressDialog;

    private RelativeLayout mTopbar;
    private View mBottomBar;
    private TabLayout mTabLayout;
    public CameraType cameraType = CameraType.UNKNOWN;
    /**
     * 小地图
     */
    private MagnifierView magnifierView;

    private MeasureScaleView scaleView;
    private boolean couldShowScaleView = false;

    private DrawPresenter mDrawPresenter;
    private SharedPreferences mSave;
    private String imagePath;

    private boolean isCameraSelectionStale = false;
    TextView fpsTextView;

    private BatteryView mBatteryView;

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
    private ArrayList<CameraSearcher.Camera> mCameraList = new ArrayList<>();

    private RelativeLayout mLayoutMid;
    private FrameLayout.LayoutParams mLayoutMidParams;

    /**
     * 左侧布局
     */
    private LinearLayout mLayoutLeft;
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
    private AdapterListRight mAdapterRight;

    LinearLayout headerView;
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
    private HashMap<Integer, View> mViews = new HashMap<>();

    /**
     * drawSnapshot returns early when this is unset or its target has been collected; otherwise it
     * reads the view's layout size and position to place the frame.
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
    private boolean isShowFullResolution = false;
    final int resetId = 100;
    private ImageButton playButton;
    MAlertWithoutBtnDialog resettingResolutionDialog;
    Handler handler = new MyHandler(this);

    View up;

    /**
     * 显微镜模式设置对话框
     */
    private MAlertDialog microscopeSwitchDialog;
    private LinearLayout microscopeModeHeader;
    private Spinner microscopeModeSpinner;
    private int[] microscopeModeValues;
    private boolean microscopeSwitching;
    private Runnable microscopeTimeout;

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
            Matrix rightMatrxi = new Matrix();

            float marginX = sSurfaceView.get().getX();
            float marginY = sSurfaceView.get().getY();
            Log.i(TAG, "margin x:" + marginX + " y:" + marginY);

            // Scaling comes before translating, so the view offset is multiplied only by factor
            // and not by the contract ratios; this puts the frame where the surface view sits
            // inside mLayoutMid.
            rightMatrxi.postScale(contractW * factor, contractH * factor);
            rightMatrxi.postTranslate(marginX * factor, marginY * factor);

            canvas.drawBitmap(bitmap, rightMatrxi, null);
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
    private long lastTouchOnResolutionTime = 0;
}
