/*
 * Shows the app's saved photos and recorded videos in one grid, with a tab that swaps the grid
 * between an ImageAdapter over image paths and a VideoAdapter over MediaInfo entries. Both lists
 * are filled on background executors or a MediaQueryTask and handed to the main thread before the
 * adapter is notified. Bottom-bar buttons are built in code and tagged with CLICK_ codes that one
 * listener dispatches. Export, delete, select and search reach the shown list through the
 * BaseMediaAdapter contract. The selection lists mseletList and mseletVideoList are created by the
 * adapter constructors, and deletes that need system consent finish in onActivityResult. When
 * launch extras name a camera and stream, snapshot and record buttons appear, and TV layouts get
 * D-pad focus frames.
 */
package com.talranex.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher.ViewFactory;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.daniulive.smartplayer.RGBAExternalRender;
import com.eventhandle.NTSmartEventCallbackV2;
import com.google.android.material.tabs.TabLayout;
import com.hezb.hplayer.entity.MediaInfo;
import com.hezb.hplayer.localvideofilter.MediaQueryTask;
import com.hezb.hplayer.ui.activity.PlayerActivity;
import com.hezb.hplayer.util.FileManager;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.camera.PCCamera;
import com.talranex.common.image.PhotoView;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.player.DNPlayer;
import com.talranex.common.player.VideoPlayer;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ETWindow;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.UploadTaskHandler;
import com.talranex.common.tools.UploadTaskHandler.UploadTaskHandlerActivity;
import com.talranex.common.tools.WifiClientTask;
import com.talranex.common.utils.TVUtils;
import com.talranex.view.dialog.ConfirmDialog;
import com.talranex.view.dialog.LoadingDialog;
import com.rendaren.ipc.R;
import com.squareup.picasso.Picasso;
import com.yanzhenjie.permission.Action;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import me.drakeet.support.toast.ToastCompat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ViewFactory so makeView can supply the ImageSwitcher's child views, and
 * UploadTaskHandlerActivity so UploadTaskHandler can reach the upload button through
 * getUploadButton.
 */
