/*
 * Runs the camera live-view screen: it turns bottom-menu and side-panel clicks into calls on the
 * presenter (snapshot, record, flip, mirror, rotate, resolution and image-quality changes) and
 * keeps button states in step. Buttons live in mViews under fixed integer keys, and onClick
 * dispatches on those same numbers as view ids. Long work (parameter reset, quality switching, an
 * HTTP stream drain) runs on ThreadManager pools, and UI changes come back through runOnUiThread
 * or handler posts. Recording, screen recording, zoom and panel visibility are tracked in boolean
 * fields, and each toggle method flips its flag and mirrors it in the matching button.
 */
package com.talranex.control;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ETWindow;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.Tools;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.ModelWorker;
import com.talranex.model.data.RightDip;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamHttpPresenter;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListLeft;
import com.talranex.view.adapter.AdapterListRight;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.talranex.view.dialog.MAlertWithoutBtnDialog;
import com.rendaren.ipc.R;
import com.yanzhenjie.permission.Action;

import it.sephiroth.android.library.tooltip.Tooltip;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

/**
 * Acts as the MVP view for the presenter and also supplies bitmaps to the measuring and magnifier
 * views.
 */
public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter>
        implements View.OnClickListener, ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider, BoardViewTouchEvent,
        UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {
    LinearLayout mBottomMenu2;
    private Handler mHandler;
    private boolean mIsPhotoParameterShow;
    private boolean mIsHide;
    private MeasureScaleView scaleView;
    private boolean mIsZoomIn;
    private WeakReference<SurfaceView> sSurfaceView;
    /**
     * True while a video recording started from the view keyed 6 is in progress; record() flips it
     * and derives every related button state from it.
     */
    private boolean mRecoState = false;
    private String imagePath;
    /**
     * Time of the last accepted snapshot click, used by onClick to drop repeat clicks within 100
     * ms.
     */
    private long mLastTime;
    private PopupWindow popupWindow;
    private RelativeLayout mParameterLayout;
    private LinearLayout mLayoutLeft;
    private Runnable recordScreenRunnable;

    Handler handler;
    private RedFlashAttrButtonRunnable recordRunnable;
    private HashMap<Integer, View> mViews;
    private ZoomableFrameLayout mSurfaceViewLayout;
    private ImageButton playButton;

    private AdapterListLeft mAdapterLeft;
    private AdapterListRight mAdapterRight;
    private FrameLayout.LayoutParams mLayoutLeftParams;
    /**
     * Size of the video area at normal scale; zoom() scales from these values and restores to
     * them.
     */
    private float mCurInScreenWidth, mCurInScreenHeight;
    private SharedPreferences mSave;

    MAlertWithoutBtnDialog resettingResolutionDialog;
    private AlertDialog mResetDialog;
    public CameraType cameraType;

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
                View imageButton = this.mViews.get(6);
                if (imageButton != null) {
                    imageButton.setSelected(false);
                }
            } else {
                this.mViews.get(6).setTag(R.id.tag_photo_record, "1");
                this.mViews.get(6).setBackground(ETGlobal.getThemeDrawable(this, R.attr.bottom_record));
            }
        } else {
            // The tooltip anchors on the record button and closes itself after 5000 ms; the early
            // return leaves every flag and button as it was.
            if (!mPresenter.canRecord()) {
                View anchorView = mViews.get(6);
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
                View imageButton = this.mViews.get(6);
                if (imageButton != null) {
                    imageButton.setSelected(true);
                }
            } else {
                this.mViews.get(6).setTag(R.id.tag_photo_record, "1");
                this.mViews.get(6).setBackground(ETGlobal.getThemeDrawable(this, R.attr.bottom_record_selected));
            }
            // The delayed start gives the selected state time to show before recordRunnable runs;
            // stopping removes the same instance, so a quick stop within 800 ms means it never
            // runs.
            mHandler.postDelayed(recordRunnable, 800);
        }

        // The views keyed 7 and 1, and the right-hand adapter, are disabled for as long as
        // recording lasts and enabled again when it stops.
        setButtonEnable(7, !mRecoState);
        setButtonEnable(1, !mRecoState);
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
            case 33:
                if (ETVersion.isLeica()) {
                    takePhonePhoto();
                } else {
                    recordScreenHelper.snapshotScreen(); //录屏截屏按钮
                }
                break;
            case 5:
                // Debounces snapshots: with mLastTime at 1000, a click at 1080 is dropped (80 ≤
                // 100), but one at 1101 is taken and becomes the new mLastTime.
                long currentTime = System.currentTimeMillis();
                if (currentTime - mLastTime <= 100) {
                    return;
                }
                mLastTime = currentTime;
                snapshot();
                break;
            case 6:
                record();
                break;
            case 1:
                finish();
                break;
            case 2:
                flip();
                break;
            case 3:
                mirror();
                break;
            case 4:
                rotate180();
                break;
            case 34:    //  此处为录屏按钮
                if (ETVersion.isLeica()) {
                    takePhoneRecord();
                } else {
                    recordScreen();
                }
                break;
            case 7:
                if (!ETVersion.isEduFull()) {
                    goToPhotoBrowser();
                } else {
                    getMorePopup(ETWindow.GetWindowWidth(this), ETWindow.GetWindowHeight(this), "");
                    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                }
                break;
            case 8:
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
            case 25:
                if (mIsHide) {
                    showAllMenus();
                } else {
                    hideAllMenus();
                }
                break;
            case 27:
                DefaultMessagesActivity.open(this, cameraType.isCHIPCCamera());
                break;
            case 9: {      //底部菜单亮张参数
                if (mIsPhotoParameterShow) {
                    hideParameterView();
                } else {
                    // Opening the parameter panel first asks the presenter for current camera
                    // parameters, then sends message 11 to the handler.
                    mPresenter.getCameraParams(true);
                    mViews.get(9).setBackgroundResource(drawableForShowArrow());
                    mIsPhotoParameterShow = true;
                    handler.sendEmptyMessage(11);
                }
            }
            break;
            case 31: {  //此处为深度融合按钮
                showDepthFushion();
                break;
            }
            case 28: {
                zoom();
            }
            break;
            case 26: {
                touchOnImageQualityFirst();
            }
            break;
            case 29: {
                mPresenter.enableOrDisableSubstream();
            }
            break;
            case 30: {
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
        startActivityForResult(intent, 9001);
    }

    /**
     * On start, the view keyed 34 stays disabled until recordScreenIsStart() reports that
     * recording really began. Depth fusion stays greyed out the whole time.
     */
    private void recordScreen() {
        ImageButton depthFusionButton = (ImageButton) mViews.get(31);
        if (!isRecordingScreen) {
            startRecordScreen();    //开启录屏录音功能
            mViews.get(34).setEnabled(false);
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
            ((ImageButton) mViews.get(34)).setSelected(false);
            ((ImageButton) mViews.get(34)).setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_record_screen));
        }
    }

    /**
     * Called once screen recording has really started; it enables the stop button and begins the
     * periodic recordScreenRunnable after 100 ms.
     */
    @Override
    protected void recordScreenIsStart() {
        mViews.get(34).setEnabled(true);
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
        mViews.get(25).setBackgroundResource(R.drawable.icon_arrow_up);
        setViewsState(View.GONE);
        if (mIsPhotoParameterShow) {
            hideParameterView();
        }
    }

    private void showAllMenus() {
        stopArrowUpAnimation();
        mIsHide = false;
        mViews.get(25).setBackgroundResource(R.drawable.icon_arrow_down);
        setViewsState(View.VISIBLE);
        // Focus links between the views are rebuilt once the views are visible again.
        configureFocusBridges();
    }

    /**
     * When set on the lab build, opening depth fusion first re-applies the camera chosen in
     * CameraSearcher.
     */
    private boolean isCameraSelectionStale = false;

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
            // read is thrown away, and any exception ends the task silently.
            ThreadManager.getCache().execute(() -> {
                long startTime = System.currentTimeMillis();
                try {
                    Log.i("Ucam2Activity", "开始读取数据，当前时间: " + startTime);

                    // 使用HttpURLConnection
                    URL url = new URL(ETGlobal.getHttpUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // 设置连接超时
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);

                    connection.connect();
                    InputStream inputStream = connection.getInputStream();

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

                    // 清理资源
                    inputStream.close();
                    connection.disconnect();

                    Log.i("Ucam2Activity", "3 秒结束，读取完毕");
                } catch (Exception e) {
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
        startActivityForResult(intent, 9002);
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
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViews.get(9).getLayoutParams();
        params.setMarginStart(0);
        mViews.get(9).setLayoutParams(params);

        mLayoutLeftParams.setMarginStart(-leftWidth());
        mLayoutLeft.setLayoutParams(mLayoutLeftParams);
        mIsPhotoParameterShow = false;
        mViews.get(9).setBackgroundResource(drawableForHiddenArrow());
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
            mViews.get(28).setBackgroundResource(R.drawable.ic_zoom_in);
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
            mViews.get(28).setBackgroundResource(R.drawable.ic_zoom_out);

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
                mViews.get(6).setAlpha(1.0f);
            } else {
                // Leaving quality priority first undoes any zoom and then hides the zoom button.
                // The record button at alpha 0.5 pairs with canRecord() refusing, as handled in
                // record().
                if (mIsZoomIn) {  //	先还原缩放
                    zoom();
                }
                mViews.get(28).setVisibility(View.GONE);
                mViews.get(6).setAlpha(0.5f);
            }
            int id = ETVersion.getImageQualityResourceId();
            mViews.get(26).setBackground(ETGlobal.getThemeDrawable(this, id));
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

}
