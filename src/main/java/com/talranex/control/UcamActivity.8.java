/*
 * Hosts the camera live-view screen. It picks an HTTP or standard presenter from the launching
 * intent's camera type. Integer-coded event-bus messages arrive on the main thread and drive the
 * UI: blinking question and arrow buttons, battery display, frame-rate statistics, lock states and
 * closing the screen. Calibration entries arrive as a file path, are rescaled to the current
 * stream height and are added to the shared calibration list. The presenter hands in surface
 * views, which are swapped into the zoomable layout, and the measuring scale reports drags that
 * are turned into absolute margins.
 */
package com.talranex.control;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.tools.ETVersion;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.ModelWorker;
import com.talranex.presenter.DrawPresenter;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamHttpPresenter;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListLeft;
import com.talranex.view.coustomviews.BatteryView;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.RoomBtn;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.rendaren.ipc.R;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter> implements View.OnClickListener, ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider, BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {
    /**
     * Read from the intent extra in createPresenter; later branches such as the live-lock check
     * call methods on it, so it must be set before events arrive.
     */
    public CameraType cameraType;

    /**
     * Views keyed by their resource id; lookups such as btn_hands_up and btn_photo_text_question
     * assume those ids were stored, otherwise get returns null.
     */
    private HashMap<Integer, View> mViews;

    private TextView mCameraName;
    private Handler mHandler;
    private MeasureScaleView scaleView;
    private BlueFlashButtonRunnable textRunnable;
    private RedFlashButtonRunnable arrowUpRunnable;

    private boolean mIsHide;
    private BatteryView mBatteryView;
    private AdapterListLeft mAdapterLeft;
    private ImageButton playButton;
    /**
     * Raised when a camera-selection event finds no selected camera, so the selection can be
     * applied later instead of being lost.
     */
    private boolean isCameraSelectionStale;
    TextView fpsTextView;
    /**
     * Current stream size used to rescale received calibrations; while either value is 0 or below,
     * every calibration line is rejected.
     */
    private float mCurStreamHeight;
    private float mCurStreamWidth;
    /**
     * Raised just before snapshot() runs for the matching event.
     */
    private boolean shouldPostEvent;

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
                    setMarkVId(lockAllVideo, R.id.btn_hands_up);
                    mViews.get(R.id.btn_hands_up).setVisibility(lockAllVideo ? View.GONE : View.VISIBLE);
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
        mViews.get(R.id.btn_photo_text_question).setTag(R.id.tag_photo_text_question, "1");
        mViews.get(R.id.btn_photo_text_question).setBackgroundResource(R.drawable.ic_text_question_normal);
    }

    private void startTextQuestionAnimation() {
        mViews.get(R.id.btn_photo_text_question).setTag(R.id.tag_photo_text_question, "1");
        // Cancelling before posting means repeated start events keep a single blink cycle, with
        // its first step 500 ms later.
        mHandler.removeCallbacks(textRunnable);
        mHandler.postDelayed(textRunnable, 500);
    }


    private void startArrowUpAnimation() {
        mViews.get(R.id.btn_menu_hide).setTag(R.id.tag_arrow_up, "1");
        // Starts the arrow blink 100 ms later.
        mHandler.postDelayed(arrowUpRunnable, 100);
    }

    private void stopArrowUpAnimation() {
        // Removes the pending blink step, then restores the plain up-arrow icon.
        mHandler.removeCallbacks(arrowUpRunnable);
        mViews.get(R.id.btn_menu_hide).setTag(R.id.tag_arrow_up, "1");
        mViews.get(R.id.btn_menu_hide).setBackgroundResource(R.drawable.icon_arrow_up);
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


    /**
     * Weakly held, so this field alone does not keep an old surface view alive.
     */
    private WeakReference<SurfaceView> sSurfaceView;

    @Override
    public void refreshSurfaceView(SurfaceView surfaceView) {
        if (sSurfaceView != null && sSurfaceView.get() != null) {
            mSurfaceViewLayout.removeView(sSurfaceView.get());
        }
        sSurfaceView = new WeakReference<>(surfaceView);
        mSurfaceViewLayout.addSurfaceView(surfaceView, 0);
    }

    private ZoomableFrameLayout mSurfaceViewLayout;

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

    private DrawPresenter mDrawPresenter;
}
