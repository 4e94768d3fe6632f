/*
 * Runs a live camera preview next to an accumulated merged image, on three swipeable pages: live
 * only, live and result side by side, and result only. Frames come either as raw NV12 YUV from an
 * RTSP client (onFrame) or as JPEGs from an HTTP stream (onImageReceived), and both go through
 * enqueuePreviewFrame into a one-slot deque that keeps only the newest frame. The draw thread
 * takes that frame, publishes it as currentBytes under lock and renders it on the YuvPlayer
 * surface. The merge thread keeps folding currentBytes into currentMat through OpenCVHelper and
 * shows the result in imageView. A page change moves yuvPlayer and imageView into the new fragment
 * and resizes them, the drawing overlay and the scale bar from getVideoSize. isActivityActive,
 * isTransitioning and showBitmapLock keep both threads away from the surface during lifecycle and
 * layout changes, and a restart must call stopPlayerAndStopThread, then startPlayer, then
 * startThread.
 */
package com.talranex.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.github.paolorotolo.appintro.AppIntro;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CHCamera;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.HttpCamera;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.tools.DragViewUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.MotorHelper;
import com.talranex.common.tools.RecordScreenHelper;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.ToolbarSafeArea;
import com.talranex.common.tools.VoicePlayManager;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.MeasureScaleView;
import com.talranex.model.data.RightDip;
import com.talranex.presenter.DrawPresenter;
import com.talranex.tools.OpenCVHelper;
import com.talranex.view.coustomviews.JpegStreamFetcher;
import com.talranex.view.coustomviews.StateImageView;
import com.talranex.view.coustomviews.YuvPlayer;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.rendaren.ipc.R;
import com.quaverel.rtspclient.RtspClient;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class DepthFushionActivity extends AppIntro implements RtspClient.RtspClientData, SurfaceHolder.Callback, MeasureScaleView.MoveListener, BoardViewTouchEvent, JpegStreamFetcher.JpegStreamListener {

    public static final String DEPTH_FUSHION_ACTIVITY = "DepthFushionActivity";
    /**
     * Pager positions for the three slides when they are added in left-to-right order: 0 is the
     * live view, 1 shows live and result side by side, 2 is the result alone. The rest of the
     * class compares getCurrentItem() against the literals 0, 1 and 2 instead of these constants,
     * so a change of page order must update those comparisons too.
     */
    public static final int INDEX_FOR_LIVE = 0;
    public static final int INDEX_FOR_LIVE_AND_MERGE_RESULT = 1;
    public static final int INDEX_FOR_MERGE_RESULT = 2;
    /**
     * Request code for the image browser opened by the folder button. The stream and both worker
     * threads are stopped before the browser opens, and onActivityResult restarts them when this
     * code comes back.
     */
    public static final int REQUEST_CODE_FROM_IMAGE_BROWSER = 1103;
    /**
     * Root layout whose measured size feeds contentWidth and contentHeight, and which holds the
     * draggable scale bar with absolute margins.
     */
    RelativeLayout parent;

    private CHCamera chCamera;
    private RtspClient rtspClient;
    private JpegStreamFetcher jpegStreamFetcher;
    /**
     * Becomes true only when the event bus delivers message 9072 and the build shows the motor
     * panel. The arrow button then uses it to decide whether the motor panel button comes back.
     */
    private boolean shouldShowMotorPanel = false;
    /**
     * Set once in onCreate from the camera type and then read everywhere: it chooses between the
     * JPEG fetcher with showBitmap rendering and the RTSP client with YUV rendering, and it
     * chooses which native surface init and release calls to use.
     */
    private boolean useHttpJpegStream = false;
    private RecordScreenHelper recordScreenHelper;
    /**
     * Flipped on every record click, before the screen-capture permission result arrives.
     * onActivityResult resets it to false if the user refuses, and finish reads it to decide
     * whether a recording must be stopped.
     */
    private boolean isRecording = false;

    /**
     * One fragment instance per page. They are created once in onCreate, and onSlideChanged moves
     * the shared yuvPlayer and imageView into whichever one becomes current.
     */
    private FirstSlide liveSlide;
    private CombineSlide liveAndResultSlide;
    private SecondSlide resultSlide;
    private RelativeLayout toolbar;
    private ImageView imageView;
    private ZoomableFrameLayout drawParent;
    private View topBar;
    private ImageButton calibrationButton;
    private MeasureScaleView scaleView;

    protected SharedPreferences mSave;
    private DrawPresenter drawPresenter;

    private StateImageView arrowButton;
    private StateImageView backButton;
    private StateImageView snapshotButton;
    private StateImageView refreshButton;
    private StateImageView folderButton;
    private StateImageView snapshotScreenButton;
    private StateImageView recordButton;
    private StateImageView imageQualityButton;
    private ImageButton resumeFusionButton;

    /**
     * Scale-bar position as a fraction of the displayed video's height and width. It is used both
     * to place the on-screen bar and to stamp the bar into saved snapshots. For example, with the
     * default 0.05 and a 4000 px wide snapshot, drawScaleView draws the bar at x = 200.
     */
    private float scaleViewTopPercent = 0.05f;
    private float scaleViewLeftPercent = 0.05f;

    /**
     * A single surface view that is moved between fragments. Removing it from its parent destroys
     * its surface, which is why isPreviewSurfaceReady is cleared before every re-parenting.
     */
    private YuvPlayer yuvPlayer;
    /**
     * Both worker threads are created anew by startThread and interrupted and dropped by
     * stopPlayerAndStopThread and onDestroy. They are never joined.
     */
    private Thread drawThread;
    private Thread mergeThread;
    private OpenCVHelper helper = new OpenCVHelper();
    /**
     * Capacity 1: enqueuePreviewFrame drops the older frame when a new one arrives, so a slow draw
     * thread always gets the latest frame and never a backlog.
     */
    private final LinkedBlockingDeque<byte[]> bufferQueue = new LinkedBlockingDeque<>(1);
    /**
     * Pending HTTP snapshot requests, each pairing a target file path with "live" or another type.
     * They are consumed one per incoming JPEG by onImageReceived, and cleared by the snapshot
     * timeout and by onDestroy.
     */
    private LinkedBlockingDeque<Pair<String, String>> httpSnapshotQueue = new LinkedBlockingDeque<>();
    /**
     * Guards currentBytes, the bufferQueue and every change of isActivityActive made together with
     * them. This way a frame cannot be queued or published after a stop has cleared the buffers.
     */
    private final Object lock = new Object();
    /**
     * Stream size after resolutionUpdate subtracts the sw and sh values it receives. The JPEG path
     * overwrites it with each decoded bitmap's size. It sets the NV12 Mat dimensions, the aspect
     * ratio used by getVideoSize and the arguments to loadYuv and merge.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    private OpenCVHelper openCVHelper = new OpenCVHelper();
    /**
     * Latest frame published by the draw thread and read by the merge thread. It is not consumed
     * when read, so the merge thread reprocesses the same bytes on every pass until a newer frame
     * replaces it. Null means there is nothing to merge.
     */
    private byte[] currentBytes;
    /* views for motor panel */
    private ConstraintLayout motorPanel;
    private StateImageView motorPanelButton;
    private Button af1Button;
    private Button af2Button;
    /** whether the high quality stream is selected */
    boolean isImageQuality = false;
    boolean isShowingButtons = true;
    /**
     * Accumulated merge result as a native OpenCV Mat. When it is null, the merge thread seeds it
     * from the next frame instead of merging. Refresh, a quality switch and a merge failure all
     * reset it that way.
     */
    private Mat currentMat = null;
    private CameraType cameraType;
    /**
     * Allow or not allow image quality for the current camera
     */
    private boolean enableImageQuality = true;

    /**
     * Show or hide image quality button
     */
    private boolean shouldShowImageQuality = ETVersion.isLab() && ETGlobal.sAllowImageQualityInHighContent;

    /** Original resolution ID passed by intent */
    private int originalResolutionId = -1;

    /** Resolution ID for high quality mode */
    private int qualityResolutionId = -1;

    /** Resolution ID for high speed mode */
    private int speedResolutionId = -1;

    /** Flag to indicate if we have set the save parameters */
    private boolean hasSetSaveParams = false;

    /**
     * True while onSlideChanged is detaching and re-attaching the preview views. During that time
     * enqueuePreviewFrame drops frames and the draw thread idles in 50 ms sleeps.
     */
    private volatile boolean isTransitioning = false;
    /**
     * Set by the draw thread only inside showBitmapLock around the native render call. The thread
     * itself also checks it before taking a frame.
     */
    private volatile boolean isShowBitmapInProgress = false;
    /**
     * Serialises native surface work: surface init and release, re-parenting in onSlideChanged,
     * final release in onDestroy, and the draw thread's showBitmap and loadYuv calls. A surface
     * therefore cannot be released while a frame is being drawn on it.
     */
    private final Object showBitmapLock = new Object();

    /**
     * Set only after the native side has been initialised on a valid surface. It is cleared before
     * any removal or release, so the draw thread skips rendering in between.
     */
    private volatile boolean isPreviewSurfaceReady = false;

    /**
     * Master run flag for both worker threads and the frame callbacks. onPause and
     * stopPlayerAndStopThread clear it; onResume and startThread set it again.
     */
    private volatile boolean isActivityActive = true;
    private HttpCamera httpCamera;
    /**
     * If no completion signal arrives within 15 seconds of a snapshot click,
     * snapshotTimeoutRunnable re-enables the button.
     */
    private static final long SNAPSHOT_TIMEOUT_MS = 15000L;

    /**
     * Clears queued HTTP snapshot requests so that a frame arriving after the timeout does not
     * write a stale file.
     */
    private final Runnable snapshotTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("TAG_DepthFushion", "Snapshot timed out; clearing pending HTTP snapshot request");
            httpSnapshotQueue.clear();
            enableSnapshotButton();
        }
    };

    /**
     * Recording blink: it flips the record button between the normal and selected drawables using
     * the tag value "1" or "0", and re-posts itself every 800 ms until stopRecodingAnimation
     * removes it from the handler.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (recordButton.getTag(R.id.tag_photo_record).toString().equals("1")) {
                Log.i("recordButton", "run normal: " + recordButton.getTag(R.id.tag_photo_record));
                recordButton.setTag(R.id.tag_photo_record, "0");
                recordButton.setBackground(ETGlobal.getThemeDrawable(DepthFushionActivity.this, R.attr.depth_fusion_button_record_screen));
            } else {
                Log.i("recordButton", "run selected: " + recordButton.getTag(R.id.tag_photo_record));
                recordButton.setTag(R.id.tag_photo_record, "1");
                recordButton.setBackground(ETGlobal.getThemeDrawable(DepthFushionActivity.this, R.attr.depth_fusion_button_record_screen_selected));
            }
            handler.postDelayed(this, 800);
        }
    };

    /**
     * Always enables the button but dims it to half alpha when the current camera cannot use the
     * main stream. The click handler tests alpha == 1 to tell whether switching is supported, so
     * the alpha doubles as that flag. The stack trace log records which path enabled it.
     */
    private void enableImageQualityButton() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                Log.d("enableImageQualityButton", android.util.Log.getStackTraceString(new Exception()));
                imageQualityButton.setEnabled(true);
                // Set alpha based on enableImageQuality setting
                imageQualityButton.setAlpha(enableImageQuality ? 1.0f : 0.5f);
            }
        });
    }

    /**
     * Removes any earlier timeout before arming a new one, so rapid clicks leave only one pending
     * timeout. completeSnapshot cancels it when the save finishes.
     */
    private void beginSnapshot() {
        handler.removeCallbacks(snapshotTimeoutRunnable);
        snapshotButton.setEnableAndAlpha(false);
        handler.postDelayed(snapshotTimeoutRunnable, SNAPSHOT_TIMEOUT_MS);
    }

    /**
     * Called from every snapshot end path: the MJCamera download callback, the HTTP frame save,
     * handler message 15 and the failure branches.
     */
    private void completeSnapshot() {
        handler.removeCallbacks(snapshotTimeoutRunnable);
        enableSnapshotButton();
    }

    /**
     * Posted to the main thread because the callers run on worker threads. The finishing and
     * destroyed check avoids touching views of an activity that is going away.
     */
    private void enableSnapshotButton() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                if (snapshotButton != null && !isFinishing() && !isDestroyed()) {
                    snapshotButton.setEnableAndAlpha(true);
                }
            }
        });
    }

    /**
     * Fallback enabler posted 3 seconds after creation and after each RTSP quality switch.
     * resolutionUpdate removes it when the stream reports its size first.
     */
    private Runnable enableImageQualityRunnable = new Runnable() {
        @Override
        public void run() {
            enableImageQualityButton();
        }
    };

    /**
     * Page 1 shows two videos, so each one gets half the content width. For example, a 2000 px
     * wide content area gives 1000 px per page.
     */
    private float screenWidth(int index) {
        if (index == 1) {
            return contentWidth() / 2.0f;
        }
        return contentWidth();
    }

    /**
     * Before the first layout pass the parent has width 0, so the global screen size is used
     * instead.
     */
    private int contentWidth() {
        return parent != null && parent.getWidth() > 0 ? parent.getWidth() : ETGlobal.W;
    }

    private int contentHeight() {
        return parent != null && parent.getHeight() > 0 ? parent.getHeight() : ETGlobal.H;
    }

    /**
     * Page index in left-to-right order, whatever order the slides were added in.
     */
    private int currentPageIndex() {
        int item = getPager().getCurrentItem();
        return ETGlobal.isRtl() ? 2 - item : item;
    }

    /**
     * Passes board touches to the activity's own touch handling only while the presenter has
     * drawing commands disabled, so page swipes work when nothing is being drawn.
     */
    @Override
    public void touchOnBoardViewEvent(MotionEvent event) {
        if (drawPresenter.isDisableCOMMAND()) {
            this.onTouchEvent(event);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_intro_layout;
    }

    /**
     * Builds the whole screen: camera type and HTTP camera, drawing toolbar, overlay, buttons,
     * scale bar, the three slides, then starts the stream and worker threads and registers for
     * event bus messages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ETVersion.getThemeID());
        super.onCreate(savedInstanceState);
        /* connect motor controller */
        MotorHelper.INSTANCE.connect();
        // Calibration and drawing state are stored in this preferences file and shared with the
        // DrawPresenter and HttpCameraDelegate.
        mSave = getSharedPreferences("UCamInfo", Activity.MODE_PRIVATE);
        ETGlobal.initStatusBar(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Get original resolution ID from intent
        originalResolutionId = getIntent().getIntExtra("original_resolution_id", -1);

        // Get quality/speed mode resolution IDs from intent
        qualityResolutionId = getIntent().getIntExtra("quality_resolution_id", -1);
        // The quality and speed resolution IDs are used only by the HTTP camera branch of the
        // quality button. The default of -1 makes that branch skip the resolution change.
        speedResolutionId = getIntent().getIntExtra("speed_resolution_id", -1);

        cameraType = (CameraType) getIntent().getSerializableExtra("CAMERA_TYPE");
        // These two camera types never get the quality switch, whatever the build flags say.
        if (cameraType == CameraType.IPC_AR2020_20mp_std || cameraType == CameraType.IPC_IMX283_20mp_std) {
            shouldShowImageQuality = false;
        }

        // Initialize HTTP camera for parameter setting
        if (cameraType == CameraType.HTTP_5mp_8mp_12mp_std) {
            // HTTP cameras always get the quality switch. Their parameters are fetched at once so
            // that the delegate's indexOf can populate the global resolution list and current
            // size.
            shouldShowImageQuality = true;
            httpCamera = new HttpCamera(new HttpCameraDelegate());
            httpCamera.initHttp("DepthFushionActivity");
            httpCamera.getCameraParams();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.black));
        }
        // yuvPlayer starts with no parent. onSlideChanged attaches it, and surfaceCreated then
        // initialises the native renderer.
        recordScreenHelper = new RecordScreenHelper(this);
        yuvPlayer = new YuvPlayer(this);
        yuvPlayer.getHolder().addCallback(this);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The presenter owns the drawing board and its buttons. Calibration editing is turned off
        // here.
        drawPresenter = new DrawPresenter(this, this, mSave);
        drawPresenter.setAllowEditCalibration(false);
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);
        // The toolbar is inflated without a parent and later added under top_parent. It stays
        // hidden until updatePreviewLayoutIfAttached has a known stream size.
        toolbar = (RelativeLayout) inflater.inflate(R.layout.drawing_buttons, null);
        View v = DrawPresenter.Companion.contentView(this);
        if (!ETVersion.showInsertBitmap()) {
            v.findViewById(R.id.draw_photo).setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 3;
        if (UcamActivity.isTablet(this)) {
            params.setMarginEnd(10);
            params.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
            params.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
        } else {
            params.setMarginEnd(10);
            params.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
            params.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
        }
        toolbar.addView(v, params);
        calibrationButton = toolbar.findViewById(R.id.draw_calibration);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout) findViewById(R.id.top_parent)).addView(toolbar, rl);
        // Keeps the calibration button clear of display cutouts or system bars at the toolbar's
        // end.
        ToolbarSafeArea.protectEndButton(toolbar, calibrationButton);

        drawPresenter.initDrawButtons(toolbar);
        // Hidden until the first resolution is known, because before that the overlay has no size
        // to match.
        toolbar.setVisibility(View.GONE);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.draw_parent);
        // The drawing overlay sits inside a zoomable frame whose own touch handling is switched
        // off, so touches reach the drawing board unchanged.
        drawParent = new ZoomableFrameLayout(this);
        drawParent.disableTouch = true;
        drawParent.addView(drawPresenter.getView());
        frameLayout.addView(drawParent);
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the calibration screen size to the full screen before leaving, because
                // this activity had set it to the current page's width.
                CalibrationDataList.updateScreenSize(ETGlobal.W, ETGlobal.H);
                finish();
            }
        });

        motorPanelButton = findViewById(R.id.motor_panel_button);

        // The motor panel button appears at start only when the build allows the panel and the
        // motor controller is already active. Otherwise message 9072 may show it later.
        if (ETVersion.showMotorPanel()) {
            if (MotorHelper.INSTANCE.isActive()) {
                motorPanelButton.setVisibility(View.VISIBLE);
            }
        }

        motorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMotorPanel();
            }
        });

        // Snapshot flow: the button is disabled with a timeout at once, then a worker saves the
        // images. Which images are saved depends on the page. Page 0 saves only the live frame,
        // page 2 only the result, and page 1 both, with _1 and _2 suffixes, so a base name X on
        // page 1 yields X_1.jpg and X_2.jpg.
        snapshotButton = findViewById(R.id.photo_button);
        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoicePlayManager.getInstance(DepthFushionActivity.this).playSnapshotSound();
                beginSnapshot();
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        String path = ETGlobal.snapshotImagePath();
                        String fileNameBase = ETGlobal.newFileName();
                        // Read on the worker thread when the task starts, so a swipe right after
                        // the click decides which images are saved.
                        int index = currentPageIndex();
                        boolean drawFirstView = index == 1;
                        boolean saveFirst = index == 0 || drawFirstView, saveSecond = index == 2 || drawFirstView;
                        String fileName1 = fileNameBase + (drawFirstView ? "_1" : "") + ".jpg";
                        String fileName2 = fileNameBase + (drawFirstView ? "_2" : "") + ".jpg";
                        try {
                            if (saveFirst) {
                                // The HTTP live image is not saved here. A request is queued and
                                // fulfilled by onImageReceived with the next incoming JPEG, which
                                // also completes the snapshot.
                                if (useHttpJpegStream) {
                                    String filePath = path + File.separator + fileName1;
                                    httpSnapshotQueue.add(new Pair<>(filePath, "live"));
                                    Log.i("HttpCamera", "Added to snapshot queue: " + filePath);
                                } else {
                                    // The RTSP live image is fetched by the camera. Its
                                    // bitmapCallback composes the overlay, saves the file and
                                    // completes the snapshot.
                                    chCamera.download(path, fileName1);
                                }
                            }

                            // The overlay picture is taken once and used for the result image. It
                            // is twice the video width, and drawMergeView crops its right half.
                            Bitmap overlay = drawPresenter.toPicture();
                            if (saveSecond) {
                                // The result is built from currentMat's current contents. If
                                // currentMat is null, width() throws and the catch below
                                // re-enables the button.
                                Bitmap bitmap;
                                synchronized (lock) {
                                    bitmap = Bitmap.createBitmap(currentMat.width(), currentMat.height(), Bitmap.Config.ARGB_8888);
                                    Utils.matToBitmap(currentMat, bitmap);
                                }
                                drawMergeView(bitmap, overlay);
                                drawScaleView(bitmap, imageView.getWidth());
                                ETGlobal.saveBitmap(path + File.separator + fileName2, bitmap);
                            }
                            // When a live image was requested, completion comes from its
                            // asynchronous save path, so only a result-only snapshot completes
                            // here.
                            if (!saveFirst) {
                                completeSnapshot();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure, including the live download call throwing, still clears
                            // the timeout and re-enables the button.
                            completeSnapshot();
                        }
                    }
                });
            }
        });

        folderButton = findViewById(R.id.folder_button);
        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DepthFushionActivity.this, ShowPhotoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_CODE_FROM_IMAGE_BROWSER);
                // The stream and threads are stopped while the browser is open, and
                // onActivityResult restarts them with REQUEST_CODE_FROM_IMAGE_BROWSER.
                stopPlayerAndStopThread();
            }
        });
        snapshotScreenButton = findViewById(R.id.snapshot_screen_button);
        snapshotScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordScreenHelper.snapshotScreen();
                // Both buttons stay disabled until SnapshotFinishListener posts message 9073,
                // which onEventMainThread uses to re-enable them.
                folderButton.setEnableAndAlpha(false);
                snapshotScreenButton.setEnableAndAlpha(false);
            }
        });

        resumeFusionButton = findViewById(R.id.resume_pause_fusion_button);
        resumeFusionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state means paused. The merge thread reads isPause and stops
                // folding frames into currentMat while the live preview keeps running.
                if (resumeFusionButton.isSelected()) {
                    isPause = false;
                } else {
                    isPause = true;
                }
                resumeFusionButton.setSelected(!resumeFusionButton.isSelected());
            }
        });

        arrowButton = findViewById(R.id.up_arrow);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isShowingButtons = !isShowingButtons;
                arrowButton.setImageResource(isShowingButtons ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);

                int visibility = isShowingButtons ? View.VISIBLE : View.GONE;
                // Recording and screen-snapshot buttons stay hidden in builds that hide snapshot
                // buttons, even when the arrow shows the other controls.
                int snapshotVisibility = isShowingButtons && !ETVersion.hideSnapshotButtons() ? View.VISIBLE : View.GONE;
                int motorPanelVisibility =
                        isShowingButtons && shouldShowMotorPanel ? View.VISIBLE : View.GONE;
                int scaleBarVisibility =
                        ETGlobal.showScaleBar && isShowingButtons ? View.VISIBLE : View.GONE;

                folderButton.setVisibility(visibility);
                recordButton.setVisibility(snapshotVisibility);
                snapshotButton.setVisibility(visibility);
                snapshotScreenButton.setVisibility(snapshotVisibility);
                backButton.setVisibility(visibility);
                motorPanelButton.setVisibility(motorPanelVisibility);
                toolbar.setVisibility(visibility);
                scaleView.setVisibility(scaleBarVisibility);
                // When the quality switch is allowed, the plain visibility below overrides this
                // line with the same result.
                imageQualityButton.setVisibility(shouldShowImageQuality && isShowingButtons ? View.VISIBLE : View.GONE);
                if (shouldShowImageQuality) {

                    imageQualityButton.setVisibility(visibility);
                }
                refreshButton.setVisibility(visibility);
            }
        });
        refreshButton = findViewById(R.id.refresh_button);
        refreshButton.setEnableAndAlpha(false);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both are cleared under the lock so the merge thread cannot read a half-reset
                // state. The next frame then seeds a fresh result, and the black drawable blanks
                // the old one meanwhile.
                synchronized (lock) {
                    currentBytes = null;
                    currentMat = null;
                }
                imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
        });

        imageQualityButton = findViewById(R.id.quality_button);
        imageQualityButton.setEnableAndAlpha(false);
        // The button is dimmed and disabled at start and enabled either by resolutionUpdate or by
        // this 3 second fallback.
        handler.postDelayed(enableImageQualityRunnable, 3000);
        imageQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Full alpha means the current camera supports the switch, as set by
                // enableImageQualityButton. Anything else shows a not-supported message instead.
                if (imageQualityButton.getAlpha() == 1) {

                    // HTTP cameras switch by telling the camera to change its resolution, which
                    // needs a stop, a command and a full restart of the stream.
                    if (cameraType == CameraType.HTTP_5mp_8mp_12mp_std && httpCamera != null) {
                        // Toggle between quality and speed modes
                        isImageQuality = !isImageQuality;
                        imageQualityButton.setImageResource(isImageQuality ? R.drawable.icon_image_quality : R.drawable.icon_speed_first);

                        // Determine target resolution ID based on mode
                        final int targetResolutionId = isImageQuality ? qualityResolutionId : speedResolutionId;

                        // A missing resolution ID from the intent leaves only the icon and
                        // isImageQuality toggled. No command is sent and the stream keeps running.
                        if (targetResolutionId >= 0) {
                            Log.i("TAG_DepthFushion", "Changing resolution to " + (isImageQuality ? "high quality" : "high speed") +
                                    " resolution ID: " + targetResolutionId);

                            // Disable image quality button during resolution change
                            imageQualityButton.setEnableAndAlpha(false);

                            // Stop player and thread
                            stopPlayerAndStopThread();

                            // Clear the result view
                            imageView.setImageDrawable(new ColorDrawable(Color.BLACK));

                            // Clear buffers
                            currentMat = null;
                            // currentBytes is cleared under the lock to match the merge thread's
                            // reads. currentMat is cleared just before, which makes the next frame
                            // seed a fresh result.
                            synchronized (lock) {
                                currentBytes = null;
                            }
                            // Drops any frame queued at the old resolution, so the draw thread
                            // does not render it with new dimensions.
                            bufferQueue.clear();

                            // Send resolution command to camera
                            ThreadManager.getCache().execute(new Runnable() {
                                // The command and its two one-second waits run on a worker thread,
                                // so the main thread stays free while the stream is down.
                                public void run() {
                                    // Set the resolution flag
                                    for (RightDip dip : ETGlobal.mDips) {
                                        // Marks exactly one entry of the global resolution list as
                                        // selected: the one whose ID matches the target. All
                                        // others are cleared.
                                        dip.mIsRadio = dip.i == targetResolutionId;
                                        Log.i("exW5PhotoSettingV2", "Resolution changed to: " + dip.mIsRadio + " for ID: " + dip.i);
                                    }

                                    // A one-second pause comes before the command and another
                                    // before the restart.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // Send resolution command to camera
                                    httpCamera.sendResolutionCmd(targetResolutionId);

                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // Restart player and thread on main thread
                                    ETGlobal.runOnMainThreadSure(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing() || isDestroyed()) return;
                                            // startPlayer must come before startThread.
                                            // startThread sets isActivityActive back to true and
                                            // creates fresh worker threads after the stop above
                                            // interrupted the old ones.
                                            startPlayer();
                                            startThread();

                                            // Re-enable the button
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The button is re-enabled only 2 seconds after the
                                                    // restart, so a second switch cannot start while the
                                                    // new stream is still coming up.
                                                    imageQualityButton.setEnableAndAlpha(true);
                                                }
                                            }, 2000);
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        // RTSP cameras switch by reconnecting to the other stream. The flipped
                        // isImageQuality makes startPlayer choose the main stream suffix or the
                        // other one. Both views are hidden while the old frames are dropped.
                        yuvPlayer.setVisibility(View.INVISIBLE);
                        stopPlayerAndStopThread();
                        imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                        // The flag is flipped after the stop and before startPlayer, because
                        // startPlayer reads it to build the stream URL.
                        isImageQuality = !isImageQuality;
                        imageQualityButton.setImageResource(isImageQuality ? R.drawable.icon_image_quality : R.drawable.icon_speed_first);
                        currentMat = null;
                        synchronized (lock) {
                            currentBytes = null;
                        }
                        bufferQueue.clear();
                        imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                        // imageView stays invisible until resolutionUpdate sees the new stream and
                        // shows it with a black placeholder.
                        imageView.setVisibility(View.INVISIBLE);
                        startPlayer();
                        startThread();
                        yuvPlayer.setVisibility(View.VISIBLE);
                        imageQualityButton.setEnableAndAlpha(false);
                        // Until the new stream reports its size, this 3 second fallback is the
                        // only thing that brings the button back.
                        handler.postDelayed(enableImageQualityRunnable, 3000);
                    }
                } else {
                    // Reached when the button is dimmed, meaning the current camera or phone
                    // cannot use the main stream.
                    showToopTip(view, R.string.str_camera_phone_not_support);
                }
            }
        });

        scaleView = new MeasureScaleView(this);
        scaleView.setDelegate(this);
        RelativeLayout.LayoutParams scaleViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scaleViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scaleViewParams.rightMargin = 20;
        scaleViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The initial top margin comes from the global screen height. The bar is repositioned
        // relative to the video once the layout is known.
        scaleViewParams.topMargin = (int) (ETGlobal.H * scaleViewTopPercent);
        parent = findViewById(R.id.parent);
        parent.addView(scaleView, scaleViewParams);
        if (!ETGlobal.showScaleBar) {
            scaleView.setVisibility(View.GONE);
        }

        // Set after the views but before the first startPlayer call, which reads it.
        useHttpJpegStream = cameraType == CameraType.HTTP_5mp_8mp_12mp_std;
        // The quality switch works only when the camera does not already prefer the main stream
        // and the phone can decode it. Otherwise the button is shown dimmed.
        enableImageQuality = !cameraType.getPreferMain() && H264Stream.canDecodeMain();
        if (!shouldShowImageQuality) {
            imageQualityButton.setVisibility(View.GONE);
        }
        recordButton = findViewById(R.id.record_button);
        recordButton.setBackground(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_record_screen));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping is immediate. Starting only requests permission: the button stays
                // disabled until onActivityResult handles the recording request, which then starts
                // the animation or resets isRecording.
                if (isRecording) {
                    recordScreenHelper.stopRecordScreen();
                    stopRecodingAnimation();
                } else {
                    recordButton.setEnableAndAlpha(false);
                    recordScreenHelper.startRecordScreen();
                }
                isRecording = !isRecording;
            }
        });

        if (ETVersion.hideSnapshotButtons()) {
            snapshotScreenButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
        }

        liveSlide = FirstSlide.newInstance(mSave);
        liveAndResultSlide = CombineSlide.newInstance(mSave);
        resultSlide = SecondSlide.newInstance(mSave);
        // In right-to-left layouts the slides are added in reverse order. onSlideChanged works out
        // the page from the fragment's type rather than its position.
        if (ETGlobal.isRtl()) {
            addSlide(resultSlide);
            addSlide(liveAndResultSlide);
            addSlide(liveSlide);
        } else {
            addSlide(liveSlide);
            addSlide(liveAndResultSlide);
            addSlide(resultSlide);
        }
        showSeparator(false);
        setBarColor(Color.TRANSPARENT);
        showSeparator(true);
        setSeparatorColor(Color.TRANSPARENT);
        showSkipButton(false);
        setProgressButtonEnabled(false);
        setButtonSize(snapshotButton);
        setButtonSize(backButton);
        setButtonSize(imageQualityButton);
        setButtonSize(refreshButton);
        setButtonSize(motorPanelButton);
        setButtonSize(folderButton);
        setButtonSize(snapshotScreenButton);
        setButtonSize(recordButton);

        setVibrate(false);
        // Calibration uses half the width to start with, matching the combined page selected
        // below.
        CalibrationDataList.updateScreenSize(screenWidth(1), contentHeight());
        // The combined page is selected 100 ms after creation rather than during onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPager().setCurrentItem(1);
            }
        }, 100);

        // Initialize CHCamera for live streaming
        chCamera = new CHCamera(getIntent().getStringExtra("RTSPIP"), handler, cameraType);
        // The callback receives downloaded live snapshots from the RTSP camera. The camera also
        // gets the handler, whose message 15 completes a snapshot.
        chCamera.setBitmapCallback(bitmapCallback);
        // The first start needs no stop beforehand because nothing is running yet.
        startPlayer();
        startThread();

        // Each motor button drives its command only while it is held down. See
        // setMotorButtonAction.
        setMotorButtonAction(R.id.move_up, MotorHelper.MotorCMD.moveUp);
        setMotorButtonAction(R.id.move_down, MotorHelper.MotorCMD.moveDown);
        setMotorButtonAction(R.id.move_left, MotorHelper.MotorCMD.moveLeft);
        setMotorButtonAction(R.id.move_right, MotorHelper.MotorCMD.moveRight);
        setMotorButtonAction(R.id.move_forward, MotorHelper.MotorCMD.moveForward);
        setMotorButtonAction(R.id.move_backward, MotorHelper.MotorCMD.moveBackward);
        setMotorButtonAction(R.id.move_zoom_plus, MotorHelper.MotorCMD.zoomPlus);
        setMotorButtonAction(R.id.move_zoom_minus, MotorHelper.MotorCMD.zoomMinus);
        setMotorButtonAction(R.id.move_focus_plus, MotorHelper.MotorCMD.plus);
        setMotorButtonAction(R.id.move_focus_minus, MotorHelper.MotorCMD.minus);

        af1Button = findViewById(R.id.move_af);
        af1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking refresh first clears the accumulated result, so the sweep below builds
                // a new one from scratch.
                refreshButton.callOnClick();
                af1Button.setEnabled(false);
                af2Button.setEnabled(false);
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // zoom in 9 steps
                            for (int i = 0; i < 9; i++) {
                                // Each step sends a 50 ms pulse followed by a stop and a 500 ms
                                // pause. The 9 steps in and 11 out take about 20 × 0.55 = 11
                                // seconds, during which both sweep buttons stay disabled.
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomPlus);
                                Thread.sleep(50);
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }
                            // zoom out 11 steps
                            for (int i = 0; i < 11; i++) {
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomMinus);
                                Thread.sleep(50);
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }
                            // The buttons are re-enabled on the main thread only after the whole
                            // sweep has finished.
                            ETGlobal.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    af1Button.setEnabled(true);
                                    af2Button.setEnabled(true);
                                }
                            });
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        });

        af2Button = findViewById(R.id.move_af_2);
        af2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sweep as the other button but longer: 11 steps in and 16 out, 27 steps of
                // about 0.55 s each, or roughly 15 seconds.
                refreshButton.callOnClick();
                af1Button.setEnabled(false);
                af2Button.setEnabled(false);
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // zoom in 11 steps
                            for (int i = 0; i < 11; i++) {
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomPlus);
                                Thread.sleep(50);
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }
                            // zoom out 16 steps
                            for (int i = 0; i < 16; i++) {
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomMinus);
                                Thread.sleep(50);
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }
                            ETGlobal.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    af1Button.setEnabled(true);
                                    af2Button.setEnabled(true);
                                }
                            });
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        });

        motorPanel = findViewById(R.id.motor_panel);
        // The panel itself follows the same rule as its button: it is visible at start only with
        // the build flag set and an active controller.
        if (ETVersion.showMotorPanel()) {
            if (MotorHelper.INSTANCE.isActive()) {
                motorPanel.setVisibility(View.VISIBLE);
            }
        }
        // When a drag ends, the panel's centring rules are replaced by top-left alignment with the
        // drop point as margins, so later layout passes keep it where it was dropped.
        DragViewUtil.drag(motorPanel, new DragViewUtil.ViewMoveListener() {
            @Override
            public void moveDidFinish(int y, int x) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) motorPanel.getLayoutParams();
                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                params.leftMargin = x;
                params.topMargin = y;
                motorPanel.setLayoutParams(params);
            }

            @Override
            public void touchOnView() {
            }
        });

        // Receives Message objects posted on the event bus. The registration is removed in finish
        // and again, if still present, in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Press and hold: ACTION_DOWN sends the command and ACTION_UP sends stop. Other actions send
     * nothing.
     */
    private void setMotorButtonAction(int id, MotorHelper.MotorCMD cmd) {
        Button b = findViewById(id);
        b.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    MotorHelper.INSTANCE.send(cmd);
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                }
                // Returning false leaves the event unconsumed, so the button's normal
                // pressed-state handling still runs.
                return false;
            }
        });
    }

    /**
     * Toggles the panel. The button's alpha of 0.9 marks that the panel is open.
     */
    private void showMotorPanel() {
        if (motorPanel.getVisibility() == View.VISIBLE) {
            motorPanel.setVisibility(View.GONE);
            motorPanelButton.setAlpha(1f);
        } else {
            motorPanel.setVisibility(View.VISIBLE);
            motorPanelButton.setAlpha(0.9f);
        }
    }

    /**
     * Show a tip message box
     *
     * @param view
     */
    private void showToopTip(View view, final int resId) {
        Log.i("SmartPlayerCC", "showToopTip");
        ETTool.MessageBox(this, getString(resId), getString(R.string.ok));
    }

    @Override
    public void cleanupResources() {

    }

    @Override
    public void decodeWillStop() {

    }

    /**
     * Copies the right half of the overlay picture onto the snapshot, scaled so that half spans
     * the whole destination width. The overlay is twice the video width, with its right half over
     * the result view. For example, a 2000 px overlay has halfWidth 1000, and with a 4000 px
     * destination the scale is 4, so overlay columns 1000 to 2000 cover the destination from x 0
     * to 4000.
     */
    private void drawMergeView(Bitmap dest, Bitmap src) {
        float halfWidth = src.getWidth() / 2f;
        int newWidth = (int) halfWidth;
        float scale = dest.getWidth() / halfWidth;
        float bitmapLeft = 0;
        float bitmapTop = 0;

        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The crop and scale happen in one createBitmap call, starting at newWidth so that only
        // the right half is taken.
        final Bitmap base = Bitmap.createBitmap(src, newWidth, 0, newWidth, src.getHeight(), matrix, true);
        canvas.drawBitmap(base, bitmapLeft, bitmapTop, null);
        canvas.save();
        canvas.restore();
    }

    /**
     * Same as drawMergeView but crops the left half of the overlay, which lies over the live
     * preview.
     */
    private void drawLiveView(Bitmap dest, Bitmap src) {
        float halfWidth = src.getWidth() / 2f;
        int newWidth = (int) halfWidth;
        float scale = dest.getWidth() / halfWidth;
        float bitmapLeft = 0;
        float bitmapTop = 0;

        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Starts at column 0, so only the left half of the overlay is drawn.
        final Bitmap base = Bitmap.createBitmap(src, 0, 0, newWidth, src.getHeight(), matrix, true);
        canvas.drawBitmap(base, bitmapLeft, bitmapTop, null);
        canvas.save();
        canvas.restore();
    }

    /**
     * Stamps the scale bar onto a saved image at the same relative place it has on screen. w is
     * the width of the view the image came from, and a width of 0 or less skips the stamp.
     */
    private void drawScaleView(Bitmap dest, int w) {
        if (ETGlobal.showScaleBar) {
            if (w > 0) {
                // Converts the on-screen width to image pixels. For example, a 4000 px image from
                // a 1000 px wide view gives scale 4, so the bar is drawn four times larger.
                float scale = dest.getWidth() / (float) w;
                Canvas canvas = new Canvas(dest);

                Bitmap sBitmap = scaleView.toBitmap();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap base = Bitmap.createBitmap(sBitmap, 0, 0, sBitmap.getWidth(), sBitmap.getHeight(), matrix, true);
                // The offset comes from the stored percentages. With a 4000 × 3000 image and both
                // percentages at 0.05, the bar goes at (200, 150).
                canvas.drawBitmap(base, (int) (dest.getWidth() * scaleViewLeftPercent), (int) (dest.getHeight() * scaleViewTopPercent), null);
                canvas.save();
                canvas.restore();

            }
        }
    }

    /**
     * Sets a fixed button size in dp: 71 × 50 on tablets and 54 × 38 on phones. The view's layout
     * params must be ConstraintLayout params, or the cast fails.
     */
    private void setButtonSize(View v) {
        int width = UcamActivity.isTablet(this) ? 71 : 54;
        int height = UcamActivity.isTablet(this) ? 50 : 38;
        // dp to px conversion. At density 2.0 a phone button becomes 108 × 76 px, and the int cast
        // truncates fractional results.
        width = (int) (width * this.getResources().getDisplayMetrics().density);
        height = (int) (height * this.getResources().getDisplayMetrics().density);
        // The params object is changed in place and passed back with setLayoutParams so the new
        // size triggers a layout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v.getLayoutParams();
        params.width = width;
        params.height = height;
        v.setLayoutParams(params);
    }

    /**
     * Stops recording, the stream, the motor link and the event bus before the activity finishes.
     * onDestroy repeats the parts that are guarded against running twice.
     */
    @Override
    public void finish() {
        if (isRecording) {
            recordScreenHelper.stopRecordScreen();
            stopRecodingAnimation();
        }
        // Clears isActivityActive first, so worker threads and frame callbacks stop touching views
        // before teardown.
        stopPlayerAndStopThread();
        /* disconnect motor controller */
        MotorHelper.INSTANCE.disconnect();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stream and threads, then handler callbacks, buffers and the native
        // surface, then views and the HTTP camera.
        super.onDestroy();
        // Stop threads and players
        if (jpegStreamFetcher != null) {
            jpegStreamFetcher.stop();
            jpegStreamFetcher = null;
        }
        if (drawThread != null) {
            drawThread.interrupt();
            drawThread = null;
        }
        if (mergeThread != null) {
            mergeThread.interrupt();
            mergeThread = null;
        }

        // Clear handler callbacks and messages
        if (handler != null) {
            // Removes every pending runnable, including the snapshot timeout, the record blink and
            // delayed layout updates, so none runs after destruction.
            handler.removeCallbacksAndMessages(null);
        }

        // Clear Mat reference
        if (currentMat != null) {
            // The Mat wraps native memory, so it is released explicitly rather than left to the
            // garbage collector.
            currentMat.release();
            currentMat = null;
        }

        // Clear data buffers
        synchronized (lock) {
            currentBytes = null;
        }
        bufferQueue.clear();
        httpSnapshotQueue.clear();

        // Unregister EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Done under showBitmapLock so no draw-thread render call can run while the native surface
        // is torn down.
        synchronized (showBitmapLock) {
            boolean previewSurfaceWasReady = isPreviewSurfaceReady;
            isPreviewSurfaceReady = false;
            if (yuvPlayer != null) {
                // Released only if surfaceDestroyed has not already done it. The release call must
                // match the init call chosen for the stream type.
                if (previewSurfaceWasReady && useHttpJpegStream) {
                    yuvPlayer.destory();
                } else if (previewSurfaceWasReady) {
                    yuvPlayer.destoryYUV();
                }
                // Nulling the player makes later surface callbacks and render checks return early.
                yuvPlayer = null;
            }
        }

        // Clear ImageView to release bitmap reference
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }

        // Clear motor panel
        if (motorPanel != null) {
            motorPanel.removeAllViews();
        }

        // Clear toolbar
        if (toolbar != null) {
            toolbar.removeAllViews();
        }

        // Deinitialize HTTP camera
        if (httpCamera != null) {
            // Ends the HTTP parameter session that onCreate began for HTTP cameras.
            httpCamera.deinitHttp();
        }
    }

    /**
     * Converts a Mat to a new Bitmap on the calling worker thread and posts it to imageView. Page
     * 0 is skipped because imageView is not attached there. Each check of isActivityActive stops
     * work that began before a pause or stop.
     */
    private void showMat(Mat mat) {
        if (!isActivityActive) return;
        // On page 0 the result keeps accumulating in currentMat, but no bitmap is made for it.
        if (currentPageIndex() != 0) {
            final Bitmap newBitMap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            // The bitmap is made fresh for each result, so the image shown on the main thread is
            // never written to again by the merge thread.
            Utils.matToBitmap(mat, newBitMap);
            if (!isActivityActive) return;
            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again on the main thread, because the activity may have
                    // stopped between posting and running.
                    if (isActivityActive && newBitMap.getWidth() > 0) {
                        imageView.setImageBitmap(newBitMap);
                    }
                }
            });
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    /**
     * The RTSP client hands over raw YUV frames here on its own thread, and they go into the
     * newest-frame queue.
     */
    @Override
    public void onFrame(byte[] bytes) {
        enqueuePreviewFrame(bytes);
    }

    /**
     * Called by the RTSP client with its size values, and by the draw thread for HTTP frames with
     * zero offsets. It records the preview size from them and, on the main thread, enables the
     * controls, finds out the quality mode, shows imageView and resizes the preview.
     */
    @Override
    public void resolutionUpdate(int width, int height, int sw, int sh) {
        // The sw and sh values are subtracted from the reported size. For example, 1920 × 1088
        // with sh = 8 gives a 1920 × 1080 preview.
        previewWidth = width - sw;
        previewHeight = height - sh;
        drawPresenter.updateStreamSize(previewWidth, previewHeight);
        // The view updates run on the main thread, because this method is called from stream and
        // draw threads.
        ETGlobal.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshButton.setEnableAndAlpha(true);
                    enableImageQualityButton();

                    // 设置当前是否是高质量模式
                    if (qualityResolutionId >= 0) {
                        // Quality mode is assumed when the stream is at least as large as the
                        // entry matching the quality resolution ID. For example, a 3840 × 2160
                        // stream against a 3840 × 2160 entry turns the quality icon on.
                        for (RightDip dip : ETGlobal.mDips) {
                            if (dip.i == qualityResolutionId) {
                                if (width >= dip.w && height >= dip.h) {
                                    isImageQuality = true;
                                    imageQualityButton.setImageResource(R.drawable.icon_image_quality);
                                }
                                // Only the first entry with a matching ID is checked. The size
                                // test does not stop the search.
                                break;
                            }
                        }
                    }
                    // The stream is live now, so the 3 second fallback enabler is no longer
                    // needed.
                    handler.removeCallbacks(enableImageQualityRunnable);
                    // Undoes the invisible state set by the RTSP quality switch, with a black
                    // placeholder until the first merge result.
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    calibrationButton.setEnabled(true);
                    calibrationButton.setAlpha(1.f);
                    // Sizes may have changed with the new resolution, so the preview, overlay and
                    // scale bar are laid out again.
                    updatePreviewLayoutIfAttached();
                } catch (Exception e) {
                    Log.i("TAG_DepthFushion", "eception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        Log.i("TAG_DepthFushion", "resolutionUpdate " + previewWidth + " " + previewHeight);
    }

    /**
     * Used by the JPEG path, whose decoded bitmap size is already the preview size.
     */
    private void resolutionUpdate(int width, int height) {
        resolutionUpdate(width, height, 0, 0);
    }

    /**
     * Places the scale bar over the centred video of the current page using the stored
     * percentages. For example, with content 2000 × 1000, page 1, and a video of 800 × 600: page
     * width 1000, page start 1000, video left 1100, bar left 1100 + 40 = 1140, bar top 200 + 30 =
     * 230.
     */
    private void refreshScaleView(int width, int height) {
        int w = contentWidth();
        int h = contentHeight();

        int index = pager.getCurrentItem();
        int start = 0;
        // On page 1 the bar belongs to the right half, the result side, so the page starts at half
        // the content width.
        int pw = index == 1 ? w / 2 : w;  // page width
        start += index == 1 ? pw : 0;

        // The video is centred inside its page, so its left edge sits half of the spare width in.
        int pl = start + (pw - width) / 2;
        Log.i("TAG_DepthFushion", "contentWidth " + w + " width " + width + " scaleView.getWidth() " + scaleView.getWidth());
        int ml = (int) (pl + width * scaleViewLeftPercent);
        // Vertical placement uses the full content height, because the video is centred vertically
        // on every page.
        updateScaleViewLayoutParam((int) ((h - height) / 2 + height * scaleViewTopPercent), ml);
    }

    /**
     * Returns {width, height, scale} for one video box. nativeRatio true fits the preview's aspect
     * ratio into the full content width, false into half of it. scale is the half-width box
     * divided by the full-width fit, which the scale bar uses to keep its meaning when the video
     * shrinks.
     */
    @SuppressLint("Range")
    private float[] getVideoSize(boolean nativeRatio) {
        // nativeRatio picks the space for one video: the whole content width, or half of it on the
        // combined page.
        int lw = nativeRatio ? contentWidth() : contentWidth() / 2;
        int h = contentHeight();
        // 图片原始大小
        Log.i("TAG_DepthFushion", "getVideoSize lw " + lw + " contentWidth " + contentWidth() + " contentHeight " + contentHeight() + " previewWidth " + previewWidth + " previewHeight " + previewHeight + " isFull:" + nativeRatio);
        // Without a known preview size it returns the whole available box with scale 1.
        if (previewWidth > 0 && previewHeight > 0) {
            float vRatio = (float) previewWidth / previewHeight;
            float nw = lw;
            float nh = h;
            float screenRatio = nw / nh;
            float scale;

            if (vRatio > screenRatio) {  // 图片宽>屏幕的宽，高度缩小，使得视频最大。
                nh = nw / vRatio;
                Log.i("TAG_DepthFushion", "newVHeight:" + nh + " vRatio:" + vRatio + " screenRatio:" + screenRatio + " newVWidth:" + nw);
            } else {   //  图片宽<屏幕的宽，高度不变，宽度缩小。
                nw = nh * vRatio;
                Log.i("TAG_DepthFushion", "newVWidth:" + nw + " vRatio:" + vRatio + " screenRatio:" + screenRatio + " newVHeight:" + nh);
            }

            // 视频视窗为全宽时scale为1。
            if (!nativeRatio) {
                // Example with content 2000 × 1000 and a 1600 × 1200 preview (ratio 1.333): the
                // half box of 1000 × 1000 gives 1000 × 750, the full box gives a width of 1333.3,
                // so the scale is 1000 / 1333.3 = 0.75.
                float tw = contentWidth();
                float th = h;
                float fullScreenRatio = tw / th;
                Log.i("TAG_DepthFushion", "newLw:" + contentWidth() + " nWidth:" + tw + " nHeight:" + th + " screenRatio:" + fullScreenRatio + " vRatio:" + vRatio);
                if (vRatio > fullScreenRatio) {  // 图片宽>屏幕的宽，高度缩小，使得视频最大。
                    th = tw / vRatio;
                    // nh, nw remain unchanged
                    Log.i("TAG_DepthFushion", "nHeight:" + th);
                } else {   //  图片宽<屏幕的宽，宽度缩小，高度不变。
                    tw = th * vRatio;
                    Log.i("TAG_DepthFushion", "nWidth:" + tw);
                    // nw, nh remain unchanged
                }

                // Only the width ratio is used. Both fits keep the same aspect ratio, so the
                // height ratio that is logged is the same.
                scale = nw / tw;
                Log.i("TAG_DepthFushion", scale + " " + nh / th);
                Log.i("TAG_DepthFushion", "newVWidth:" + nw + " nWidth:" + tw);
            } else {
                // A full-width video is shown at its reference size.
                scale = 1;
            }
            Log.i("TAG_DepthFushion", "result: newVWidth:" + nw + " newVHeight:" + nh + " scale:" + scale);
            return new float[]{nw, nh, scale};
        }
        // Fallback result before the first resolution is known. The caller still gets a positive
        // size, so the layout does not collapse.
        return new float[]{lw, h, 1};
    }

    /**
     * Moves the shared preview views into the fragment that is now current and resizes the video,
     * overlay and scale bar for that page. The calibration size is updated to match.
     */
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable final Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        // Blocks new frames and idles the draw thread while the views are detached, and the
        // finally block clears it again on every exit.
        isTransitioning = true;
        try {
            synchronized (showBitmapLock) {
                // The page is worked out from the fragment type. SecondSlide must be tested before
                // the other types because it extends FirstSlide.
                final int index = newFragment instanceof SecondSlide ? 2 : newFragment instanceof CombineSlide ? 1 : 0;

                CalibrationDataList.updateScreenSize(screenWidth(index), contentHeight());
                // Detaching the player destroys its surface, so the ready flag is cleared first,
                // still inside showBitmapLock, and the draw thread cannot render mid-detach.
                if (yuvPlayer.getParent() != null) {
                    // surfaceCreated will set it again once the player is re-attached and the new
                    // surface is initialised.
                    isPreviewSurfaceReady = false;
                    ((ViewGroup) yuvPlayer.getParent()).removeView(yuvPlayer);
                }
                if (imageView.getParent() != null) {
                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                }
                // Only the combined page uses the half-width box. Live and result pages fit the
                // full width.
                float newSize[] = getVideoSize(!(newFragment instanceof CombineSlide));

                final int newVWidth = (int) newSize[0], newVHeight = (int) newSize[1];
                Log.i("TAG_DepthFushion", "onSlideChanged newVWidth: " + newVWidth + " newVHeight:" + newVHeight);
                final boolean shouldSet = newVWidth > 0 && newVHeight > 0;
                // The overlay is two videos wide, with the left half over live and the right half
                // over the result, on every page. updateDrawLayoutParams shifts it so the right
                // half lines up.
                final FrameLayout.LayoutParams lpForZoomable = new FrameLayout.LayoutParams(2 * newVWidth, newVHeight);
                final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newVWidth, newVHeight);
                lp.gravity = Gravity.CENTER;
                final FrameLayout.LayoutParams resultLp = new FrameLayout.LayoutParams(newVWidth, newVHeight);
                resultLp.gravity = Gravity.CENTER;
                // The scale factor from getVideoSize keeps the bar's length matched to the
                // displayed video size.
                scaleView.setScale(newSize[2]);
                // The scale bar is placed 200 ms later, after the views have been re-attached
                // below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshScaleView(newVWidth, newVHeight);
                    }
                }, 200);
                // Attaching happens on the main thread. A failure there is logged, and the views
                // stay detached until the next page change.
                ETGlobal.runOnMainThreadSure(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The result page holds only imageView. SecondSlide inherits
                            // FirstSlide's container field, so the FirstSlide cast works.
                            if (newFragment instanceof SecondSlide) {
                                ((FirstSlide) newFragment).yuvPlayerParent.addView(imageView, resultLp);
                                if (shouldSet) {
                                    updateDrawLayoutParams(index, lpForZoomable, newVWidth, newVHeight);
                                }
                            } else if (newFragment instanceof FirstSlide) {
                                ((FirstSlide) newFragment).yuvPlayerParent.addView(yuvPlayer, lp);
                                // The surface buffer follows the new box size before the first
                                // frame is drawn on the re-attached player.
                                syncPreviewSurfaceSize(newVWidth, newVHeight);
                                if (shouldSet) {
                                    updateDrawLayoutParams(index, lpForZoomable, newVWidth, newVHeight);
                                }
                            } else if (newFragment instanceof CombineSlide) {
                                ((CombineSlide) newFragment).yuvPlayerParent.addView(yuvPlayer, lp);
                                ((CombineSlide) newFragment).imageViewParent.addView(imageView, resultLp);
                                syncPreviewSurfaceSize(newVWidth, newVHeight);
                                if (shouldSet) {
                                    updateDrawLayoutParams(index, lpForZoomable, newVWidth, newVHeight);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } finally {
            // Always cleared, even if sizing throws, so frames are never blocked for good.
            isTransitioning = false;
        }
    }

    /**
     * Positions the double-width overlay so its halves line up with the centred videos. Example
     * with content width 2000 and videos 800 wide: page 0 puts x at 600 with the left half over
     * the live view, page 2 puts x at -200 so the right half covers 600 to 1400, and page 1 with
     * 900 wide videos puts x at 100.
     */
    private void updateDrawLayoutParams(int index, ViewGroup.LayoutParams lp, int newVWidth, int newVHeight) {
        final int w = contentWidth(), h = contentHeight();
        float x, y;
        y = (h - newVHeight) / 2f;  // vertical center
        if (index == 2) {  // right
            drawParent.setLayoutParams(lp);
            // Shifting by one extra video width moves the overlay's right half into the centre of
            // the result page.
            x = (w - newVWidth) / 2f - newVWidth;
        } else if (index == 0) { // left
            drawParent.setLayoutParams(lp);
            x = (w - newVWidth) / 2f;
        } else if (index == 1) {  // combine
            drawParent.setLayoutParams(lp);
            // On the combined page the overlay is exactly as wide as both videos side by side and
            // is centred as a whole.
            x = (w - newVWidth * 2) / 2f;
        } else {
            x = 0;
        }

        Log.i("TAG_DepthFushion", "contentWidth:" + w + " newVWidth:" + newVWidth + " x:" + x + " y:" + y);
        final float finalX = x;
        // Applied 100 ms later with a zero-duration animation, which sets the absolute x and y of
        // the overlay view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawParent.animate().x(finalX).y(y).setDuration(0).start();
            }
        }, 100);
    }

    /**
     * Each call creates new threads and does not check for old ones, so any running pair must be
     * stopped first with stopPlayerAndStopThread.
     */
    private void startThread() {
        // Set here because every stop path clears it, and both new threads would otherwise idle.
        isActivityActive = true;
        drawThread = new Thread(drawRunnable, "DFDraw");
        drawThread.start();
        mergeThread = new Thread(mergeRunnable, "DFMerge");
        mergeThread.start();
    }

    /**
     * Replaces any running stream. HTTP cameras get a new JPEG fetcher and other cameras a new
     * RTSP client. The refresh button stays disabled until resolutionUpdate sees the new stream.
     */
    private void startPlayer() {
        refreshButton.setEnableAndAlpha(false);
        final String ip = getIntent().getStringExtra("RTSPIP");
        if (useHttpJpegStream) {
            String httpUrl = ETGlobal.getHttpUrl();
            // Only one fetcher may feed frames, so the old one is stopped before the replacement
            // starts.
            if (jpegStreamFetcher != null) {
                jpegStreamFetcher.stop();
            }
            jpegStreamFetcher = new JpegStreamFetcher(httpUrl, this);
            jpegStreamFetcher.start();
        } else {
            if (rtspClient != null) {
                rtspClient.shutdown();
            }
            // The stream suffix is 0 when quality mode is on or the camera prefers the main
            // stream, and 1 otherwise. The host comes from the intent's RTSPIP extra.
            final String url = "rtsp://" + ip + "/av0_" + ((isImageQuality || cameraType.getPreferMain()) ? "0" : "1");
            rtspClient = new RtspClient(url);
            rtspClient.setDelegate(this);
            // Camera-specific decoder settings come from the camera type.
            rtspClient.needFixLevelID = cameraType.getNeedFixLevelID();
            rtspClient.isAr2020Camera = cameraType == CameraType.IPC_AR2020_20mp_std;
            rtspClient.start();
        }
    }

    /**
     * Initialises the native renderer that matches the stream type on the new surface. It is
     * marked ready only if that surface is valid, all under showBitmapLock so the draw thread sees
     * a consistent state.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (showBitmapLock) {
            // Not ready until initialisation below has finished, even if an earlier surface was
            // ready.
            isPreviewSurfaceReady = false;
            if (yuvPlayer == null) {
                return;
            }
            if (useHttpJpegStream) {
                yuvPlayer.initSurface(holder.getSurface());
            } else {
                yuvPlayer.initSurfaceYUV(holder.getSurface());
            }
            // Sends the view's current size to the native side right after init, because
            // surfaceChanged may come later.
            syncNativePreviewSurfaceSize(holder.getSurface(), yuvPlayer.getWidth(), yuvPlayer.getHeight());
            isPreviewSurfaceReady = holder.getSurface().isValid();
        }
        Log.i("TAG_DepthFushion", "surfaceCreated");
    }

    /**
     * Passes each new surface size to the native renderer. Invalid surfaces and zero sizes are
     * ignored inside the helper.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        syncNativePreviewSurfaceSize(holder.getSurface(), width, height);
        Log.i("TAG_DepthFushion", "surfaceChanged");
    }

    /**
     * Releases the native renderer before the surface goes away, under showBitmapLock so no render
     * call is using it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("TAG_DepthFushion", "surfaceDestroyed");
        // The ready flag is cleared first, so a draw thread waiting on the lock will see it and
        // skip rendering.
        synchronized (showBitmapLock) {
            isPreviewSurfaceReady = false;
            if (yuvPlayer == null) {
                return;
            }
            if (useHttpJpegStream) {
                yuvPlayer.destory();
            } else {
                yuvPlayer.destoryYUV();
            }
        }
    }

    private void stopPlayerAndStopThread() {
        // The flag and buffers are cleared together under the lock, so enqueuePreviewFrame cannot
        // add a frame after the clear and the merge thread finds nothing to read.
        synchronized (lock) {
            isActivityActive = false;
            bufferQueue.clear();
            currentBytes = null;
        }
        // Interrupting wakes the draw thread out of its blocking takeLast and the merge thread out
        // of its sleep. The threads are not joined, so one may finish its current pass after this
        // returns.
        if (drawThread != null) {
            drawThread.interrupt();
            drawThread = null;
        }
        if (mergeThread != null) {
            mergeThread.interrupt();
            mergeThread = null;
        }
        if (useHttpJpegStream) {
            if (jpegStreamFetcher != null) {
                jpegStreamFetcher.stop();
                jpegStreamFetcher = null;
            }
        } else {
            if (rtspClient != null) {
                rtspClient.shutdown();
                rtspClient = null;
            }
        }
    }

    /**
     * All conditions must hold for native rendering: an active activity, an initialised surface,
     * an attached player with a laid-out size and a valid Surface. The draw thread checks this
     * before taking the lock and again inside it.
     */
    private boolean isPreviewSurfaceReady() {
        return isActivityActive
                && isPreviewSurfaceReady
                && yuvPlayer != null
                && yuvPlayer.getParent() != null
                && yuvPlayer.getWidth() > 0
                && yuvPlayer.getHeight() > 0
                && yuvPlayer.getHolder().getSurface().isValid();
    }

    /**
     * Resizes the attached preview, the result view, the overlay and the scale bar to the current
     * preview size. It returns early when the player is detached, as on the result page, or when
     * the size is still unknown.
     */
    private void updatePreviewLayoutIfAttached() {
        if (yuvPlayer == null || yuvPlayer.getParent() == null || previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        ViewGroup.LayoutParams previewLp = yuvPlayer.getLayoutParams();
        if (!(previewLp instanceof FrameLayout.LayoutParams)) {
            return;
        }
        // Only page 0 uses the full-width box here. With the player attached, the other page can
        // only be the combined one.
        float[] newSize = getVideoSize(currentPageIndex() == 0);
        int newVWidth = (int) newSize[0];
        int newVHeight = (int) newSize[1];
        if (newVWidth <= 0 || newVHeight <= 0) {
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewLp;
        // Layout params are set again only when the size really changed, which avoids extra layout
        // passes on repeated resolution updates.
        if (lp.width != newVWidth || lp.height != newVHeight) {
            lp.width = newVWidth;
            lp.height = newVHeight;
            yuvPlayer.setLayoutParams(lp);
        }

        ViewGroup.LayoutParams imageLp = imageView.getLayoutParams();
        if (imageView.getParent() != null && imageLp instanceof FrameLayout.LayoutParams) {
            imageLp.width = newVWidth;
            imageLp.height = newVHeight;
            imageView.setLayoutParams(imageLp);
        }
        syncPreviewSurfaceSize(newVWidth, newVHeight);
        // Here the overlay first has a known size, so the toolbar is shown at this point.
        toolbar.setVisibility(View.VISIBLE);

        // Double width, as in onSlideChanged, so both overlay halves match one video box.
        final FrameLayout.LayoutParams finalLp = new FrameLayout.LayoutParams(2 * newVWidth, newVHeight);
        scaleView.setScale(newSize[2]);
        updateDrawLayoutParams(currentPageIndex(), finalLp, newVWidth, newVHeight);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Puts the bar's right edge 20 px inside the video's right edge. For example, with
                // a 1000 px video and a 180 px bar, (1000 − 180 − 20) / 1000 = 0.8.
                scaleViewLeftPercent = (newVWidth - scaleView.getWidth() - 20) / (float) newVWidth;
                refreshScaleView(newVWidth, newVHeight);
            }
        }, 200);
    }

    /**
     * Fixes the surface buffer to the box size, and also resizes the native side when the surface
     * already exists. Zero or negative sizes are ignored.
     */
    private void syncPreviewSurfaceSize(int width, int height) {
        if (yuvPlayer == null || width <= 0 || height <= 0) {
            return;
        }
        // setFixedSize makes the buffer match the box exactly rather than the view's measured
        // size.
        yuvPlayer.getHolder().setFixedSize(width, height);
        if (yuvPlayer.getHolder().getSurface().isValid()) {
            syncNativePreviewSurfaceSize(yuvPlayer.getHolder().getSurface(), width, height);
        }
    }

    /**
     * Passes the size to whichever native renderer matches the stream type. A missing or invalid
     * surface, or a non-positive size, does nothing.
     */
    private void syncNativePreviewSurfaceSize(Surface surface, int width, int height) {
        if (yuvPlayer == null || surface == null || !surface.isValid() || width <= 0 || height <= 0) {
            return;
        }
        if (useHttpJpegStream) {
            yuvPlayer.resizeSurface(surface, width, height);
        } else {
            yuvPlayer.resizeSurfaceYUV(surface, width, height);
        }
    }

    /**
     * Called when the scale bar is dragged. It clamps the bar inside the displayed video area,
     * moves it there, and stores the position as percentages of the video so snapshots and later
     * layouts keep it in the same relative place.
     */
    @Override
    public void didMove(int top, int left) {
        final int index = currentPageIndex();
        // Page 1 uses two half-width boxes side by side, so the allowed area is both videos
        // together.
        boolean fullWidth = index != 1;
        float newSize[] = getVideoSize(fullWidth);

        int w = contentWidth(), h = contentHeight();
        final int scaleViewHeight = scaleView.getHeight(), scaleViewWidth = scaleView.getWidth();
        final int minTop = (int) ((h - newSize[1]) / 2);  //垂直间隙，图片在中间。
        int width = (int) newSize[0] * (fullWidth ? 1 : 2); // 视频占全宽而不截屏，
        final int minLeft = (int) ((w - width) / 2);  //水平间隙，图片在中间。
        // 拖动边界，不超出图片边界
        final int maxBottom = minTop + (int) newSize[1];
        // Example on page 0 with content 2000 × 1000 and a video of 1200 × 900: the allowed area
        // runs from (400, 50) to (1600, 950).
        final int maxRight = minLeft + width;
        // Bottom and right overshoot is clamped first and top and left undershoot second, so if
        // the bar is larger than the area the top-left edge wins.
        int fixed_top = top + scaleViewHeight > maxBottom ? maxBottom - scaleViewHeight : top;
        // Continuing the example with a 200 × 40 bar dragged to top 20 and left 1500: the top
        // becomes 50 and the left 1400.
        fixed_top = top < minTop ? minTop : fixed_top;
        int fixed_left = left + scaleViewWidth > maxRight ? maxRight - scaleViewWidth : left;
        fixed_left = left < minLeft ? minLeft : fixed_left;
        updateScaleViewLayoutParam(fixed_top, fixed_left);

        // percent
        int ch = index == 2 ? imageView.getHeight() : yuvPlayer.getHeight();
        // The stored percentage is measured from the top of the centred video: (50 − 50) / 900 = 0
        // in the example.
        scaleViewTopPercent = (fixed_top - (h - ch) / 2) / (float) ch;
        // On the combined page the left offset is taken relative to whichever half the bar is in,
        // as a fraction of one video's width.
        if (index == 1) {
            int w2 = w / 2;
            int l = fixed_left > w2 ? fixed_left - w2 : fixed_left;
            scaleViewLeftPercent = (l - (w2 - yuvPlayer.getWidth()) / 2f) / (float) yuvPlayer.getWidth();
        } else if (index == 2) {
            // The result page measures against imageView and the live page against yuvPlayer. In
            // the example, (1400 − 400) / 1200 = 0.833.
            scaleViewLeftPercent = (fixed_left - (w - imageView.getWidth()) / 2f) / (float) imageView.getWidth();
        } else {
            scaleViewLeftPercent = (fixed_left - (w - yuvPlayer.getWidth()) / 2f) / (float) yuvPlayer.getWidth();
        }

    }

    /**
     * Drops the alignment rules so the margins become absolute offsets from the parent's top-left
     * corner.
     */
    private void updateScaleViewLayoutParam(int top, int left) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scaleView.getLayoutParams();
        // Without removing these rules, ALIGN_PARENT_RIGHT would override the left margin.
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.BELOW);
        params.topMargin = top;
        params.leftMargin = left;
        Log.i("TAG_DepthFushion", "top " + top);
        scaleView.setLayoutParams(params);
    }

    /**
     * Handles the results of screen-capture permission, recording permission, picture selection
     * for the drawing board and the image browser.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Screen snapshot granted: the capture service starts 500 ms later with the permission
        // data.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recordScreenHelper.startSnapshotService(resultCode, data);
                    }
                }, 500);
            }
        } else if (requestCode == 1001) {
            // Recording permission result: the record button was disabled when the request
            // started, so it is enabled again whatever the answer.
            recordButton.setEnableAndAlpha(true);
            if (resultCode == Activity.RESULT_OK) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recordScreenHelper.startRecordScreenService(resultCode, data);
                    }
                }, 500);
                startRecodingAnimation();
            } else {
                // Refused: undoes the isRecording flip made by the click.
                isRecording = false;
            }
        } else if (requestCode == 9000 && resultCode == RESULT_OK) {
            // A chosen picture is inserted into the drawing board.
            drawPresenter.selectBitmap(data);
        } else if (requestCode == REQUEST_CODE_FROM_IMAGE_BROWSER) {
            // Back from the browser: restarts the stream and threads stopped by the folder button,
            // and allows refresh again.
            startPlayer();
            startThread();
            refreshButton.setEnableAndAlpha(true);
        }
    }

    /**
     * Starts the blink with the selected drawable shown, then lets runnable alternate it every 800
     * ms.
     */
    private void startRecodingAnimation() {
        recordButton.setTag(R.id.tag_photo_record, "1");
        recordButton.setBackground(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_record_screen_selected));
        handler.postDelayed(runnable, 800);
    }

    /**
     * Stops the blink and leaves the button in its normal state.
     */
    private void stopRecodingAnimation() {
        recordButton.setTag(R.id.tag_photo_record, "0");
        recordButton.setBackground(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_record_screen));
        handler.removeCallbacks(runnable);
    }

    /**
     * Event bus messages, handled on the main thread and told apart by their what code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message message) {
        if (message.what == 9067) {  // should show not support image quality info
            if (!imageQualityButton.isEnabled()) {
                enableImageQualityButton();
            }
            showToopTip(imageQualityButton, R.string.str_mobile_not_support_image_quality);
        } else if (message.what == 9013) {
            // A redraw request is acted on only when this activity is the app's current one, so a
            // background instance does not redraw.
            Log.i(CalibrationDataList.class.getSimpleName(), "should redraw");
            // The current activity comes from the application object. Another screen in front
            // means no redraw here.
            if (KoPaApplication.getAppContext().getCurActivity() == this) {
                Log.i(CalibrationDataList.class.getSimpleName(), "will redraw");
                drawPresenter.redraw();
            }
        } else if (message.what == MotorHelper.MOTOR_CONNECTED_MESSAGE) {
            // Shows the motor panel button when the build allows it, and records that in
            // shouldShowMotorPanel for the arrow toggle.
            if (ETVersion.showMotorPanel()) {
                shouldShowMotorPanel = true;
                motorPanelButton.setVisibility(View.VISIBLE);
            }
        } else if (message.what == 9073) {
            // A screen snapshot has finished, so the buttons disabled by the screen-snapshot click
            // are enabled again.
            folderButton.setEnableAndAlpha(true);
            snapshotScreenButton.setEnableAndAlpha(true);
        }
    }

    /**
     * Broadcast receiver that turns a finished screen snapshot into event bus message 9073. It
     * reaches the activity through the event bus, not through its weak reference field.
     */
    public static class SnapshotFinishListener extends BroadcastReceiver {

        public WeakReference<DepthFushionActivity> activityWeakReference;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A plain Message is posted on the event bus. onEventMainThread handles it on the
                // main thread.
                Message message = new Message();
                message.what = 9073;
                EventBus.getDefault().post(message);
                Log.i("SnapshotFinishListener", "will set enable");
            } catch (Exception e) {
                Log.i("SnapshotFinishListener", e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive. Only
     * message 15 is acted on; all other codes are ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DepthFushionActivity> mActivity;

        public MyHandler(DepthFushionActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DepthFushionActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Snapshot completion arriving as a handler message.
            if (msg.what == 15) {
                activity.completeSnapshot();
            }
        }
    }

    /**
     * Created when the instance is constructed, before onCreate, so every runnable and callback
     * that posts to it finds it ready.
     */
    private Handler handler = new MyHandler(this);
    /**
     * Receives the live image downloaded for an RTSP snapshot. It composes the left overlay half
     * and the scale bar onto it, saves it under the given name and always completes the snapshot.
     */
    private MJCamera.BitmapCallback bitmapCallback = new MJCamera.BitmapCallback() {
        @Override
        public void downloadFinish(Bitmap bitmap, String fileName) {
            try {
                // A null download is only logged. The finally block below still re-enables the
                // button.
                if (bitmap != null) {
                    Bitmap overlay = drawPresenter.toPicture();
                    drawLiveView(bitmap, overlay);
                    drawScaleView(bitmap, yuvPlayer.getWidth());
                    Log.i("MJCamera", bitmap.toString());
                    ETGlobal.saveBitmap(fileName, bitmap);

                } else {
                    Log.i("MJCamera", "bitmap is null");
                }
            } catch (Exception e) {
                Log.e("MJCamera", "Failed to save snapshot: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on success, failure and null alike, so the snapshot button is always
                // re-enabled.
                completeSnapshot();
            }
        }
    };

    /**
     * Draw loop: it takes the newest frame, publishes it to the merge thread and renders it on the
     * live surface for pages 0 and 1. It exits on interrupt, or on an error while the activity is
     * inactive.
     */
    Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                // Checked at the top of each pass, so an interrupt that arrives during rendering
                // stops the loop on the next pass.
                if (Thread.interrupted()) {
                    break;
                }
                // Skip if transitioning or if bitmap is being captured
                if (isTransitioning || isShowBitmapInProgress || !isActivityActive) {
                    // The thread idles in 50 ms sleeps while views are being re-parented, while a
                    // render is already in progress, or while the activity is inactive.
                    try {
                        Thread.sleep(50);
                        continue;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                try {
                    // Blocks until a frame is queued. Interrupting the thread throws
                    // InterruptedException here, which ends the loop.
                    byte[] yuvData = bufferQueue.takeLast();
                    // Check again after taking from queue
                    if (yuvData == null || yuvData.length == 0 || !isActivityActive) {
                        Thread.sleep(10); // Short sleep if no data
                        continue;
                    }
                    // currentBytes is published under the lock, and the flag is checked again so a
                    // stop that cleared the buffers is not undone.
                    synchronized (lock) {
                        if (!isActivityActive) continue;
                        currentBytes = yuvData;
                    }
                    // Checked once more before any view or surface work, because a stop may have
                    // happened since the publish.
                    if (!isActivityActive) continue;
                    // Page 0 and page 1 render the same way. On page 2 the frame is still
                    // published, so the result keeps merging, but nothing is drawn live.
                    if (currentPageIndex() == 0) {
                        if (useHttpJpegStream) {
                            // JPEG frames are decoded here. A size that differs from the current
                            // preview size is treated as a resolution change and triggers a new
                            // layout.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(yuvData, 0, yuvData.length);
                            // Check again after bitmap decode
                            if (bitmap != null && isActivityActive) {
                                // For example, when the stream changes from 1280 × 720 to 1920 ×
                                // 1080, the preview size is replaced and resolutionUpdate runs
                                // with zero offsets.
                                if (previewWidth == 0 || previewHeight == 0 ||
                                    previewWidth != bitmap.getWidth() || previewHeight != bitmap.getHeight()) {
                                    previewWidth = bitmap.getWidth();
                                    previewHeight = bitmap.getHeight();
                                    if (isActivityActive) {
                                        resolutionUpdate(previewWidth, previewHeight);
                                    }
                                }
                                // Final check before showBitmap
                                if (isPreviewSurfaceReady()) {
                                    // Use lock to ensure thread safety when calling native showBitmap
                                    synchronized (showBitmapLock) {
                                        // Set inside showBitmapLock and cleared in finally, so it
                                        // is never left true after an exception.
                                        isShowBitmapInProgress = true;
                                        try {
                                            if (isPreviewSurfaceReady()) {
                                                yuvPlayer.showBitmap(bitmap);
                                            }
                                        } finally {
                                            isShowBitmapInProgress = false;
                                        }
                                    }
                                }
                                // The decoded bitmap is recycled once it has been drawn, since the
                                // native render call has already used it.
                                bitmap.recycle();
                            }
                        } else {
                            // YUV frames go straight to the native renderer with the preview and
                            // view sizes, with no Java-side decode.
                            if (isPreviewSurfaceReady()) {
                                // Use lock to ensure thread safety when calling native loadYuv
                                synchronized (showBitmapLock) {
                                    isShowBitmapInProgress = true;
                                    try {
                                        if (isPreviewSurfaceReady()) {
                                            // The preview size must match the stream frame for the
                                            // YUV data to be read correctly. resolutionUpdate
                                            // keeps it in step.
                                            yuvPlayer.loadYuv(yuvData, yuvData.length, previewWidth, previewHeight, yuvPlayer.getWidth(), yuvPlayer.getHeight());
                                        }
                                    } finally {
                                        isShowBitmapInProgress = false;
                                    }
                                }
                            }
                        }
                    } else if (getPager().getCurrentItem() == 1) {
                        // On the combined page the JPEG path decodes with bitmapOptions.
                        // Everything else matches page 0.
                        if (useHttpJpegStream) {
                            // bitmapOptions holds default options, so this decode behaves like the
                            // page 0 one.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(yuvData, 0, yuvData.length, bitmapOptions);
                            // Check again after bitmap decode
                            if (bitmap != null && isActivityActive) {
                                if (previewWidth == 0 || previewHeight == 0 ||
                                    previewWidth != bitmap.getWidth() || previewHeight != bitmap.getHeight()) {
                                    previewWidth = bitmap.getWidth();
                                    previewHeight = bitmap.getHeight();
                                    if (isActivityActive) {
                                        resolutionUpdate(previewWidth, previewHeight);
                                    }
                                }
                                // Final check before showBitmap
                                if (isPreviewSurfaceReady()) {
                                    // Use lock to ensure thread safety when calling native showBitmap
                                    synchronized (showBitmapLock) {
                                        isShowBitmapInProgress = true;
                                        try {
                                            if (isPreviewSurfaceReady()) {
                                                yuvPlayer.showBitmap(bitmap);
                                            }
                                        } finally {
                                            isShowBitmapInProgress = false;
                                        }
                                    }
                                }
                                bitmap.recycle();
                            }
                        } else {
                            if (isPreviewSurfaceReady()) {
                                // Use lock to ensure thread safety when calling native loadYuv
                                synchronized (showBitmapLock) {
                                    isShowBitmapInProgress = true;
                                    try {
                                        if (isPreviewSurfaceReady()) {
                                            yuvPlayer.loadYuv(yuvData, yuvData.length, previewWidth, previewHeight, yuvPlayer.getWidth(), yuvPlayer.getHeight());
                                        }
                                    } finally {
                                        isShowBitmapInProgress = false;
                                    }
                                }
                            }
                        }
                    } else {
                        // On the result page nothing is drawn. The short sleep sets the pace of
                        // the loop there.
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    // Interrupts from stopPlayerAndStopThread or onDestroy end the thread.
                    break;
                } catch (Exception e) {
                    // Other errors are logged. The loop continues only while the activity is
                    // active.
                    e.printStackTrace();
                    // Only continue if activity is still active
                    if (isActivityActive) {
                        continue;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Toggled by the resume/pause button and read by the merge thread.
     */
    private boolean isPause = false;
    /**
     * Merge loop: it seeds currentMat from the first available frame, then keeps folding the
     * latest frame into it through OpenCVHelper, and shows each result in imageView. It polls
     * every 10 ms when there is no frame, when paused or when inactive.
     */
    Runnable mergeRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (Thread.interrupted()) {
                    break;
                }
                try {
                    byte[] currentBytes;
                    // Takes a local copy of the shared reference under the lock. The draw thread
                    // may replace currentBytes, but this pass keeps the copy it took.
                    synchronized (lock) {
                        currentBytes = DepthFushionActivity.this.currentBytes;
                    }
                    // While paused the accumulated result is kept as it is, so resuming continues
                    // from it.
                    if (currentBytes == null || currentBytes.length == 0 || isPause || !isActivityActive) {
                        Thread.sleep(10);
                        continue;
                    }
                    // With no result yet, the frame itself becomes the result after conversion to
                    // an RGB Mat.
                    if (currentMat == null) {
                        byte[] yuv = currentBytes;
                        if (useHttpJpegStream) {
                            // The helper returns a native Mat address, where 0 means the JPEG
                            // could not be converted. The frame is then skipped and the next pass
                            // tries again.
                            long mat = openCVHelper.jpegToMat(yuv);
                            if (mat == 0 || !isActivityActive) continue;
                            currentMat = new Mat(mat);
                            if (isActivityActive) showMat(currentMat);
                        } else {
                            // An NV12 frame is stored as a single-channel Mat with 1.5 times the
                            // height in rows. A 1920 × 1080 frame gives 1620 rows × 1920 columns,
                            // which is 3,110,400 bytes.
                            Mat yuvMat = new Mat(previewHeight * 3 / 2, previewWidth, CvType.CV_8UC1);
                            yuvMat.put(0, 0, yuv);
                            Mat rgbMat = new Mat();
                            // The YUV Mat is released right after conversion. Only the RGB result
                            // is kept.
                            Imgproc.cvtColor(yuvMat, rgbMat, Imgproc.COLOR_YUV2RGB_NV12);
                            yuvMat.release();
                            if (!isActivityActive) continue;
                            currentMat = rgbMat;
                            showMat(currentMat);
                        }
                    } else {
                        try {
                            if (!isActivityActive) continue;
                            // The merge returns the address of a new native Mat for the combined
                            // result, built from the previous result and the current frame bytes.
                            Mat base = currentMat;
                            long mat = useHttpJpegStream ? openCVHelper.merge(previewWidth, previewHeight, base.getNativeObjAddr(), currentBytes) : openCVHelper.mergeYUV(previewWidth, previewHeight, base.getNativeObjAddr(), currentBytes);
                            Mat merged = null;
                            // Check if activity is still active before showing result
                            synchronized (lock) {
                                if (currentMat == base && isActivityActive) {
                                    // The old result is released before being replaced, so only one
                                    // native result stays alive.
                                    currentMat.release();
                                    currentMat = merged = new Mat(mat);
                                }
                            }
                            if (merged != null) {
                                if (isActivityActive) showMat(merged);
                            } else if (mat != 0) {
                                new Mat(mat).release();
                            }
                        } catch (Exception e) {
                            // On a merge failure while active, the result is reset so the next
                            // frame seeds a new one, and the view is blanked.
                            e.printStackTrace();
                            // Reset currentMat to prevent further crashes
                            if (isActivityActive) {
                                currentMat = null;
                                if (isActivityActive) {
                                    ETGlobal.runOnMainThreadSure(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isActivityActive) {
                                                imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                                            }
                                        }
                                    });
                                }
                                continue;
                            }
                            break;
                        }
                    }
                } catch (InterruptedException ignore) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only continue if activity is still active
                    if (isActivityActive) {
                        continue;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Default decode options, used only for combined-page JPEG frames.
     */
    private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();


    /**
     * Page fragment with a single container. It holds the live player on the live page and,
     * through SecondSlide, the result view on the result page. Its arguments bundle is empty.
     */
    public static class FirstSlide extends Fragment {

        private static final String ARG_LAYOUT_RES_ID = "layoutResId";
        /**
         * Set in onCreateView. onSlideChanged adds views to it, so it must be used only after the
         * fragment's view has been created.
         */
        FrameLayout yuvPlayerParent;

        public static FirstSlide newInstance(SharedPreferences mPage) {
            FirstSlide sampleSlide = new FirstSlide();
            Bundle args = new Bundle();
            sampleSlide.setArguments(args);
            return sampleSlide;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.layout_fragment_video, container, false);
            yuvPlayerParent = root.findViewById(R.id.yuv_player_parent);
            return root;
        }
    }

    /**
     * Same layout and container as FirstSlide. It exists as a separate type only so onSlideChanged
     * can tell the result page apart by instanceof.
     */
    public static class SecondSlide extends FirstSlide {

        public static SecondSlide newInstance(SharedPreferences mPage) {
            SecondSlide sampleSlide = new SecondSlide();
            Bundle args = new Bundle();
            sampleSlide.setArguments(args);
            return sampleSlide;
        }

    }

    /**
     * Combined page fragment with two containers side by side: one for the live player and one for
     * the result view.
     */
    public static class CombineSlide extends Fragment {
        private static final String ARG_LAYOUT_RES_ID = "layoutResId";
        WeakReference<SurfaceHolder.Callback> callback;

        public static CombineSlide newInstance(SharedPreferences mPage) {
            CombineSlide sampleSlide = new CombineSlide();
            Bundle args = new Bundle();
            sampleSlide.setArguments(args);
            return sampleSlide;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Both containers are set in onCreateView and filled by onSlideChanged.
         */
        FrameLayout yuvPlayerParent, imageViewParent;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.layout_fragment_video_merge, container, false);
            yuvPlayerParent = root.findViewById(R.id.yuv_player_parent);
            imageViewParent = root.findViewById(R.id.image_view_parent);
            return root;
        }
    }

    /**
     * HTTP stream callback for each JPEG. The frame is queued for display, and if a snapshot is
     * pending, one request is served with this same JPEG.
     */
    @Override
    public void onImageReceived(byte[] jpegData, int dataLength) {
        if (useHttpJpegStream && isActivityActive) {
            enqueuePreviewFrame(jpegData);
            // At most one snapshot request is served per incoming frame. Further requests wait for
            // later frames.
            if (!httpSnapshotQueue.isEmpty()) {
                try {
                    // take() does not block here, because the queue was just found non-empty and
                    // this callback is its only reader.
                    Pair<String, String> filePathAndType = httpSnapshotQueue.take();
                    final String filePath = filePathAndType.first;
                    final String type = filePathAndType.second;
                    ThreadManager.getCache().execute(new Runnable() {
                        public void run() {
                            try {
                                // The frame is decoded again on a worker thread, apart from the
                                // display decode, so saving does not delay the preview.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, dataLength);
                                if (bitmap != null) {
                                    // A Canvas can only draw on a mutable bitmap, so the decoded
                                    // frame is copied to a mutable ARGB bitmap and the original is
                                    // recycled.
                                    Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    bitmap.recycle();
                                    bitmap = mutable;
                                    Bitmap overlay = drawPresenter.toPicture();
                                    // "live" requests get the left overlay half and any other type
                                    // the right half, matching the view the image came from.
                                    if ("live".equals(type)) {
                                        drawLiveView(bitmap, overlay);
                                    } else {
                                        drawMergeView(bitmap, overlay);
                                    }
                                    // The scale bar is sized against the live player's width,
                                    // since the saved frame comes from the live stream.
                                    drawScaleView(bitmap, yuvPlayer.getWidth());
                                    ETGlobal.saveBitmap(filePath, bitmap);
                                    Log.i("HttpCamera", "Snapshot saved to: " + filePath);
                                    bitmap.recycle();
                                } else {
                                    Log.e("HttpCamera", "Failed to decode snapshot bitmap");
                                }
                            } catch (Exception e) {
                                Log.e("HttpCamera", "Error saving snapshot " + e.getMessage());
                                e.printStackTrace();
                            } finally {
                                // Always completes, so the timeout is cancelled and the button
                                // re-enabled even when decoding or saving fails.
                                completeSnapshot();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    Log.e("HttpCamera", "Snapshot queue interrupted" + e.getMessage());
                    completeSnapshot();
                }
            }
        }
    }

    /**
     * Connection events from the stream. Established and error codes are posted to the handler,
     * which acts only on message 15.
     */
    @Override
    public void onConnectionEstablished() {
        sendMessage(100);
    }

    /**
     * Only the HTTP stream retries on failure. connectAgain does nothing for RTSP.
     */
    @Override
    public void onConnectionFailed() {
        connectAgain();
    }

    @Override
    public void onConnectionError() {
        sendMessage(9050);
        connectAgain();
    }

    /**
     * Restarts the HTTP stream when asked to reconnect. RTSP requests are ignored here.
     */
    @Override
    public void reconnect() {
        if (useHttpJpegStream) {
            startPlayer();
        }
    }

    /**
     * The handler may be absent only before construction finishes. The message is sent to
     * MyHandler.
     */
    private void sendMessage(int what) {
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * Stops the failed fetcher and starts a new one. startPlayer would stop it too, but only if it
     * is still the current fetcher.
     */
    private void connectAgain() {
        if (useHttpJpegStream) {
            if (jpegStreamFetcher != null) {
                jpegStreamFetcher.stop();
            }
            startPlayer();
        }
    }

    /**
     * Restore the original resolution setting
     */
    private void restoreOriginalResolutionIfNeeded() {
        // Runs at most once per activity, guarded by hasSetSaveParams, and only when the intent
        // supplied an original resolution ID.
        if (!hasSetSaveParams && originalResolutionId >= 0) {
            hasSetSaveParams = true;
            // Only HTTP cameras get the restoring command. Other cameras are just logged.
            if (cameraType == CameraType.HTTP_5mp_8mp_12mp_std) {
                // For HTTP camera, send resolution command
                Log.i("TAG_DepthFushion", "Restoring HTTP camera to original resolution ID: " + originalResolutionId);
                if (httpCamera != null) {
                    ThreadManager.getCache().execute(new Runnable() {
                        public void run() {
                            // Set the resolution flag
                            for (RightDip dip : ETGlobal.mDips) {
                                dip.mIsRadio = dip.i == originalResolutionId;
                            }
                            
                            httpCamera.sendResolutionCmd(originalResolutionId);
                            Log.i("TAG_DepthFushion", "HTTP camera resolution restored successfully using HttpCamera");
                        }
                    });
                    // The command runs on a worker thread, while the calling thread waits 300 ms
                    // after queuing it.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i("TAG_DepthFushion", "Not an HTTP camera, skipping resolution restoration");
            }
        }
    }

    /**
     * Pausing idles both worker threads without stopping them. They wake up again when onResume
     * sets the flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The flag and buffers are cleared together under the lock, so no frame slips in between.
        synchronized (lock) {
            isActivityActive = false;
            bufferQueue.clear();
            currentBytes = null;
        }
    }

    /**
     * Queues a frame so that only the newest one is kept. Empty frames, and frames that arrive
     * while inactive or during a page change, are dropped.
     */
    private void enqueuePreviewFrame(byte[] frameData) {
        if (frameData == null || frameData.length == 0) {
            return;
        }
        synchronized (lock) {
            // Checked under the lock, so a frame cannot be added after a stop or pause has cleared
            // the queue.
            if (!isActivityActive || isTransitioning) {
                return;
            }
            // When the single slot is full, the older frame is removed and the new one added. The
            // draw thread therefore always gets the latest frame.
            if (!bufferQueue.offerLast(frameData)) {
                bufferQueue.pollFirst();
                bufferQueue.offerLast(frameData);
            }
        }
    }

    /**
     * Makes the still-running worker threads and frame callbacks active again after onPause. The
     * stream itself was never stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    /**
     * HTTP camera parameter delegate implementation for camera control operations
     */
    private class HttpCameraDelegate implements HttpCamera.CamDelegate {
        @Override
        public void httpFailed() {
            // Handle HTTP camera connection failure
            Log.e("TAG_DepthFushion", "HTTP camera connection failed");
        }

        @Override
        public void getFWVersionDone() {
        }

        @Override
        public void getWorkModeDone() {
        }

        @Override
        public void getParamsDone() {
        }

        @Override
        public void setTopOffset(int offset) {
        }

        @Override
        public void setCameraParamLocking(boolean locked) {
        }

        @Override
        public void setCameraParamLockingTemp(boolean temp) {
        }

        @Override
        public void setMicroscopeTypeToView(int type) {
        }

        @Override
        public void setLightSourceToView(int source) {
        }

        @Override
        public void setCanShowEnhanceImageQuality(boolean show) {
        }

        @Override
        public void setEnhanceImageQualityToView(boolean enhance) {
        }

        @Override
        public void validateCameraFailed() {
            // Handle camera validation failure
            Log.e("TAG_DepthFushion", "HTTP camera validation failed");
        }

        @Override
        public void hideMicrotypeAndImageQuality() {
        }

        @Override
        public void refreshVideoParamViewOnMain() {
        }

        @Override
        public void showSliceMode(boolean show) {
        }

        /**
         * Tells the HTTP camera that this screen needs only resolution information, not the full
         * set of parameters.
         */
        @Override
        public boolean justGetResolution() {
            // Return true to indicate we only need resolution information
            return true;
        }

        @Override
        public boolean isFinished() {
            // Return true if the activity is finished
            return isFinishing() || isDestroyed();
        }

        @Override
        public void refreshVideoResViewOnMain() {
        }

        @Override
        public void getSliceModeDone() {
        }

        /**
         * Looks up a resolution by name in the global list, makes it the current video size and
         * ID, and marks it selected. If there are several matches, the last one wins. With no
         * match it falls back to the first entry, and with an empty list it returns null.
         */
        @Override
        public RightDip indexOf(String resolution) {
            // Find and return the resolution index for the given resolution string
            int lastW = ETGlobal.mVideoW;
            int lastH = ETGlobal.mVideoH;
            RightDip last = null;
            for (RightDip i : ETGlobal.mDips) {
                if (resolution.contentEquals(i.mName)) {
                    last = i;
                    ETGlobal.mVideoW = i.w;
                    ETGlobal.mVideoH = i.h;
                    Log.i("Resolution", "lastW:" + lastW + " lastH:" + lastH + " ETGlobal.mVideoW:" + ETGlobal.mVideoW + " ETGlobal.mVideoH:" + ETGlobal.mVideoH);
                    ETGlobal.mVideoI = i.i;
                    i.mIsRadio = true;
                }
            }
            // With no match the first entry becomes current. For example, an unknown name with a
            // non-empty list selects element 0 and copies its size and ID into the globals.
            if (last == null && ETGlobal.mDips.size() > 0) {
                last = ETGlobal.mDips.get(0);
                ETGlobal.mVideoW = last.w;
                ETGlobal.mVideoH = last.h;
                ETGlobal.mVideoI = last.i;
                last.mIsRadio = true;
            }
            return last;
        }

        @Override
        public boolean shouldSetMicroscopeType() {
            // Return false as we don't need to set microscope type
            return false;
        }

        @Override
        public SharedPreferences sharePreference() {
            // Return the SharedPreferences for camera settings
            return mSave;
        }
    }
}
