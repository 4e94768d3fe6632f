package com.talranex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.talranex.common.camera.CameraSearcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's global state and helpers: screen size, camera type codes, settings read at start.
 */
public class ETGlobal {
    public static final int CAMERA_TYPE_UNDEFINED = 0;
    public static final int CAMERA_TYPE_HTTP = 1;
    public static final int CAMERA_TYPE_USB = 2;
    public static final int CAMERA_TYPE_PC = 3;
    public static final int CAMERA_TYPE_IPC = 4;
    public static final int CAMERA_TYPE_IPC_1200W = 5;
    public static final int CAMERA_TYPE_IPC_1200W_Android = 6;

    public static int W;
    public static int H;
    public static float D;

    // Settings, stored in the "UCamInfo" preferences by MoreActivity and read back at start.
    public static boolean isPicToPhoto = false;
    public static boolean sIsShowHelp = false;
    public static boolean showScaleBar = true;
    public static boolean sIsClearDataWhenExit = false;
    public static boolean sAllowImageQualityInHighContent = false;
    public static boolean isImageQualityPriority = false;
    public static boolean isHWDecode = true;
    public static boolean isHightRecordScreen = false;
    public static boolean use1080P60HZ = false;
    public static boolean isDebugModeOn = false;
    public static String debugModeFullUrl = "";
    public static String debugServerIP = "";
    /** Plays RTSP through DNPlayer (the daniulive SDK) instead of SmartPlayer. */
    public static boolean sUseDNPlayer = false;
    public static String updateURL = "";
    public static boolean isHWEncode = true;
    public static int bitRate = 4000;
    public static int fpsRate = 25;
    public static int gopInterval = 25;
    public static int swEncodeSpeed = 5;

    private static boolean sIsHttp = false;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Reads the stored settings ("UCamInfo") into the globals; called by the application at start. */
    public static void loadSettings(Context context) {
        W = context.getResources().getDisplayMetrics().widthPixels;
        H = context.getResources().getDisplayMetrics().heightPixels;
        D = context.getResources().getDisplayMetrics().density;
        SharedPreferences save = context.getSharedPreferences("UCamInfo", Context.MODE_PRIVATE);
        isPicToPhoto = save.getBoolean("isPicToPhoto", isPicToPhoto);
        sIsShowHelp = save.getBoolean("com.talranex.show.help", sIsShowHelp);
        showScaleBar = save.getBoolean("com.talranex.show.scale.bar", showScaleBar);
        sIsClearDataWhenExit = save.getBoolean("com.talranex.clear.data.when.exit", sIsClearDataWhenExit);
        sAllowImageQualityInHighContent = save.getBoolean("com.talranex.allow.quality.in.high.content", sAllowImageQualityInHighContent);
        isImageQualityPriority = save.getBoolean("ImageQualityPriority", isImageQualityPriority);
        isHWDecode = save.getBoolean("HardwareDecode", isHWDecode);
        isHightRecordScreen = save.getBoolean("HighScreenRecord", isHightRecordScreen);
        use1080P60HZ = save.getBoolean("com.talranex.1080p.60hz", use1080P60HZ);
        isDebugModeOn = save.getBoolean("IsDebugModeOn", false);
        debugModeFullUrl = save.getString("DebugModeFullUrl", "rtsp://192.168.30./av0_1");
        debugServerIP = save.getString("DebugModeServerIP", "192.168.30.251");
        updateURL = save.getString("DebugUpdateURL", "http://192.168.30.249/update_info.html");
        isHWEncode = save.getBoolean("com.talranex.hardware_encode", isHWEncode);
        bitRate = save.getInt("com.talranex.bitrate", bitRate);
        fpsRate = save.getInt("com.talranex.fps", fpsRate);
        gopInterval = save.getInt("com.talranex.gop", gopInterval);
        swEncodeSpeed = save.getInt("com.talranex.sw_encode_speed", swEncodeSpeed);
        mSaveCameraParam = save.getBoolean("com.talranex.chcamera.params.save.enable.key", mSaveCameraParam);
    }