public class ShowPhotoActivity extends BaseActivity
        implements ViewFactory, OnItemSelectedListener,
        OnItemLongClickListener, UploadTaskHandlerActivity {
    /**
     * Request code for the full-screen viewer opened by touchOnPhoto. onActivityResult rescans the
     * image folder for this code whatever the result code is.
     */
    public static final int REQUEST_CODE_SELECT_IMAGE = 102;
    /**
     * Indices of the two TabLayout tabs. Position 0 puts the image adapter on the grid and
     * position 1 the video adapter. record() and takePhoto() select a tab by these indices before
     * acting.
     */
    public static final int TAB_POSITION_PHOTO = 0;
    public static final int TAB_POSITION_VIDEO = 1;
    /**
     * Each value is stored with setTag on a bottom-bar button and read back as an Integer by
     * clickListenerBottom to choose the action.
     */
    private static final int CLICK_CLOSE = 1;
    private static final int CLICK_PREVIOUS = 2;
    private static final int CLICK_NEXT = 3;
    private static final int CLICK_EXPORT = 4;
    private static final int CLICK_DELETE = 5;
    private static final int CLICK_ALBUM = 6;
    private static final int CLICK_SHARE = 7;
    private static final int CLICK_SEARCH = 8;
    private static final int CLICK_TAKE_PHOTO = 9;
    private static final int CLICK_RECORD = 10;
    private static final int CLICK_TAKE_PHOTO_PHONE = 11;
    private static final int CLICK_UPLOAD = 12;
    private static final String LOG_TAG = "ImageViewer";
    /**
     * Request codes for the system delete-confirmation screen, one for images and one for videos.
     * onActivityResult uses them to decide which pending list (shouldDeleteList or
     * shouldDeleteVideoList) to settle.
     */
    private static final int REQUEST_PERM_DELETE = 100;
    private static final int REQUEST_PERM_DELETE_VIDEO = 101;
    private static boolean deleteHappen = false;
    /**
     * 内部存储路径
     */
    private String mSdcardPath;
    /**
     * 内部存储视频路径
     */
    private String mSdcardVideoPath;
    /**
     * 拍照路径
     */
    private String imagePath;
    private ImageSwitcher mImgSwitcher;
    /**
     * Only its first and last visible positions are read, by releaseBitmap.
     */
    private Gallery mGallery;
    private ImageAdapter adapter;
    /**
     * Full paths of every image found. ImageAdapter keeps this same list object as mArrayList, so
     * any add, remove or sort here shows in the grid after notifyDataSetChanged.
     */
    private ArrayList<String> mImgPathList;
    /**
     * Video entries shared by reference with VideoAdapter.mArrayList. Loaders clear and refill it
     * in place rather than replacing the object, so the adapter keeps seeing it.
     */
    private ArrayList<MediaInfo> mVideoPathList;
    /**
     * Bitmaps keyed by image path. Delete and rename paths recycle and drop entries for the paths
     * they touch. onDestroy clears the map and sets the field to null.
     */
    private HashMap<String, Bitmap> imgCache = new HashMap<String, Bitmap>();
    /**
     * The upload menu popup built in upload(). Each handler that dismisses it also sets the field
     * back to null.
     */
    private PopupWindow popupWindow = null;
    protected LinearLayout mLayBottom;
    private RelativeLayout mLayTop;
    protected GridView gridView;
    /**
     * Holds the path the image delete loop is working on. After the loop it keeps the last
     * selected path, and the cache cleanup after a delete reads that value.
     */
    private String mWillDel = "";
    private MediaInfo mWillDelVideo = null;
    /**
     * Taken by each addAndRefresh worker, so two new-image events handled on the cache executor
     * rebuild or append to mImgPathList one at a time.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Videos whose removal waits for the system confirmation screen. onActivityResult drops them
     * from mVideoPathList on RESULT_OK and clears the list on any result.
     */
    private ArrayList<MediaInfo> shouldDeleteVideoList = new ArrayList<MediaInfo>();
    protected TextView mTitle;
    protected TextView select;
    protected TextView selectAll;
    protected TextView mClear;
    Button btnShare;
    Button btnSnapshot;
    Button btnRecord;
    Button btnSnapshotPhone;
    private LoadingDialog mLoadingDialog;
    /**
     * Set on the first onResume so the image and video lists load once. Later reloads come from
     * onActivityResult, record() and the event handler.
     */
    boolean isinit = false;
    /**
     * Replaced with a new empty list each time an ImageAdapter is constructed, so code that reads
     * it needs an image adapter built first.
     */
    private ArrayList<String> mseletList;//选中的照片路径
    /**
     * Replaced with a new empty list by each VideoAdapter constructor. Every new video adapter
     * therefore starts with no selection.
     */
    private ArrayList<MediaInfo> mseletVideoList;//选中的视频
    private RelativeLayout mTitleParent;
    /**
     * 文件选择
     */
    private TabLayout mTabLayout;
    /**
     * The current folder scan for the non-zone storage path. A finished AsyncTask cannot run
     * again, so each refresh builds a new one.
     */
    private MediaQueryTask mediaQueryTask;
    /**
     * Saved by initVideoList so refreshVideoList can attach the same result callback to each new
     * scan task.
     */
    private MediaQueryTask.QueryListener mediaQueryListener;
    private VideoAdapter videoAdapter;

    /**
     * Returns null unless ETVersion.isEDU() held when initBottomView ran, because only then is the
     * upload button created.
     */
    @Override
    public Button getUploadButton() {
        return mUploadButton;
    }
    /**
     * Passed to PCCamera in initPlayer. It holds the activity through a weak reference, and its
     * message 16 ends a snapshot.
     */
    private final MyHandler myHandler = new MyHandler(this);
    /**
     * Event callback given to DNPlayer. It renames and moves finished recordings and keeps no
     * reference to the activity.
     */
    private final MyDNHandler myDNHandler = new MyDNHandler();
    /**
     * Non-null only when initPlayer found a camera type, an RTSP IP and an EDU build. The snapshot
     * button exists only in that case.
     */
    private MJCamera camera;
    private final UploadTaskHandler myHWHandler = new UploadTaskHandler(this);
    /**
     * Non-null only when the camera type equals ETGlobal.CAMERA_TYPE_PC. initBottomView adds the
     * record button only when it is set.
     */
    private VideoPlayer player;
    Button mUploadButton;
    /**
     * Flipped by record(). onDestroy also checks it to stop a recording that is still running.
     */
    private boolean isRecording = false;
    private ArrayList<String> shouldDeleteList = new ArrayList<String>();
    /**
     * Makes the record button blink: each run flips its selected state and reposts itself 800 ms
     * later on mHandler. The loop ends only through removeCallbacks in record() or onDestroy.
     */
    private Runnable recordAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            btnRecord.setSelected(!btnRecord.isSelected());
            mHandler.postDelayed(recordAnimationRunnable, 800);
        }
    };

    /**
     * Cached constant state of the TV focus-frame drawable. obtainTvFocusFrameState loads it
     * lazily, and every highlighted view builds its own overlay copy from it.
     */
    private Drawable.ConstantState tvFocusFrameState;

    /**
     * One listener serves every bottom-bar button and the album button. The action is chosen from
     * the Integer tag, so every view it is attached to must carry one of the CLICK_ values.
     */
    private OnClickListener clickListenerBottom = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            int id = (Integer) arg0.getTag();
            switch (id) {
                // Export and delete go through whatever adapter the grid holds. They act on the
                // selected images on the photo tab and on the selected videos on the video tab.
                case CLICK_EXPORT:
                    ((BaseMediaAdapter) gridView.getAdapter()).exportPhoto();
                    break;
                case CLICK_DELETE:
                    ((BaseMediaAdapter) gridView.getAdapter()).deletePhoto();
                    break;
                case CLICK_ALBUM:
                    back();
                    break;
                case CLICK_SHARE:
                    sharePhoto();
                    break;
                case CLICK_SEARCH:
                    showSearchDialog();
                    break;
                case CLICK_TAKE_PHOTO:
                    takePhoto();
                    break;
                case CLICK_RECORD:
                    record();
                    break;
                case CLICK_TAKE_PHOTO_PHONE:
                    takePhotoPhone();
                    break;
                case CLICK_UPLOAD:
                    upload(arg0);
                    break;
            }

        }
    };
    /**
     * Search text shared by both adapters' dataList. Null or empty means no filter. The clear
     * button sets it to null, and the search dialog stores whatever was typed, including an empty
     * string.
     */
    private String mSearchKeyword = "";
    /**
     * Main-thread handler for the video export worker: message 0 opens a loading dialog, 1
     * dismisses it, and 2 shows the success toast and clears the video selection. The record blink
     * runnable is posted here too.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingDialog = new LoadingDialog(ShowPhotoActivity.this);
                    mLoadingDialog.show("Data exporting...");
                    break;
                case 1:
                    if (mLoadingDialog != null)
                        mLoadingDialog.dismiss();
                    break;
                case 2:
                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.show_photo_export_success), Toast.LENGTH_SHORT).show();
                    // After a successful export the selection is emptied and the grid redrawn, so
                    // no exported video stays highlighted.
                    mseletVideoList.clear();
                    videoAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    /**
     * Reads the CAMERA_TYPE extra (default -1) and the RTSPIP extra. A camera is built only for a
     * type of 0 or more, a non-empty IP and an EDU build. A player is built only when the type is
     * the PC camera type, using the full RTSP URL for that IP and myDNHandler for events.
     */
    private void initPlayer() {
        int CallType = getIntent().getIntExtra("CAMERA_TYPE", -1);
        String ip = getIntent().getStringExtra("RTSPIP");
        if (CallType > -1 && !TextUtils.isEmpty(ip) && ETVersion.isEDU()) {
            camera = new PCCamera(ip, myHandler);
            if (CallType == ETGlobal.CAMERA_TYPE_PC) {
                this.player = new DNPlayer(ETVersion.getFullRtspURL(null, ip, false), myDNHandler);
            }
        }
    }

    /**
     * initPlayer must run before findView, because initBottomView adds the snapshot and record
     * buttons only when camera and player are already set. The EventBus registration lets
     * onEventMainThread receive messages until onDestroy unregisters it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_show_photo);
        initPlayer();
        findView();
        setListener();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists are loaded on the first resume, not in onCreate. isinit keeps later resumes
        // from starting another scan.
        if (!isinit) {
            isinit = true;
            init();
            // Runs after init() because init creates mVideoPathList, which both branches of
            // initVideoList fill.
            initVideoList();
        }
    }

    /**
     * Loads the video list in one of two ways. With zone storage it reads the list from ETGlobal
     * on the file executor, regenerates each thumbnail and then redraws. Otherwise a
     * MediaQueryTask scans the user video folder and reports through a listener that sorts and
     * redraws.
     */
    private void initVideoList() {
        if (ETGlobal.isZoneStorage()) {
            ThreadManager.getFile().execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<MediaInfo> mediaInfos = ETGlobal.getVideoPathList(ShowPhotoActivity.this);
                    HashMap<String, String> map = new HashMap<>();
                    for (MediaInfo mediaInfo : mediaInfos) {
                        // Each thumbnail path is the thumbnail folder, a separator, the name
                        // returned without extension, then ".jpg". For a video named clip.mp4 that
                        // gives <thumbs>/clip.jpg. The map pairs each video path with its
                        // thumbnail path for the extraction pass below.
                        String thumbnailPath = ETGlobal.userVideoThumbnailPath() + File.separator + ETGlobal.getFileNameWithoutExtFromFullPath(mediaInfo.getName()) + ".jpg";
                        map.put(mediaInfo.getPath(), thumbnailPath);
                        mediaInfo.setThumbnailPath(thumbnailPath);
                    }
                    if (mediaInfos != null) {
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                            mLoadingDialog = null;
                        }
                        mVideoPathList.clear();
                        System.out.println("MediaInfo:::::" + mediaInfos.size());
                        mVideoPathList.addAll(mediaInfos);
                        // Sorting uses String.compareTo on the names, so it is case-sensitive. In
                        // ascending order "B.mp4" comes before "a.mp4", and reverseMediaOrder()
                        // turns the order around.
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(mVideoPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return rhs.getName().compareTo(lhs.getName());
                                }
                            });
                        } else {
                            Collections.sort(mVideoPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                        }
                        // This branch builds videoAdapter only once the list is loaded. The grid
                        // shows it only when the video tab is selected.
                        videoAdapter = new VideoAdapter(mVideoPathList);
                    }
                    // Writes a fresh thumbnail for every video, then invalidates Picasso's memory
                    // cache for that file so the next bind reads the new image instead of a cached
                    // old one. The loop stops early once the activity is finishing or destroyed.
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        if (isFinishing() || isDestroyed()) {
                            break;
                        }
                        String key = entry.getKey();
                        String value = entry.getValue();
                        MediaQueryTask.extractThumnail(key, value);
                        Picasso.get().invalidate(value);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // notifyDataSetChanged has to run on the UI thread, so the redraw is posted
                    // there after the worker's one-second pause.
                    ETGlobal.runOnMainThreadSure(new Runnable() {
                        @Override
                        public void run() {
                            videoAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } else {
            // The non-zone path builds the adapter before starting the scan, so the adapter exists
            // when the result callback fires.
            newVideoQueryTask();
            Log.i("MediaInfo", "path " + mediaQueryTask.searchPath);
            gridView.setNumColumns(5);
            videoAdapter = new VideoAdapter(mVideoPathList);
            // The listener is kept in mediaQueryListener for reuse by refreshVideoList. It ignores
            // the success flag and acts on any non-null list.
            mediaQueryTask.setQueryListener(mediaQueryListener = new MediaQueryTask.QueryListener() {
                @Override
                public void onResult(List<MediaInfo> mediaInfos, boolean isSucess) {
                    if (mediaInfos != null) {
                        mVideoPathList.clear();
                        System.out.println("MediaInfo:::::" + mediaInfos.size());
                        mVideoPathList.addAll(mediaInfos);
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(mVideoPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return rhs.getName().compareTo(lhs.getName());
                                }
                            });
                        } else {
                            Collections.sort(mVideoPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                        }
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                videoAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            // Runs the scan on the shared thread pool rather than AsyncTask's serial executor, and
            // passes the activity as the task's argument.
            mediaQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    /**
     * Reloads the video list after a recording stops. Unlike initVideoList, it sorts a
     * worker-local list and swaps it into mVideoPathList only on the main thread, keeping the
     * existing videoAdapter. The zone branch needs videoAdapter to exist already.
     */
    private void refreshVideoList() {
        if (ETGlobal.isZoneStorage()) {
            ThreadManager.getFile().execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<MediaInfo> mediaInfos = ETGlobal.getVideoPathList(ShowPhotoActivity.this);
                    HashMap<String, String> map = new HashMap<>();
                    for (MediaInfo mediaInfo : mediaInfos) {
                        String thumbnailPath = ETGlobal.userVideoThumbnailPath() + File.separator + ETGlobal.getFileNameWithoutExtFromFullPath(mediaInfo.getName()) + ".jpg";
                        map.put(mediaInfo.getPath(), thumbnailPath);
                        mediaInfo.setThumbnailPath(thumbnailPath);
                    }
                    if (mediaInfos != null) {
                        System.out.println("MediaInfo:::::" + mediaInfos.size());
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(mediaInfos, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return rhs.getName().compareTo(lhs.getName());
                                }
                            });
                        } else {
                            Collections.sort(mediaInfos, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                        }
                    }
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        if (isFinishing() || isDestroyed()) {
                            break;
                        }
                        String key = entry.getKey();
                        String value = entry.getValue();
                        MediaQueryTask.extractThumnail(key, value);
                        Picasso.get().invalidate(value);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ETGlobal.runOnMainThreadSure(new Runnable() {
                        @Override
                        public void run() {
                            // The shared list is changed here on the main thread, right before the
                            // adapter is told, so the grid never sees a half-filled list.
                            if (mediaInfos != null) {
                                mVideoPathList.clear();
                                mVideoPathList.addAll(mediaInfos);
                            }
                            videoAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } else {
            newVideoQueryTask();
            // Reuses the listener saved by initVideoList's non-zone branch, which must have run
            // first for the new task to report anywhere.
            mediaQueryTask.setQueryListener(mediaQueryListener);
            mediaQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    /** A new query of the video folder (an AsyncTask runs only once), in place of any earlier one. */
    private void newVideoQueryTask() {
        if (mediaQueryTask != null) mediaQueryTask.cancel(true);
        mediaQueryTask = new MediaQueryTask();
        // Each new task searches the user video folder and writes thumbnails to the user thumbnail
        // folder, as ETGlobal reports them at the moment it is built.
        mediaQueryTask.searchPath = ETGlobal.userVideoPath();
        mediaQueryTask.thumbnailPath = ETGlobal.userVideoThumbnailPath();
    }

    /**
     * Looks up the views, sets the grid to five columns and wires the select, select-all and clear
     * buttons and the tab listener. Then it builds the bottom bar and, on TV layouts, adds focus
     * frames.
     */
    @Override
    public void findView() {
        mImgSwitcher = (ImageSwitcher) findViewById(R.id.imgswitcher);
        mGallery = (Gallery) findViewById(R.id.imgallery);
        gridView = findViewById(R.id.gridView);
        gridView.setNumColumns(5);
        // On TV layouts the grid can take D-pad focus. FOCUS_AFTER_DESCENDANTS lets its cells take
        // focus first, and CHOICE_MODE_NONE keeps the grid from checking items itself, since
        // selection lives in the adapters' lists.
        if (TVUtils.shouldUseTVLayout(this)) {
            gridView.setFocusable(true);
            gridView.setFocusableInTouchMode(true);
            gridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            android.util.Log.d("TVDetect", "GridView configured for TV navigation");
        }
        mLayBottom = (LinearLayout) findViewById(R.id.lay_bottom);
        mLayTop = (RelativeLayout) findViewById(R.id.lay_top_banner);
        mTitleParent = findViewById(R.id.lay_sub_top_banner);
        mTitle = findViewById(R.id.tx_title);
        select = findViewById(R.id.right);
        select.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                setSelect(!select.isSelected());
            }
        });
        selectAll = findViewById(R.id.select_all);
        // Select-all copies the current dataList into the selection. While a search is active that
        // list is the filtered one, so only matching items are selected.
        selectAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (gridView.getAdapter() instanceof VideoAdapter) {
                    mseletVideoList.clear();
                    mseletVideoList.addAll(((VideoAdapter) gridView.getAdapter()).dataList());
                    ((VideoAdapter) gridView.getAdapter()).notifyDataSetChanged();
                } else {
                    mseletList.clear();
                    mseletList.addAll(((ImageAdapter) gridView.getAdapter()).dataList());
                    ((ImageAdapter) gridView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        mClear = findViewById(R.id.btn_clear);
        // Clearing sets the keyword to null, so search() hides the search title and the adapter's
        // next dataList call returns the full list.
        mClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchKeyword = null;
                search();

            }
        });
        mTabLayout = (TabLayout) findViewById(R.id.layout_tab);
        // Switching tabs drops the target adapter's cached filter, puts it on the grid and leaves
        // selection mode through setSelect(false). In EDU builds the upload button shows only on
        // the photo tab.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == TAB_POSITION_PHOTO) {
                    adapter.clearSearch();
                    gridView.setAdapter(adapter);
                    btnShare.setVisibility(View.VISIBLE);
                    if (ETVersion.isEDU()) {
                        mUploadButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // clearSearch drops only the cached filtered list while mSearchKeyword stays.
                    // The next dataList call therefore rebuilds the filter for this adapter with
                    // the same keyword.
                    videoAdapter.clearSearch();
                    gridView.setAdapter(videoAdapter);
                    videoAdapter.notifyDataSetChanged();
                    btnShare.setVisibility(View.VISIBLE);
                    if (ETVersion.isEDU()) {
                        mUploadButton.setVisibility(View.GONE);
                    }
                }
                setSelect(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The album button carries CLICK_ALBUM, which calls back() to return RESULT_OK and close.
        findViewById(R.id.btn_album).setTag(CLICK_ALBUM);
        findViewById(R.id.btn_album).setOnClickListener(clickListenerBottom);
        initBottomView();

        if (TVUtils.shouldUseTVLayout(this)) {
            applyTvFocusHighlight(select);
            applyTvFocusHighlight(selectAll);
            applyTvFocusHighlight(mClear);
            applyTvFocusHighlight(findViewById(R.id.btn_album));
        }
    }

    /**
     * Turns selection mode on or off. The current adapter's setSelect clears its own selection and
     * redraws. Turning the mode off also empties both selection lists and hides select-all. The
     * button then reads "cancel" while selecting and "select" otherwise.
     */
    private void setSelect(boolean selected) {
        select.setSelected(selected);
        if (gridView.getAdapter() != null) {
            ((BaseMediaAdapter) gridView.getAdapter()).setSelect(select.isSelected());
        }
        if (select.isSelected()) {
            select.setText(getString(R.string.cancel));
            selectAll.setVisibility(View.VISIBLE);
        } else {
            mseletList.clear();
            mseletVideoList.clear();
            select.setText(getString(R.string.select));
            selectAll.setVisibility(View.GONE);
        }
    }

    /**
     * Creates both path lists, records the image folder and the video export folder, and starts
     * the image scan. It must run before initVideoList, which fills mVideoPathList.
     */
    @Override
    public void init() {
        mImgPathList = new ArrayList<String>();
        mVideoPathList = new ArrayList<>();

        mSdcardPath = ETGlobal.userImagePath();
        // The public DCIM folder plus "media/". It ends in a slash so the video exporter can
        // append a file name directly, giving .../DCIM/media/<millis>.mp4.
        mSdcardVideoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "media/";

        refreshImageList();
    }

    /**
     * Scans on the cache executor into a local list. On the main thread it then replaces
     * mImgPathList's contents, sorts them and builds a new ImageAdapter, setting it on the grid
     * whatever tab is selected. The new adapter also starts a fresh empty mseletList.
     */
    private void refreshImageList() {
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> pathList = new ArrayList<String>();
                // With no image folder recorded the scan is skipped and the grid gets an empty
                // list.
                if (mSdcardPath != null) {
                    saveImagePathToList(pathList, mSdcardPath);
                }
                ETGlobal.runOnMainThreadSure(new Runnable() {
                    @Override
                    public void run() {
                        mImgPathList.clear();
                        mImgPathList.addAll(pathList);
                        sortImageList();
                        adapter = new ImageAdapter(mImgPathList);
                        gridView.setAdapter(adapter);
                    }
                });
            }
        });
    }

    /**
     * Builds a loading dialog that the back key or a touch outside can close. Its cancel handler
     * only dismisses it, catching any exception the dismiss throws.
     */
    private LoadingDialog showConnectingDialog() {
        LoadingDialog dialog = new LoadingDialog(this, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Sorts whole paths, not just file names, so the folder part decides first: /a/z.jpg sorts
     * before /b/a.jpg. reverseMediaOrder() switches to descending order.
     */
    private void sortImageList() {
        if (ETVersion.reverseMediaOrder()) {
            Collections.sort(mImgPathList, Collections.<String>reverseOrder());
        } else {
            Collections.sort(mImgPathList);
        }
    }

    @Override
    public void setListener() {
    }

    @Override
    public boolean shouldPostNotification() {
        return false;
    }

    /**
     * Shows or hides the top and bottom bars together, using the bottom bar's current visibility
     * as the state.
     */
    private void adjustBannerVisible() {
        if (mLayBottom.getVisibility() == View.GONE) {
            this.mLayBottom.setVisibility(View.VISIBLE);
            mLayTop.setVisibility(View.VISIBLE);
        } else {
            this.mLayBottom.setVisibility(View.GONE);
            mLayTop.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the bottom bar in code, in this order: snapshot and record (only when camera or
     * player is set), export, share, upload (EDU only), delete and search. Each button gets its
     * CLICK_ tag and the shared listener.
     */
    private void initBottomView() {
        // Sets the top banner background's alpha to 200 out of 255, so the banner is partly
        // see-through.
        findViewById(R.id.lay_top_banner).getBackground().setAlpha(200);
        // Most icons are 20x22 dp, snapshot and record are 32x35 dp and share is 30x30 dp. All of
        // them share one right margin.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ETTool.dip2px(getApplicationContext(), 20), ETTool.dip2px(
                getApplicationContext(), 22));
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
                ETTool.dip2px(getApplicationContext(), 32), ETTool.dip2px(getApplicationContext(), 35));
        int iCount = ETVersion.isEDU() ? 6 : 5;
        // The margin is the screen width less 4 × 60 dp (in px, using density D) less 20, split
        // over the button count. For example, W=1920 and D=2 give (1920−480−20)/6 = 236 px in EDU
        // builds and /5 = 284 px otherwise.
        lp2.rightMargin = ((int) (ETGlobal.W - 4 * 60 * ETGlobal.D - 20)) / iCount;
        lp4.rightMargin = lp2.rightMargin;
        if (camera != null) {
            btnSnapshot = new Button(this);
            btnSnapshot.setBackgroundResource(R.drawable.ic_snapshot);
            btnSnapshot.setTag(CLICK_TAKE_PHOTO);
            btnSnapshot.setOnClickListener(clickListenerBottom);
            mLayBottom.addView(btnSnapshot, lp4);
        }
        if (player != null) {
            btnRecord = new Button(this);
            btnRecord.setBackgroundResource(R.drawable.record_show_photo);
            btnRecord.setTag(CLICK_RECORD);
            btnRecord.setOnClickListener(clickListenerBottom);
            mLayBottom.addView(btnRecord, lp4);
        }
        Button btnExport = new Button(this);
        btnExport.setBackgroundResource(R.drawable.ic_export);
        btnExport.setTag(CLICK_EXPORT);
        btnExport.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnExport, lp2);

        LinearLayout.LayoutParams lpShare = new LinearLayout.LayoutParams(
                ETTool.dip2px(getApplicationContext(), 30),
                ETTool.dip2px(getApplicationContext(), 30));
        lpShare.rightMargin = lp2.rightMargin;
        btnShare = new Button(this);
        btnShare.setBackgroundResource(R.drawable.ic_menu_share);
        btnShare.setTag(CLICK_SHARE);
        btnShare.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnShare, lpShare);
        // mUploadButton is created only in EDU builds and stays null otherwise, which the tab
        // listener and the TV branch rely on.
        if (ETVersion.isEDU()) {
            mUploadButton = new Button(this);
            mUploadButton.setBackgroundResource(R.drawable.ic_upload);
            mUploadButton.setTag(CLICK_UPLOAD);
            mUploadButton.setOnClickListener(clickListenerBottom);
            mLayBottom.addView(mUploadButton, lp2);
        }

        Button btnDelete = new Button(this);
        btnDelete.setBackgroundResource(R.drawable.ic_delete);
        btnDelete.setTag(CLICK_DELETE);
        btnDelete.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnDelete, lp2);

        Button btnSearch = new Button(this);
        btnSearch.setBackgroundResource(R.drawable.ic_search);
        btnSearch.setTag(CLICK_SEARCH);
        btnSearch.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnSearch, lp2);

        if (com.talranex.common.utils.TVUtils.shouldUseTVLayout(this)) {
            if (btnSnapshot != null) {
                applyTvFocusHighlight(btnSnapshot);
            }
            if (btnRecord != null) {
                applyTvFocusHighlight(btnRecord);
            }
            applyTvFocusHighlight(btnExport);
            applyTvFocusHighlight(btnShare);
            if (mUploadButton != null) {
                applyTvFocusHighlight(mUploadButton);
            }
            applyTvFocusHighlight(btnDelete);
            applyTvFocusHighlight(btnSearch);
        }
    }

    /**
     * With zone storage the path is ignored and ETGlobal's image list is used. Otherwise it walks
     * the folder tree, adding each file whose name looks like an image. listFiles returns null for
     * a missing or unreadable folder, and then nothing is added.
     */
    private void saveImagePathToList(ArrayList<String> pathList, String path) {
        if (ETGlobal.isZoneStorage()) {
            pathList.addAll(ETGlobal.getImagePathList(this));
        } else {
            File file = new File(path);
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {
                    String fullName = subFile.getAbsolutePath();
                    if (isAnImageFile(fullName)) {
                        pathList.add(fullName);
                    }
                    // The DCIM check looks at the whole absolute path, so any folder whose path
                    // contains DCIM anywhere is not entered.
                    if (subFile.isDirectory() && !subFile.getAbsolutePath().contains("DCIM")) {
                        saveImagePathToList(pathList, subFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Matches only the end of the lower-cased name, with no dot needed. "photojpg" passes, and so
     * does a folder named x.png.
     */
    private boolean isAnImageFile(String fullName) {
        fullName = fullName.toLowerCase(Locale.getDefault());
        return (fullName.endsWith("jpg") || fullName.endsWith("gif") || fullName.endsWith("bmp") || fullName.endsWith("jpeg") || fullName.endsWith("png"));
    }

    /**
     * Opens the full-screen viewer for one image. SINGLE_TOP avoids stacking a second copy if it
     * is already on top, and any return triggers refreshImageList in onActivityResult.
     */
    protected void touchOnPhoto(String fullName) {
        Intent intent = new Intent(this, ShowPhotoFullActivity.class);
        intent.putExtra("url", fullName);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Supplies each ImageSwitcher child: a PhotoView filling its parent and scaling the image to
     * fit centred.
     */
    @Override
    public View makeView() {
        PhotoView pv = new PhotoView(this);
        pv.setScaleType(ScaleType.FIT_CENTER);
        pv.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return pv;
    }

    /**
     * 释放内存和图片
     */
    private void releaseBitmap() {
        // Does nothing when the gallery's first visible position is above zero. Otherwise it walks
        // the cache from the slot after the last visible position.
        int fposition = mGallery.getFirstVisiblePosition();
        int lposition = mGallery.getLastVisiblePosition();
        if (fposition > 0) {

        } else {
            for (int i = lposition + 1; i < imgCache.size(); i++) {
                Bitmap bitmap = imgCache.get(i);
                if (bitmap != null) {
                    this.imgCache.remove(i);
                    bitmap.recycle();
                }
            }
            Bitmap bitmap = imgCache.get(0);
            if (bitmap != null) {
                this.imgCache.remove(0);
                bitmap.recycle();
            }
        }

    }

    /**
     * Stops the blink loop and any running recording, then empties the lists and cache and
     * unregisters from EventBus. imgCache is null afterwards, so nothing may touch it after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(recordAnimationRunnable);
        if (isRecording && player != null) {
            isRecording = false;
            player.stopRecord();
            player.stop();
        }
        releaseBitmap();
        mImgPathList.clear();
        mVideoPathList.clear();
        imgCache.clear();
        imgCache = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stores the long-pressed image path in mWillDel and shows popupWindow centred on the item.
     * Returning false leaves the event unconsumed.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        mWillDel = mImgPathList.get(position);
        getMorePopup(ETWindow.GetWindowWidth(this),
                ETWindow.GetWindowHeight(this));
        this.popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        return false;
    }

    /**
     * Only dismisses any popup that is showing.
     */
    private void getMorePopup(int width, int height) {
        if (popupWindow != null) popupWindow.dismiss();
    }

    /**
     * Shows the upload menu with the activity window dimmed to half alpha. The dismiss listener
     * sets alpha back to 1. The first button sends the single selected image to the RTSP host, the
     * video button is hidden, and the homework button sends it to the teacher's computer.
     */
    private void upload(View view) {
        View contentView = getLayoutInflater().inflate(R.layout.media_list, null, false);
        popupWindow = newMediaListPopupWindow(contentView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        // A touch on the popup's content dismisses it and clears the field. Returning false lets
        // the touch go on to normal handling.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != popupWindow && popupWindow.isShowing()) {
                    try {
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupWindow = null;
                }
                return false;
            }
        });

        Button snapshot = (Button) contentView.findViewById(R.id.bntPhoto);
        snapshot.setText(R.string.upload_to_ao);
        // The host upload is offered only when MJApi.mRTSPIP is set, matching the check inside
        // uploadToAO.
        if (TextUtils.isEmpty(MJApi.mRTSPIP)) {
            snapshot.setVisibility(View.GONE);
        }
        snapshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadToAO();
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupWindow = null;
            }
        });
        Button video = (Button) contentView.findViewById(R.id.bntVideo);
        video.setVisibility(View.GONE);
        Button homework = (Button) contentView.findViewById(R.id.btn_homework);
        homework.setText(R.string.upload_to_teacher_computer);
        homework.setVisibility(View.VISIBLE);
        homework.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadToTeacher();
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupWindow = null;
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Needs a non-Lab build, a known RTSP IP and exactly one selected image, and shows a toast for
     * any other selection count. The same file is then posted on the cache executor to port 8080
     * and to port 80, one after the other, each request going out whatever the other's outcome.
     */
    private void uploadToAO() {
        if (!ETVersion.isLab() && !TextUtils.isEmpty(MJApi.mRTSPIP)) {
            if (mseletList != null && mseletList.size() == 1) {
                final String homeworkData = mseletList.get(0);
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(homeworkData);
                        String fileName = ETGlobal.getFileNameFromFullPath(homeworkData);
                        uploadToAO(file, fileName, 8080);
                        uploadToAO(file, fileName, 80);
                    }
                });
            } else {
                ToastCompat.makeText(this, R.string.str_you_can_upload_one_file_only, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the file as the "file" part of a multipart form POST with an octet-stream body to the
     * upload CGI on mRTSPIP at the given port. It uses the shared MJCamera.client and returns at
     * once; the callback runs later on an OkHttp thread.
     */
    private void uploadToAO(final File uploadFile, final String fileName, int port) {
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), uploadFile);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, fileBody)
                .build();
        Request request = new Request.Builder()
                .url("http://" + MJApi.mRTSPIP + ":" + port
                        + "/cgi-bin/uploadimage_cgi?user=admin&pwd=PASSWORD_PLACEHOLDER")
                .post(requestBody)
                .build();
        MJCamera.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("upload", "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body, so the body cannot be read again. A non-2xx
                // status ends the callback with only this log line.
                Log.i("upload", "result = " + response.body().string());
                if (!response.isSuccessful()) {
                    return;
                }
                final String resultString = KoPaApplication.getAppContext()
                        .getString(R.string.str_homework_uploaded, fileName);
                // The callback runs off the main thread, so the success toast is posted to it.
                ETGlobal.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(ShowPhotoActivity.this, resultString, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Sends the single selected image through ShowHomeworkActivity.uploadFile, marked with the
     * HOMEWORK_PICTURE suffix and reporting to myHWHandler. Any other selection count only shows a
     * toast.
     */
    private void uploadToTeacher() {
        if (mseletList != null && mseletList.size() == 1) {
            final String homeworkData = mseletList.get(0);
            ShowHomeworkActivity.uploadFile(ShowPhotoActivity.this, homeworkData,
                    WifiClientTask.FileNameSuffix.HOMEWORK_PICTURE, myHWHandler);
        } else {
            ToastCompat.makeText(this, R.string.str_you_can_upload_one_file_only, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * After the CAMERA permission is granted, creates a temporary .jpg in the private image
     * folder, remembers its path in imagePath and starts the capture intent with that file's URI
     * as output. Request code 103 brings the result back to onActivityResult.
     */
    private void takePhotoPhone() {
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                File file = new File(ETGlobal.privateImagePath());
                try {
                    // createTempFile inserts generated characters between the prefix and ".jpg",
                    // so two captures with the same prefix still get different files. If it
                    // throws, nothing is launched.
                    File myCaptureFile = File.createTempFile(ETGlobal.newFileName(), ".jpg", file);
                    imagePath = myCaptureFile.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, ETGlobal.getUriFromFile(ShowPhotoActivity.this, myCaptureFile));
                    startActivityForResult(intent, 103);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, Manifest.permission.CAMERA);
    }

    /**
     * Toggles recording. Starting switches to the video tab, gives the player a new SurfaceView
     * and RGBA renderer, then plays and records into the user video folder from a worker thread.
     * Stopping stops both, clears the blink, and schedules a video list refresh 200 ms later.
     */
    private void record() {
        if (!isRecording) {
            if (player != null) {
                // Moving to the video tab first lets the refreshed list, with the new recording in
                // it, appear on the grid that is showing.
                if (mTabLayout.getSelectedTabPosition() == TAB_POSITION_PHOTO && mTabLayout.getTabAt(TAB_POSITION_VIDEO) != null) {
                    mTabLayout.getTabAt(TAB_POSITION_VIDEO).select();
                }
                player.initVideoView(ShowPhotoActivity.this, new SurfaceView(ShowPhotoActivity.this), new RGBAExternalRender());
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The worker waits 100 ms after the view setup before calling play and
                            // startRecord.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        player.play();
                        String filePathHQ = ETGlobal.userVideoPath();
                        player.startRecord(filePathHQ);
                    }
                });
                isRecording = true;
                mHandler.postDelayed(recordAnimationRunnable, 800);
            }
        } else {
            isRecording = false;
            // The blink may have left the button selected, so it is reset before the loop is
            // cancelled.
            btnRecord.setSelected(false);
            if (player != null) {
                player.stopRecord();
                player.stop();
                // The refresh is posted on myHandler, so it runs on the main thread after the
                // delay.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshVideoList();
                    }
                }, 200);
            }
            mHandler.removeCallbacks(recordAnimationRunnable);
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        if (camera != null) {
            if (mTabLayout.getSelectedTabPosition() != TAB_POSITION_PHOTO && mTabLayout.getTabAt(TAB_POSITION_PHOTO) != null) {
                mTabLayout.getTabAt(TAB_POSITION_PHOTO).select();
            }
            ETTool.setViewEnabelAndAlpha(btnSnapshot, false);
            camera.download(ETGlobal.snapshotImagePath(), ETGlobal.newImageFileName());
        }
    }

    /**
     * The selected tab decides whether images or videos are shared.
     */
    private void sharePhoto() {
        if (mTabLayout.getSelectedTabPosition() == TAB_POSITION_PHOTO) {
            shareImages();
        } else {
            shareVideos();
        }
    }

    /**
     * Builds a content URI for each selected file that still exists and silently skips missing
     * ones. It always uses ACTION_SEND_MULTIPLE, even for one image. If every selected file is
     * gone, the chooser still opens with an empty list.
     */
    private void shareImages() {
        if (mseletList != null && mseletList.size() > 0) {
            Intent intent = new Intent();
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (String fullPath : mseletList) {
                File share = new File(fullPath);
                if (share.exists()) {
                    Uri imageUri = ETGlobal.getUriFromFile(this, share);
                    imageUris.add(imageUri);
                }
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
        } else {
            ToastCompat.makeText(this, getString(R.string.no_photo_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses ACTION_SEND with one stream when exactly one URI survives the existence check, and
     * ACTION_SEND_MULTIPLE otherwise, including when none survive.
     */
    private void shareVideos() {
        if (mseletVideoList != null && mseletVideoList.size() > 0) {
            Intent intent = new Intent();
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (MediaInfo media : mseletVideoList) {
                String fullPath = media.getPath();
                File share = new File(fullPath);
                if (share.exists()) {
                    Uri imageUri = ETGlobal.getUriFromFile(this, share);
                    imageUris.add(imageUri);
                }
            }
            if (imageUris.size() == 1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("video/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }
            startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
        } else {
            ToastCompat.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves a content URL to the file path in the DATA column. A null URL gives null, a null
     * cursor throws IllegalArgumentException, and any row count other than one gives null. The
     * cursor is closed in every case.
     */
    private String getFilePathByContentResolver(Context context, String contentUrl) {
        if (null == contentUrl) {
            return null;
        }
        Uri uri = Uri.parse(contentUrl);
        String filePath = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (null == cursor) {
            throw new IllegalArgumentException("Query on " + contentUrl + " returns null result.");
        }
        try {
            if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
                return filePath;
            }
            // getColumnIndexOrThrow throws if the provider has no DATA column.
            filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
        return filePath;
    }

    /**
     * 搜索对话框
     */
    private void showSearchDialog() {
        LayoutInflater inflater = LayoutInflater.from(ShowPhotoActivity.this);
        final View dialog = inflater.inflate(R.layout.dialog_one_input, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialog);
        final EditText userInput = (EditText) dialog
                .findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (null != mSearchKeyword && !mSearchKeyword.isEmpty()) {
            userInput.setText(mSearchKeyword);
            userInput.setSelection(mSearchKeyword.length());
        }
        TextView title = (TextView) dialog.findViewById(R.id.textViewInDialog);
        title.setText(R.string.search);
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mSearchKeyword = userInput.getText().toString();
                        search();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The field is focused and the keyboard asked for once the dialog is on screen,
                // since the input view has no window to attach to before then.
                userInput.setFocusable(true);
                userInput.setFocusableInTouchMode(true);
                userInput.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        });
        alertDialog.show();
    }

    /**
     * Updates the title bar and then drops the shown adapter's cached filter and redraws. The next
     * dataList call rebuilds the filter from mSearchKeyword. The other adapter's cache is reset
     * when its tab is selected.
     */
    private void search() {
        if (null != mSearchKeyword && !mSearchKeyword.isEmpty()) {
            // The title reads the "searching for" text followed by the keyword, shown only for a
            // non-empty keyword.
            mTitle.setText(getText(R.string.str_searching_for) + mSearchKeyword);
            mClear.setVisibility(View.VISIBLE);
            mTitleParent.setVisibility(View.VISIBLE);
        } else {
            mClear.setVisibility(View.GONE);
            mTitleParent.setVisibility(View.GONE);
        }
        ((BaseMediaAdapter) gridView.getAdapter()).clearSearch();
        ((BaseMediaAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * EventBus delivers every posted Message here on the main thread. Only what 9055 is handled,
     * and its obj is the file name passed to addAndRefresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        switch (msg.what) {
            // 新图片已下载
            case 9055:
                String fullPath = (String) msg.obj;
                addAndRefresh(fullPath);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the cache executor under lock. With zone storage it reloads and sorts the full list,
     * then notifies the adapter. Otherwise it joins the name to the image folder and adds the path
     * on the main thread only if it is missing, so repeated events add nothing. The lock covers
     * the posting, not the posted main-thread work.
     */
    void addAndRefresh(final String fullPath) {
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    if (ETGlobal.isZoneStorage()) {
                        mImgPathList.clear();
                        mImgPathList.addAll(ETGlobal.getImagePathList(ShowPhotoActivity.this));
                        sortImageList();
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // The name is taken as relative to mSdcardPath: for /data/img and a.jpg
                        // the list gets /data/img/a.jpg.
                        final String path = mSdcardPath + File.separator + fullPath;
                        Log.i(LOG_TAG, "add path " + path);
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                if (!mImgPathList.contains(path)) {
                                    mImgPathList.add(path);
                                    sortImageList();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
            }
        });

    }

    /**
     * Settles the system delete screens, the viewer and the phone camera. For the two delete
     * codes, confirmed items leave the lists only on RESULT_OK, while the selection and pending
     * lists are cleared and landscape restored on any result. The viewer code rescans images, and
     * 103 exports the captured photo and rescans only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERM_DELETE) {
            if (resultCode == Activity.RESULT_OK) {
                for (String result : shouldDeleteList) {
                    // Removes the confirmed paths from the shared list and recycles their cached
                    // bitmaps. The grid redraws through setSelect(false) below, which makes the
                    // current adapter clear its selection and notify.
                    mImgPathList.remove(result);
                    if (imgCache.containsKey(result)) {
                        Bitmap bitmap = imgCache.get(result);
                        if (bitmap != null) bitmap.recycle();
                        imgCache.remove(result);
                    }
                }
            }
            mseletList.clear();
            shouldDeleteList.clear();
            setSelect(false);
            // The delete flows switch to portrait before opening the system screen, and landscape
            // is set again here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (requestCode == REQUEST_PERM_DELETE_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                for (MediaInfo result : shouldDeleteVideoList) {
                    // For each confirmed video the thumbnail file is deleted and the entry
                    // removed. The adapter is notified right after the pending list is cleared.
                    ETGlobal.deleteThumbnail(result.getThumbnailPath());
                    mVideoPathList.remove(result);
                }
            }
            mseletVideoList.clear();
            shouldDeleteVideoList.clear();
            videoAdapter.notifyDataSetChanged();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            refreshImageList();
        } else if (requestCode == 103) {
            if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
                ETGlobal.exportSnapshotToAlbum(imagePath);
                refreshImageList();
            }
        }
    }

    /**
     * Opens the player with the file path as playUrl and the name for display. In AO builds a tap
     * on a video does nothing.
     */
    private void goPlayer(String path, String name) {
        if (!ETVersion.isAO()) {
            Intent ijkIntent = new Intent(this, PlayerActivity.class);
            ijkIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ijkIntent.putExtra("playUrl", path);
            ijkIntent.putExtra("name", name);
            startActivity(ijkIntent);
        }
    }

    /**
     * True only when the grid holds an ImageAdapter. A grid with no adapter yet counts as not
     * showing images.
     */
    private boolean isShowingImage() {
        if (gridView.getAdapter() instanceof ImageAdapter) {
            return true;
        }
        return false;
    }

    /**
     * Reports RESULT_OK to the caller before closing.
     */
    public void back() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Applies TV focus highlight behavior to a view by adding a focusable state
     * and storing its original background and padding for restoration.
     */
    private void applyTvFocusHighlight(final View view) {
        if (view == null) {
            return;
        }

        // The id's resource name is used only in log lines. If the id has no entry name the number
        // is logged, and views without an id log NO_ID.
        String viewIdName = "";
        if (view.getId() != View.NO_ID) {
            try {
                viewIdName = view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                viewIdName = String.valueOf(view.getId());
            }
        } else {
            viewIdName = "NO_ID";
        }

        android.util.Log.d("TVDetect", "applyTvFocusHighlight view=" + viewIdName +
                " focusable=" + view.isFocusable() +
                " hasBg=" + (view.getBackground() != null));
        // D-pad navigation needs the view to be focusable, including in touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        // The padding is saved because setBackground can replace a view's padding with the new
        // drawable's padding. Every background swap below restores these values.
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        // The existing background's constant state is kept so each focus change can build a fresh
        // copy. If there is no background, or it has no constant state, a mutated copy of
        // tv_focus_selector is installed as the base.
        Drawable initialBackground = view.getBackground();
        Drawable.ConstantState backgroundState = initialBackground != null ? initialBackground.getConstantState() : null;
        Drawable baseBackground = initialBackground;

        if (backgroundState == null || baseBackground == null) {
            Drawable selectorDrawable = ContextCompat.getDrawable(this, R.drawable.tv_focus_selector);
            if (selectorDrawable != null) {
                backgroundState = selectorDrawable.getConstantState();
                Drawable selectorCopy;
                // newDrawable gives a separate instance from the state, and mutate keeps later
                // changes from reaching other users of the same resource.
                if (backgroundState != null) {
                    selectorCopy = backgroundState.newDrawable(view.getResources());
                } else {
                    selectorCopy = selectorDrawable.mutate();
                }
                if (selectorCopy != null) {
                    baseBackground = selectorCopy.mutate();
                    view.setBackground(baseBackground);
                }
            }
        }

        final Drawable.ConstantState focusedOverlayState = obtainTvFocusFrameState();
        final Drawable.ConstantState finalBackgroundState = backgroundState;
        final Drawable finalBaseBackground = baseBackground;
        final String finalViewIdNameForListener = viewIdName;

        // On every focus change a fresh base copy is built. When focused, it is layered with a new
        // frame overlay: LayerDrawable draws its array in order, so the frame is the bottom layer
        // and the base is drawn over it. Without an overlay, and on focus loss, only the base is
        // set. Any earlier focus listener on the view is replaced.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                android.util.Log.d("TVDetect", "onFocusChange view=" + finalViewIdNameForListener +
                        " hasFocus=" + hasFocus +
                        " baseBackground=" + (finalBaseBackground != null) +
                        " backgroundState=" + (finalBackgroundState != null));
                Drawable base = cloneDrawable(finalBackgroundState, finalBaseBackground, v.getResources());
                if (hasFocus) {
                    if (focusedOverlayState != null) {
                        Drawable overlay = focusedOverlayState.newDrawable(v.getResources());
                        if (overlay != null) {
                            overlay = overlay.mutate();
                            Drawable layered = base != null ? new LayerDrawable(new Drawable[]{overlay, base}) : overlay;
                            v.setBackground(layered);
                        } else {
                            v.setBackground(base);
                        }
                    } else {
                        v.setBackground(base);
                    }
                } else {
                    v.setBackground(base);
                }
                v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        });

        // The view ends up holding a copy, not the drawable it started with, so the listener's
        // clones and the shown background come from the same source.
        Drawable initial = cloneDrawable(backgroundState, baseBackground, view.getResources());
        if (initial != null) {
            view.setBackground(initial);
            android.util.Log.d("TVDetect", "applyTvFocusHighlight cloned background assigned for " + viewIdName);
        } else {
            android.util.Log.d("TVDetect", "applyTvFocusHighlight initialBackground null for " + viewIdName);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // From API 26 the system's default focus highlight is turned off so only the frame shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    /**
     * Loads the frame drawable once and caches its constant state. If the drawable cannot be
     * loaded the field stays null, the load is tried again on the next call, and focused views
     * show just their base.
     */
    private Drawable.ConstantState obtainTvFocusFrameState() {
        if (tvFocusFrameState == null) {
            Drawable frame = ContextCompat.getDrawable(this, R.drawable.room_btn_focus_frame);
            if (frame != null) {
                tvFocusFrameState = frame.getConstantState();
            }
        }
        return tvFocusFrameState;
    }

    /**
     * With a state it returns a new mutated instance. Otherwise it returns the fallback itself
     * after mutate, which is the same object each time and not a copy.
     */
    private Drawable cloneDrawable(Drawable.ConstantState state, Drawable fallback, Resources resources) {
        if (state != null) {
            Drawable drawable = state.newDrawable(resources);
            return drawable != null ? drawable.mutate() : null;
        }
        return fallback != null ? fallback.mutate() : null;
    }

    /**
     * The shared contract lets the activity's export, delete, select-mode and search code call the
     * grid's adapter through one cast, whichever tab is shown.
     */
    public abstract class BaseMediaAdapter extends BaseAdapter {
        protected abstract void exportPhoto();

        public abstract void setSelect(boolean isSelect);

        public abstract void deletePhoto();

        protected abstract void clearSearch();
    }

    /**
     * Static and holding only a weak reference, so pending messages don't keep a destroyed
     * activity alive. Messages that arrive after the activity is collected are dropped. Message 16
     * carries the saved snapshot path in obj.
     */
    static class MyHandler extends Handler {
        private final WeakReference<ShowPhotoActivity> mActivity;

        public MyHandler(ShowPhotoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                switch (msg.what) {
                    // 快照已保存
                    case 16:
                        // Ends the snapshot started by takePhoto: the button is usable again, the
                        // file is exported to the album and the grid is rescanned.
                        ETTool.setViewEnabelAndAlpha(mActivity.get().btnSnapshot, true);
                        String path = (String) msg.obj;
                        ETGlobal.exportSnapshotToAlbum(path);
                        mActivity.get().refreshImageList();
                        break;
                }
            }
        }

    }

    /**
     * Shows mVideoPathList itself; the constructor argument is not stored. Building one replaces
     * mseletVideoList with an empty list. Selection membership uses MediaInfo equality through
     * contains and remove.
     */
    public class VideoAdapter extends BaseMediaAdapter {
        private Context mContext = ShowPhotoActivity.this;
        private int mGalleryBackground;
        private ArrayList<MediaInfo> mArrayList;
        private ArrayList<MediaInfo> mFilterList;
        /**
         * Selection-mode flag, set by setSelect or by a long press on any item.
         */
        boolean isselect = false;

        public VideoAdapter(ArrayList<MediaInfo> pathList) {
            mArrayList = mVideoPathList;
            mseletVideoList = new ArrayList<MediaInfo>();
        }

        /**
         * With a keyword it builds, once, a filtered list of entries whose name (extension
         * included) contains the keyword ignoring case: "CLip" matches "myclip.mp4". The cached
         * list is reused until clearSearch, even if mArrayList changes. With no keyword it drops
         * the cache and returns the full list.
         */
        public List<MediaInfo> dataList() {
            if (null != mSearchKeyword && !mSearchKeyword.isEmpty()) {
                if (null == mFilterList) {
                    mFilterList = new ArrayList<>();
                    for (MediaInfo full : mArrayList) {
                        String name = full.getName();
                        Log.i(LOG_TAG, String.format("keyword:%s,full:%s,name:%s", mSearchKeyword, full.getPath(), name));
                        if (name.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                            mFilterList.add(full);
                            Log.i(LOG_TAG, "contanss " + name);
                        }
                    }
                }
                return mFilterList;
            } else {
                clearSearch();
                return mArrayList;
            }
        }

        /**
         * Every call, on or off, empties the video selection before redrawing.
         */
        public void setSelect(boolean b) {
            isselect = b;
            mseletVideoList.clear();
            notifyDataSetChanged();
        }

        /**
         * The count comes from dataList, so positions in getView and the click handlers index the
         * filtered list while a search is active.
         */
        public int getCount() {
            return dataList().size();
        }

        /**
         * Returns the position, not the entry; callers look entries up through dataList().get.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a cell only when no recycled view is given and keeps its child views in a
         * ViewHolder tag. The cell height is fixed once, at inflation.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.video_item, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) view.findViewById(R.id.item);
                holder.imageview = (ImageView) view.findViewById(R.id.thumbnail);
                holder.select = (ImageView) view.findViewById(R.id.select);
                holder.info = (TextView) view.findViewById(androidx.media.R.id.info);
                view.setTag(holder);
                // Each cell is one seventh of ETGlobal.W tall, for example 274 px when W is 1920.
                RelativeLayout.LayoutParams item = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        ETGlobal.W / 7);
                holder.item.setLayoutParams(item);
                holder.imageview.setScaleType(ScaleType.FIT_CENTER);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                holder.imageview.setLayoutParams(params);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final MediaInfo item = dataList().get(position);
            holder.info.setText(item.getName() + "\n" + FileManager.sizeAddUnit(item.getSize()));
            // Tapping the name line opens a rename dialog. The base name shown and compared is the
            // text before the first dot, so "a.b.mp4" gives "a".
            holder.info.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog mConfirmDialog = new ConfirmDialog(ShowPhotoActivity.this);
                    mConfirmDialog.toggleInput(true);
                    mConfirmDialog.config(getString(R.string.rename),
                            String.format(getString(R.string.rename_tip), item.getName().substring(0, item.getName().indexOf("."))), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String newName = mConfirmDialog.getInput();
                                    if (TextUtils.isEmpty(newName)) {
                                        ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The entry is looked up again by position when OK is pressed,
                                    // from the list dataList returns at that moment.
                                    MediaInfo info = dataList().get(position);
                                    if (info.getName().substring(0, info.getName().indexOf(".")).equals(newName)) {
                                        ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_same), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The new path keeps the folder and the extension from the old
                                    // path: /v/old.mp4 renamed to "new" becomes /v/new.mp4. An
                                    // existing target only shows a toast. A failed renameTo
                                    // returns with the dialog still open. On success the shared
                                    // MediaInfo is updated in place, while its thumbnail path
                                    // stays as before.
                                    String ext = "." + ETGlobal.getFileExtFromFileName(info.getPath());
                                    String from = ETGlobal.getFolderFromFullPath(info.getPath()) + File.separator + newName + ext;
                                    File newFile = new File(from);
                                    if (newFile.exists()) {
                                        ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_exists), Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        boolean result = new File(info.getPath()).renameTo(newFile);
                                        Log.i("VideoActivity", info.getPath() + " rename to " + from + " " + result);
                                        if (!result) {
                                            return;
                                        }
                                        info.setName(newName + ext);
                                        info.setPath(from);
                                    }
                                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG).show();
                                    notifyDataSetChanged();
                                    mConfirmDialog.dismiss();
                                }
                            });
                    mConfirmDialog.show();
                }
            });
            if (item.getThumbnailPath() != null) {
                Log.i("ShowVideo", item.getThumbnailPath() + " is exists: " + new File(item.getThumbnailPath()).exists());
                Picasso.get()
                        .load("file://" + item.getThumbnailPath())
                        .error(R.drawable.image_default_bg)
                        .into(holder.imageview);
            } else {
                holder.imageview.setImageResource(R.drawable.image_default_bg);
            }
            // In selection mode the check mark shows, and the name line gets the fixed highlight
            // color when the item is selected. Colour 0 is fully transparent, which clears the
            // highlight.
            if (isselect) {
                holder.select.setVisibility(View.VISIBLE);
                holder.select.setSelected(mseletVideoList.contains(item));
                if (mseletVideoList.contains(item)) {
                    holder.info.setBackgroundColor(0xFF1E90FF);
                } else {
                    holder.info.setBackgroundColor(0);
                }
            } else {
                holder.select.setVisibility(View.GONE);
                holder.info.setBackgroundColor(0);
            }
            // A long press turns on selection mode and adds the item if it is not already
            // selected.
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MediaInfo path = dataList().get(position);
                    if (!mseletVideoList.contains(path)) {
                        isselect = true;
                        mseletVideoList.add(path);
                        notifyDataSetChanged();
                    }
                    return false;
                }
            });
            // In selection mode a tap toggles the item. Otherwise it opens the player for the
            // video.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaInfo path = dataList().get(position);
                    if (isselect) {
                        if (mseletVideoList.contains(path)) {
                            mseletVideoList.remove(path);
                        } else {
                            mseletVideoList.add(path);
                        }
                        notifyDataSetChanged();
                    } else {
                        goPlayer(path.getPath(), path.getName());
                    }
                }
            });

            // On TV layouts each cell can take focus. The background and padding are read when the
            // cell is bound, and the listener swaps between them and a frame layered under that
            // background.
            if (com.talranex.common.utils.TVUtils.shouldUseTVLayout(ShowPhotoActivity.this) && view != null) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);

                // 保存原始背景并设置新的焦点背景
                final Drawable originalBg = view.getBackground();
                final int paddingLeft = view.getPaddingLeft();
                final int paddingTop = view.getPaddingTop();
                final int paddingRight = view.getPaddingRight();
                final int paddingBottom = view.getPaddingBottom();

                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // A new frame drawable is loaded on each focus gain. A cell without a
                            // background gets the frame alone.
                            Drawable focusBg = ContextCompat.getDrawable(ShowPhotoActivity.this, R.drawable.room_btn_focus_frame);
                            if (focusBg != null && originalBg != null) {
                                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{focusBg, originalBg});
                                v.setBackground(layerDrawable);
                            } else if (focusBg != null) {
                                v.setBackground(focusBg);
                            }
                        } else {
                            v.setBackground(originalBg);
                        }
                        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    }
                });

                // 禁用默认焦点高亮
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    view.setDefaultFocusHighlightEnabled(false);
                }
            }

            return view;
        }

        /**
         * Drops the cached filter so the next dataList call rebuilds it from the current keyword
         * and list.
         */
        @Override
        protected void clearSearch() {
            if (null != mFilterList) {
                mFilterList.clear();
            }
            mFilterList = null;
        }

        /**
         * After confirmation, a file-executor worker copies each selected video that still exists
         * into DCIM/media as <currentTimeMillis>.mp4, asking the media scanner to index each copy.
         * Messages 0, 2 and 1 on mHandler show progress, report success and close the dialog.
         */
        @Override
        public void exportPhoto() {
            if (null != mseletVideoList && mseletVideoList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowPhotoActivity.this);
                builder.setMessage(getResources().getString(R.string.show_photo_export)).setCancelable(true).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        System.out.println("LoadingDialog");
                        ThreadManager.getFile().execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean isExport = false;
                                try {
                                    mHandler.obtainMessage(0).sendToTarget();
                                    for (MediaInfo p : mseletVideoList) {
                                        // The copy gets a new time-based name and always the .mp4
                                        // extension, so /v/a.mov is exported as
                                        // .../DCIM/media/<millis>.mp4.
                                        String name = System.currentTimeMillis() + ".mp4";
                                        String export = p.getPath();
                                        if (new File(export).exists()) {
                                            File file = new File(mSdcardVideoPath);
                                            if (!file.exists()) {
                                                file.mkdirs();
                                            }
                                            ETGlobal.copyFile(export, mSdcardVideoPath + name);
                                            ShowPhotoActivity.this.sendBroadcast(
                                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mSdcardVideoPath + name)));
                                            isExport = true;
                                        }
                                    }
                                    // The folder scan and the success message follow only if at
                                    // least one file was copied.
                                    if (isExport) {
                                        MediaScannerConnection.scanFile(ShowPhotoActivity.this, new String[]{mSdcardVideoPath}, null, null);
                                        mHandler.obtainMessage(2).sendToTarget();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The loading dialog is dismissed even when the copy loop threw.
                                mHandler.obtainMessage(1).sendToTarget();
                            }
                        });

                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).show();
            }
        }

        /**
         * After confirmation, each selected existing video goes to AlbumContentUtil.deleteMovie. A
         * returned URI means the system must confirm, so the item waits in uris and
         * shouldDeleteVideoList. Otherwise the file is deleted here and the entry removed. On
         * Android R and later the waiting URIs go to one createDeleteRequest whose result returns
         * to onActivityResult.
         */
        @Override
        public void deletePhoto() {
            if (null != mseletVideoList && mseletVideoList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowPhotoActivity.this);
                builder.setMessage(getResources().getString(R.string.show_photo_delete)).setCancelable(true).setPositiveButton(R.string.show_photo_delete_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        shouldDeleteVideoList.clear();
                        if (null != mseletVideoList && mseletVideoList.size() > 0) {
                            boolean result = false;
                            ArrayList<Uri> uris = new ArrayList<>();
                            for (MediaInfo p : mseletVideoList) {
                                try {
                                    mWillDelVideo = p;
                                    String toDelete = p.getPath();
                                    File file = new File(toDelete);
                                    Log.i("TestDel", "will del " + toDelete);
                                    if (file.exists()) {
                                        Uri uri = AlbumContentUtil.deleteMovie(toDelete, ShowPhotoActivity.this);
                                        if (uri != null) {
                                            // 需经系统确认后删除
                                            uris.add(uri);
                                            shouldDeleteVideoList.add(mWillDelVideo);
                                            continue;
                                        }
                                        boolean deleted = file.delete();
                                        Log.i("TestDel", "del " + toDelete + " res:" + deleted);
                                        result = true;
                                        ETGlobal.deleteThumbnail(toDelete);
                                        mVideoPathList.remove(mWillDelVideo);
                                        result = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The screen is set to portrait while the system confirmation is open,
                            // and onActivityResult puts landscape back.
                            if (uris.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                PendingIntent deleteIntent =
                                        MediaStore.createDeleteRequest(getContentResolver(), uris);
                                try {
                                    startIntentSenderForResult(deleteIntent.getIntentSender(), REQUEST_PERM_DELETE_VIDEO,
                                            null, 0, 0, 0);
                                } catch (IntentSender.SendIntentException e) {
                                }
                            }
                            // The toast and the selection reset happen only if a file was deleted
                            // directly. When every item waited for the system, the selection stays
                            // until onActivityResult clears it.
                            if (result) {
                                ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.show_photo_delete_success), Toast.LENGTH_SHORT).show();
                                if (imgCache.containsKey(mWillDelVideo)) {
                                    Bitmap bitmap = imgCache.get(mWillDelVideo);
                                    bitmap.recycle();
                                    imgCache.remove(mWillDelVideo);
                                }
                                mseletVideoList.clear();
                                videoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Shows mImgPathList itself; the constructor argument is not stored. Each new ImageAdapter
     * replaces mseletList with an empty list, so refreshImageList drops any image selection.
     */
    public class ImageAdapter extends BaseMediaAdapter {
        private Context mContext = ShowPhotoActivity.this;
        private int mGalleryBackground;
        private ArrayList<String> mArrayList;
        private ArrayList<String> mFilterList;
        boolean isselect = false;

        public ImageAdapter(ArrayList<String> pathList) {
            mArrayList = mImgPathList;
            mseletList = new ArrayList<String>();
        }

        /**
         * Matches the keyword, ignoring case, against the name
         * ETGlobal.getFileNameWithoutExtFromFullPath returns rather than the full path. The result
         * is cached in mFilterList until clearSearch.
         */
        public List<String> dataList() {
            if (null != mSearchKeyword && !mSearchKeyword.isEmpty()) {
                if (null == mFilterList) {
                    mFilterList = new ArrayList<>();
                    for (String full : mArrayList) {
                        String name = ETGlobal.getFileNameWithoutExtFromFullPath(full);
                        Log.i(LOG_TAG, String.format("keyword:%s,full:%s,name:%s", mSearchKeyword, full, name));
                        if (name.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                            mFilterList.add(full);
                            Log.i(LOG_TAG, "contanss " + name);
                        }
                    }
                }
                return mFilterList;
            } else {
                clearSearch();
                return mArrayList;
            }
        }

        public void setSelect(boolean b) {
            isselect = b;
            mseletList.clear();
            notifyDataSetChanged();
        }

        public int getCount() {
            return dataList().size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds under try/catch, so a failure on one entry is logged and the cell keeps what was
         * bound to it before. Cells are H/5 tall, set when inflated.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.album_item, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) view.findViewById(R.id.item);
                holder.imageview = (ImageView) view.findViewById(R.id.thumbnail);
                holder.info = (TextView) view.findViewById(androidx.media.R.id.info);
                holder.select = (ImageView) view.findViewById(R.id.select);
                view.setTag(holder);
                RelativeLayout.LayoutParams item = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        ETGlobal.H / 5);
                holder.item.setLayoutParams(item);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                holder.imageview.setLayoutParams(params);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                final String imageFullPath = dataList().get(position);
                final File file = new File(imageFullPath);
                if (file.exists()) {
                    // The name and size line is set only when the file exists. For a missing file
                    // the text stays as it was.
                    String str = file.getName() + "\n" + FileManager.sizeAddUnit(file.length());
                    holder.info.setText(str);
                }
                holder.info.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConfirmDialog mConfirmDialog = new ConfirmDialog(ShowPhotoActivity.this);
                        mConfirmDialog.toggleInput(true);
                        mConfirmDialog.config(getString(R.string.rename),
                                String.format(getString(R.string.rename_tip), file.getName().substring(0, file.getName().indexOf("."))), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String newName = mConfirmDialog.getInput();
                                        if (TextUtils.isEmpty(newName)) {
                                            ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        final File file = new File(imageFullPath);
                                        if (file.getName().substring(0, file.getName().indexOf(".")).equals(newName)) {
                                            ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_same), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        String ext = "." + ETGlobal.getFileExtFromFileName(imageFullPath);
                                        String from = ETGlobal.getFolderFromFullPath(imageFullPath) + File.separator + newName + ext;
                                        File newFile = new File(from);
                                        if (newFile.exists()) {
                                            ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_exists), Toast.LENGTH_LONG).show();
                                            return;
                                        } else {
                                            // With no filter the entry is replaced at the same
                                            // position. With a filter the old path is replaced in
                                            // the main list by its index, removed from the
                                            // filtered list, and put back only if the new name
                                            // still contains the keyword. Searching "cat", a
                                            // rename of cat1.jpg to "dog" drops it from the
                                            // results.
                                            if (dataList() == mArrayList) {
                                                mArrayList.remove(position);
                                                mArrayList.add(position, from);
                                            } else {
                                                int index = mArrayList.indexOf(imageFullPath);
                                                if (index >= 0) {
                                                    mArrayList.remove(index);
                                                    mArrayList.add(index, from);
                                                }
                                                mFilterList.remove(position);
                                                if (newName.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                                                    mFilterList.add(position, from);
                                                }
                                            }
                                            // The list entries are replaced before this call, and
                                            // its outcome is not checked.
                                            AlbumContentUtil.getUtil().renamePhotoRecord(imageFullPath, from);
                                        }
                                        ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG).show();
                                        // Forgets any cached bitmap under the old path before the
                                        // grid redraws.
                                        imgCache.remove(imageFullPath);
                                        notifyDataSetChanged();
                                        mConfirmDialog.dismiss();
                                    }
                                });
                        mConfirmDialog.show();
                    }
                });

                // Glide decodes a bitmap no larger than 400x300, fits it centred, and caches both
                // the source and the resized result on disk.
                Glide.with(mContext)
                        .asBitmap()
                        .load(imageFullPath)
                        .override(400, 300)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .apply(new RequestOptions().fitCenter())
                        .into(holder.imageview);

                Log.i("TestDel", "isselect:" + imageFullPath);
                // In selection mode the check mark shows, and a selected item's name line gets the
                // fixed highlight color. Outside selection mode the mark is hidden and the line
                // cleared.
                if (isselect) {
                    holder.select.setVisibility(View.VISIBLE);
                    holder.select.setSelected(mseletList.contains(imageFullPath));
                    if (mseletList.contains(imageFullPath)) {
                        holder.info.setBackgroundColor(0xFF1E90FF);
                    } else {
                        holder.info.setBackgroundColor(0);
                    }
                } else {
                    holder.select.setVisibility(View.GONE);
                    holder.info.setBackgroundColor(0);
                }
                // A long press turns on selection mode and adds the path if it is not already
                // selected.
                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        System.out.println("onLongClick");
                        if (!mseletList.contains(imageFullPath)) {
                            isselect = true;
                            mseletList.add(imageFullPath);
                            notifyDataSetChanged();
                        }
                        return false;
                    }
                });
                // In selection mode a tap toggles the path's selection. Otherwise it opens the
                // full-screen viewer.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("onClick");
                        if (isselect) {
                            if (mseletList.contains(imageFullPath)) mseletList.remove(imageFullPath);
                            else mseletList.add(imageFullPath);
                            notifyDataSetChanged();
                        } else {
                            touchOnPhoto(imageFullPath);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The TV focus handling matches VideoAdapter's, with the background and padding read
            // when the cell is bound.
            if (com.talranex.common.utils.TVUtils.shouldUseTVLayout(ShowPhotoActivity.this) && view != null) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);

                // 保存原始背景并设置新的焦点背景
                final Drawable originalBg = view.getBackground();
                final int paddingLeft = view.getPaddingLeft();
                final int paddingTop = view.getPaddingTop();
                final int paddingRight = view.getPaddingRight();
                final int paddingBottom = view.getPaddingBottom();

                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            Drawable focusBg = ContextCompat.getDrawable(ShowPhotoActivity.this, R.drawable.room_btn_focus_frame);
                            if (focusBg != null && originalBg != null) {
                                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{focusBg, originalBg});
                                v.setBackground(layerDrawable);
                            } else if (focusBg != null) {
                                v.setBackground(focusBg);
                            }
                        } else {
                            v.setBackground(originalBg);
                        }
                        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    }
                });

                // 禁用默认焦点高亮
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    view.setDefaultFocusHighlightEnabled(false);
                }
            }

            return view;
        }

        @Override
        protected void clearSearch() {
            if (null != mFilterList) {
                mFilterList.clear();
            }
            mFilterList = null;
        }

        /**
         * Runs on the main thread after confirmation: each selected file that exists is passed to
         * AlbumContentUtil.addNewPhotoRecord. isAdmin is set when any file existed, and only then
         * do the toast and the selection reset follow.
         */
        @Override
        public void exportPhoto() {
            if (null != mseletList && mseletList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowPhotoActivity.this);
                builder.setMessage(getResources().getString(R.string.show_photo_export)).setCancelable(true).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        try {
                            boolean isAdmin = false;
                            for (String fullPath : mseletList) {
                                if (new File(fullPath).exists()) {
                                    isAdmin = true;
                                    AlbumContentUtil.getUtil().addNewPhotoRecord(fullPath);
                                }
                            }
                            if (isAdmin) {
                                ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.show_photo_export_success), Toast.LENGTH_SHORT).show();
                                mseletList.clear();
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        /**
         * After confirmation, each selected existing image goes to AlbumContentUtil.deletePicture.
         * A returned URI queues the image for the system confirmation screen. A null result
         * removes the path from mImgPathList at once, with no File.delete here. The queued URIs go
         * to createDeleteRequest on Android R and later, with portrait set while it shows.
         */
        @Override
        public void deletePhoto() {
            if (null != mseletList && mseletList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowPhotoActivity.this);
                builder.setMessage(getResources().getString(R.string.show_photo_delete)).setCancelable(true).setPositiveButton(R.string.show_photo_delete_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            shouldDeleteList.clear();
                            if (null != mseletList && mseletList.size() > 0) {
                                boolean result = false;
                                ArrayList<Uri> uris = new ArrayList<>();
                                for (String p : mseletList) {
                                    mWillDel = p;
                                    File file = new File(mWillDel);
                                    if (file.exists()) {
                                        Uri uri = AlbumContentUtil.deletePicture(mWillDel, ShowPhotoActivity.this);
                                        if (uri != null) {
                                            // 需经系统确认后删除
                                            uris.add(uri);
                                            shouldDeleteList.add(mWillDel);
                                            continue;
                                        }
                                        mImgPathList.remove(mWillDel);
                                        result = true;
                                    }
                                }
                                // The toast, cache cleanup and selection reset run only when at
                                // least one path was removed directly. Queued paths are settled in
                                // onActivityResult.
                                if (result) {
                                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.show_photo_delete_success), Toast.LENGTH_SHORT).show();
                                    if (imgCache.containsKey(mWillDel)) {
                                        Bitmap bitmap = imgCache.get(mWillDel);
                                        if (bitmap != null) bitmap.recycle();
                                        imgCache.remove(mWillDel);
                                    }
                                    mseletList.clear();
                                    adapter.notifyDataSetChanged();
                                }
                                if (uris.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    PendingIntent deleteIntent =
                                            MediaStore.createDeleteRequest(getContentResolver(), uris);
                                    try {
                                        startIntentSenderForResult(deleteIntent.getIntentSender(), REQUEST_PERM_DELETE,
                                                null, 0, 0, 0);
                                    } catch (IntentSender.SendIntentException e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Cached child views of one grid cell, stored as the cell's tag so recycled cells skip
     * findViewById.
     */
    class ViewHolder {
        ImageView imageview;
        public ImageView select;
        RelativeLayout item;
        TextView info;
    }

    /**
     * Plain record of one photo's path, name, creation time and selection flag.
     */
    public static class PhotoItem {
        boolean isSelected = false;
        String path;
        long createTime;
        String name;
    }

    /**
     * Receives DNPlayer events without any activity reference. Only event 16777250 is handled, and
     * param3 carries the path of the file the player wrote.
     */
    static class MyDNHandler implements NTSmartEventCallbackV2 {

        @Override
        public void onNTSmartEventCallbackV2(long handle, int uMsg, long param1, long param2, String param3, String param4, Object param5) {
            switch (uMsg) {
                // 录像文件生成后重命名并移入视频目录
                case 16777250:
                    // The new name is built from the name part the helper returns for param3:
                    // dashes are removed and then the last character dropped, so "ab-cd-ef"
                    // becomes "abcdef" and then "abcde". The result is placed in the user video
                    // folder as abcde.mp4.
                    String recordPath = ETGlobal.getFileNameWithoutExtFromFullPath(param3).replaceAll("-", "");
                    recordPath = recordPath.substring(0, recordPath.length() - 1);
                    String pathName = ETGlobal.userVideoPath() + File.separator + recordPath + ".mp4";
                    try {
                        File dest = new File(pathName);
                        File src = new File(param3);
                        // After the rename, ETGlobal.moveToZoneStorageIfNeeded gets the
                        // destination file. Any exception is only printed.
                        src.renameTo(dest);
                        ETGlobal.moveToZoneStorageIfNeeded(dest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
