/*
 * Shows the live camera stream with its overlay of controls, and fits the video surface to the
 * stream's aspect ratio. The presenter drives it through UcamContract.View callbacks such as
 * refreshVideoParamsView, updateVideoSize and setCameraParamLocking. Callbacks that may arrive off
 * the UI thread hop to the main thread before they touch views. A microscope mode switch runs as a
 * guarded sequence: beginMicroscopeReconnect stops the stream, reconnects after a delay and arms a
 * timeout, and finishMicroscopeSwitch ends it exactly once. onResume starts video on a worker
 * thread, and onDestroy clears callbacks, the shared item list and the listener registrations.
 */
package com.talranex.control;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daniulive.smartplayer.RGBAExternalRender;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.DomainModel;
import com.talranex.model.ModelWorker;
import com.talranex.model.SysSetModel;
import com.talranex.presenter.DrawPresenter;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListLeft;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.RoomLevelIndicate;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.talranex.view.dialog.MAlertDialog;
import com.rendaren.ipc.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter>
        implements View.OnClickListener, ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider, BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {

    /**
     * Static, so it is shared by every instance in the process: the vibration for the
     * SHOULD_VIBRATE extra fires on the first updateVideoSize only, not once per activity launch.
     */
    static boolean isVibrate;

    public CameraType cameraType;

    private AdapterListLeft mAdapterLeft;

    /**
     * Overlay views keyed by integer id; ids 9, 25 and 28 get special handling in setViewsState,
     * setCameraParamLockingActual and updateVideoSize.
     */
    private HashMap<Integer, View> mViews;
    private MeasureScaleView scaleView;
    private PopupWindow popupWindow;
    private View mBottomBar;

    RadioGroup sliceModeRadioGroup;

    /**
     * When false, setViewsState never changes the scale view's visibility.
     */
    private boolean couldShowScaleView;

    private ListView mListViewLeft;
    private RelativeLayout mParameterLayout;
    private RelativeLayout mTopbar;
    private RoomLevelIndicate mRoomLevelIndicate;
    /**
     * Ids listed here are forced to GONE by setViewsState whatever state is requested.
     */
    private ArrayList<Integer> mListMarkVGoneViewsId;
    private RGBAExternalRender rgbaExternalRender;
    private DrawPresenter mDrawPresenter;
    private ImageButton playButton;
    /**
     * Both the reference and its referent are checked before use, because the surface may already
     * have been collected when a background or UI callback runs.
     */
    private WeakReference<SurfaceView> sSurfaceView;
    private ZoomableFrameLayout mSurfaceViewLayout;
    private boolean mRecoState;
    /**
     * True only while a microscope switch is in progress; the delayed reconnect runnable and
     * finishMicroscopeSwitch check it, so callbacks that arrive after the switch ends or the
     * activity is destroyed do nothing.
     */
    private boolean microscopeSwitching;
    private MAlertDialog microscopeSwitchDialog;
    /**
     * Kept so finishMicroscopeSwitch can cancel the pending timeout once the reconnect reports
     * back.
     */
    private Runnable microscopeTimeout;
    private Handler mHandler;
    Handler handler;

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
     * When true, locking the camera parameters hides the parameter panel first.
     */
    private boolean mIsPhotoParameterShow;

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
        mPresenter.setOrientation(2);
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                if (sSurfaceView != null && sSurfaceView.get() != null) {
                    mPresenter.initVideoView(getApplicationContext(), sSurfaceView.get(), rgbaExternalRender);
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // This check runs on the worker thread, after initVideoView has had 150 ms.
                    if (ETGlobal.shouldAutoPlay() || playButton.getVisibility() == View.GONE) {
                        mPresenter.startLive();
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
            ((SysSetModel) DomainModel.getInstance().getServiceModel(1)).unregister("Ucam2Activity");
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
            if (v.getId() == 25) continue;

            if (!mListMarkVGoneViewsId.contains(v.getId()))
                if (v.getId() == 28)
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
     * On-screen size of the video surface; it stays 0 until updateVideoSize runs, and
     * couldShowZoomBtn treats 0 as "not ready".
     */
    private float mCurInScreenWidth, mCurInScreenHeight;
    private float mCurStreamWidth, mCurStreamHeight;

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
                    ((View) mViews.get(28)).setVisibility(couldShowZoomBtn() ? View.VISIBLE : View.GONE);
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
            setMarkVId(isLocking, 9);
            mViews.get(9).setVisibility(isLocking ? View.GONE : View.VISIBLE);
        }
        setButtonEnable(9, !isLocking);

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
}