    private static String dir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The app's folder on the shared storage; the album folders lie in it. */
    public static String appPath() {
        File files = KoPaApplication.getAppContext().getExternalFilesDir(null);
        if (files == null) {
            files = KoPaApplication.getAppContext().getFilesDir();
        }
        files.mkdirs();
        return files.getAbsolutePath();
    }

    /** The album's photos. */
    public static String userImagePath() {
        return dir(new File(appPath()), "Photos");
    }

    /** The album's videos. */
    public static String userVideoPath() {
        return dir(new File(appPath()), "Videos");
    }

    public static String userVideoThumbnailPath() {
        return dir(new File(appPath()), "Thumbnails");
    }

    /** Photos kept out of the album (phone camera captures before they are exported). */
    public static String privateImagePath() {
        return dir(KoPaApplication.getAppContext().getFilesDir(), "images");
    }

    /** Where snapshots go: the album's photos, or null when the storage is not mounted. */
    public static String snapshotImagePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return userImagePath();
    }

    public static String tempPath() {
        return dir(new File(appPath()), "temp");
    }

    public static String getCacheDirectory(Context context, String type) {
        return type == null ? context.getCacheDir().getAbsolutePath() : dir(context.getCacheDir(), type);
    }

    /** A name made of the current time, unique to the millisecond. */
    public static String newFileName() {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
    }

    /** A snapshot's name, without extension. */
    public static String newImageFileName() {
        return newFileName();
    }

    public static String newVideoFileName() {
        return newFileName() + ".mp4";
    }

    public static String getFileNameFromFullPath(String path) {
        return new File(path).getName();
    }

    public static String getFileNameWithoutExtFromFullPath(String path) {
        String name = getFileNameFromFullPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The extension without its dot ("jpg"; the album puts the dot before it), or "" when the name has none. */
    public static String getFileExtFromFileName(String path) {
        String name = getFileNameFromFullPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFolderFromFullPath(String path) {
        return new File(path).getParent();
    }

    /** Saves as PNG when the path ends in .png, else as JPEG; returns the path, or null when it fails. */
    public static String saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out) ? path : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when the album lives in the system's media store (scoped storage) rather than in the
     * app's folders; this app keeps its album in its own folders.
     */
    public static boolean isZoneStorage() {
        return false;
    }

    /** With zone storage, moves the file into the media store; else leaves it where it is. */
    public static void moveToZoneStorageIfNeeded(File file) {
        if (isZoneStorage()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            Uri uri = KoPaApplication.getAppContext().getContentResolver().insert(
                    file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = KoPaApplication.getAppContext().getContentResolver().openOutputStream(uri)) {
                    copy(file, out);
                    file.delete();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** A new video entry in the media store's movies, for zone storage. */
    public static Uri getVideoUriAboveQ(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        return KoPaApplication.getAppContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copy(File from, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Copies the file; true when it worked. */
    public static boolean copyFile(String from, String to) {
        File target = new File(to);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            copy(new File(from), out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copySdcardFile(String from, String to) {
        return copyFile(from, to);
    }

    /** The file's place in the shared pictures folder (DCIM). */
    public static String getSDcardDCIMFile(String path) {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(dcim, getFileNameFromFullPath(path)).getAbsolutePath();
    }

    /** Tells the media scanner about a new picture, so the system gallery shows it. */
    public static void galleryAddPic(Context context, String path) {
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(scan);
    }

    public static Uri getUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.rendaren.kopa_wifi_lab.fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static Uri getUriFromFilePath(Context context, String path) {
        return getUriFromFile(context, new File(path));
    }

    /** Deletes a video's thumbnail; given the video or the thumbnail, it finds the thumbnail by name. */
    public static void deleteThumbnail(String path) {
        new File(userVideoThumbnailPath(), getFileNameWithoutExtFromFullPath(path) + ".jpg").delete();
    }

    /** The bitmap scaled to the size. */
    public static Bitmap zoomImg(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Drawable getThemeDrawable(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        Drawable drawable = array.getDrawable(0);
        array.recycle();
        return drawable;
    }

    public static int getThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** Full screen: the camera picture takes the status bar's room too. */
    public static void initStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The activity's window width in pixels, also kept in W (the camera screen fills W and H so). */
    public static int GetWindowWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        W = metrics.widthPixels;
        return W;
    }

    /** The activity's window height in pixels, also kept in H. */
    public static int GetWindowHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        H = metrics.heightPixels;
        return H;
    }

    /** Registers a receiver of system broadcasts (not exported on API 33 and later). */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static boolean isHttp() {
        return sIsHttp;
    }

    public static void setIsHttp(boolean isHttp) {
        sIsHttp = isHttp;
    }

    /** Drops the NUL padding and control characters a device sends in fixed-size text fields. */
    public static String filterCode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }

    /** True when any of the permissions is not granted. */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnMainThreadSure(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    /** The HTTP camera has an iris command channel (an IPC type then also takes the HTTP presenter). */
    public static boolean hasIris = false;

    /** Live view starts by itself on the camera screen (no play button 30). */
    public static boolean shouldAutoPlay() {
        return true;
    }

    /** A classroom lock of live view applies (EDU builds only); then the camera screen closes. */
    public static boolean lockLive(int qrCode) {
        return com.talranex.common.tools.ETVersion.isEDU();
    }

    // ---- camera parameters and resolutions (the camera classes and the camera screen) ----

    /** "Save camera parameters": a CHCamera stores each change and replays the set on connect. */
    public static boolean mSaveCameraParam = false;
    /** The camera's parameter items, shown by the camera screen's left list. */
    public static java.util.ArrayList<com.talranex.model.data.LeftSetting> items = new java.util.ArrayList<>();
    /** The resolution list (right list); the entry with mIsRadio is the current one. */
    public static java.util.ArrayList<com.talranex.model.data.RightDip> mDips = new java.util.ArrayList<>();
    /** The HTTP camera's resolution names, as the camera lists them. */
    public static String[] resolution = new String[0];
    /** Size, frame rate and id of the HTTP camera's current resolution. */
    public static int mVideoW = 0;
    public static int mVideoH = 0;
    public static int mVideoF = 30;
    public static int mVideoI = 0;

    /**
     * The value with at most decimals decimal places, trailing zeros dropped, cut to maxLen
     * characters (the decimals go first): 12.50 gives "12.5", 3.0 gives "3".
     */
    public static String getFormatWidthString(float value, int decimals, int maxLen) {
        java.math.BigDecimal decimal = new java.math.BigDecimal(Float.toString(value));
        String text = decimal.setScale(Math.max(0, decimals), java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        if (maxLen > 0 && text.length() > maxLen) {
            int dot = text.indexOf('.');
            text = dot >= 0 && dot <= maxLen ? text.substring(0, maxLen) : text.substring(0, dot >= 0 ? dot : text.length());
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return text;
    }

    // The HTTP camera type's live view (HttpPlayer, ETVideoView, JpegStreamFetcher).
    /** The link to the camera is up; ETVideoView reopens a lost stream only while it is true. */
    public static boolean mIsConnected = true;
    /** Period in ms between the frames a recording writes. */
    public static int mDelay = 50;
    /** The frame a recording writes again while no new one came. */
    public static byte[] mImageBk = null;
    public static Bitmap mLastBitmap = null;
    public static final List<Bitmap> mImageList = new ArrayList<>();
    /** Frames received during a recording, waiting for the recording's timer. */
    public static final List<byte[]> mImages = new ArrayList<>();
    public static int mLastFrameLength = 0;


    private static String sIP = "";

    /** The address of the camera in use (the HTTP camera's, set by its screen). */
    public static void setIP(String ip) {
        sIP = ip;
    }

    /** The camera set by setIP, else the selected camera (e.g. for the settings opened from the home screen). */
    public static String getIP() {
        if (sIP == null || sIP.isEmpty()) {
            CameraSearcher.Camera selected = CameraSearcher.INSTANCE.getSelectedCamera();
            return selected != null ? selected.getCameraIP() : System.getProperty("kopa.device.ip", "10.10.1.1");
        }
        return sIP;
    }

    /** Line width (px) of the drawing board's tools. */
    public static int mDrawLineWidth = 5;

    /** The value with the given number of decimals, e.g. (1.005f, 2) gives "1.00" or "1.01". */
    public static String getFormatWidthString(float value, int decimalPlace) {
        return String.format(Locale.US, "%." + Math.max(0, decimalPlace) + "f", value);
    }

    /** The value with two decimals. */
    public static String getFormatWidthString(float value) {
        return getFormatWidthString(value, 2);
    }

    /** Told by a list adapter whether the highlighted entry may be edited. */
    public interface MyDelegate {
        void setEditButtonEnable(boolean enabled);
    }

    /**
     * The HTTP camera's live JPEG stream: its web server on port 8196 (the port JpegStreamFetcher
     * takes when none is named), at the camera set by setIP, else the selected camera.
     */
    public static String getHttpUrl() {
        return "http://" + getIP() + ":8196/";
    }

    /** Zone storage's album photos: the paths of this app's image records in the media store. */
    public static java.util.Collection<String> getImagePathList(Context context) {
        java.util.List<String> paths = new java.util.ArrayList<>();
        try (android.database.Cursor cursor = queryOwnMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    /** Zone storage's album videos: this app's video records in the media store. */
    public static java.util.ArrayList<com.hezb.hplayer.entity.MediaInfo> getVideoPathList(Context context) {
        java.util.ArrayList<com.hezb.hplayer.entity.MediaInfo> videos = new java.util.ArrayList<>();
        try (android.database.Cursor cursor = queryOwnMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            while (cursor != null && cursor.moveToNext()) {
                videos.add(new com.hezb.hplayer.entity.MediaInfo(cursor.getString(1), cursor.getString(0), cursor.getLong(2)));
            }
        }
        return videos;
    }

    private static android.database.Cursor queryOwnMedia(Context context, Uri collection) {
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getContentResolver().query(collection, columns,
                    MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=?", new String[]{context.getPackageName()}, null);
        }
        return context.getContentResolver().query(collection, columns, null, null, null);
    }

    /**
     * Puts a new photo (a snapshot, or the phone camera's capture in privateImagePath) into the
     * album: moved into userImagePath when it lies elsewhere, then into the media store with zone
     * storage. Returns the photo's path in the album folder.
     */
    public static String exportSnapshotToAlbum(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        File album = new File(userImagePath());
        if (!album.getAbsolutePath().equals(file.getParent())) {
            File moved = new File(album, file.getName());
            if (!file.renameTo(moved)) {
                if (!copyFile(path, moved.getAbsolutePath())) {
                    return path;
                }
                file.delete();
            }
            file = moved;
        }
        moveToZoneStorageIfNeeded(file);
        return file.getAbsolutePath();
    }

    // ---- the camera screen (UcamActivity, UcamPresenter, UcamHttpPresenter) ----

    /** The camera screen shows the magnifier while the drawing board is touched. */
    public static boolean sShowMagnifierView = true;

    /** The HTTP camera's "enhance image quality" setting, as last sent to the camera. */
    public static boolean sVideoFrame = false;

    public static void setVideoFrame(boolean enhance) {
        sVideoFrame = enhance;
    }

    /**
     * The lab camera's fixed address, where the camera screen goes when it is opened with no
     * address (the device setting kopa.device.ip stands for it here).
     */
    public static String getDefaultCameraIP() {
        return System.getProperty("kopa.device.ip", "192.168.30.254");
    }
}
