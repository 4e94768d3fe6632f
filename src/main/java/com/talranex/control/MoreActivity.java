/*
 * A settings screen that loads stored preferences into the shared ETGlobal fields, shows them as
 * toggles, radio buttons and text fields, and writes every change back both to ETGlobal and to the
 * "UCamInfo" SharedPreferences. Text fields are debounced: each keystroke re-arms an 800 ms
 * runnable, and the runnable sends a message that mHandler turns into a save. Rows that depend on
 * the camera (frame rate, HDMI resolution, work mode, firmware text) are filled from asynchronous
 * queries to CHCamera, MJCamera or HttpCamera, whose callbacks move back to the main thread before
 * touching views. onCreate must run setListener and then init after setContentView. The EventBus
 * registration made there is undone in onDestroy. On a TV layout, every row is made focusable and
 * gets a focus highlight so a D-pad can drive the screen.
 */
package com.talranex.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.gson.reflect.TypeToken;
import com.hezb.hplayer.util.FileManager;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CHCamera;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.HttpCamera;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.network.wifi.BatteryHelper;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.GpsUtil;
import com.talranex.common.tools.QRCodeUtil;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.utils.TVUtils;
import com.talranex.model.BaseParam;
import com.talranex.model.CWJSONSetVideo;
import com.talranex.model.CameraSetting;
import com.talranex.model.DomainModel;
import com.talranex.model.HttpProtocol;
import com.talranex.model.Protocol;
import com.talranex.model.QRCodeResult;
import com.talranex.model.SysSetModel;
import com.talranex.model.data.RightDip;
import com.talranex.tooglebutton.ToggleButton;
import com.talranex.tooglebutton.ToggleButton.OnToggleChanged;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import com.talranex.view.dialog.HDMIResolutionDialog;
import com.talranex.view.dialog.LegalNoticeDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.MicroscopeTypeDialog;
import com.talranex.view.dialog.QRCodeDialog;
import com.talranex.view.dialog.SearchCameraDialog;
import com.rendaren.ipc.R;
import com.reginald.editspinner.EditSpinner;
import com.yanzhenjie.permission.Action;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the HttpCamera delegate for the selected HTTP camera. Only the callbacks that continue
 * the params, work-mode, slice-mode and firmware chain do any work; the others are empty.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi", "NewApi", "QueryPermissionsNeeded", "ClickableViewAccessibility" })
public class MoreActivity extends NetWorkActivity implements OnClickListener, HttpCamera.CamDelegate {
    public static final String MORE_ACTIVITY = "MoreActivity";
    // Each toggle is bound in init. It starts from an ETGlobal field, and its listener writes that
    // field and a preference key.
    ToggleButton isOk, isAlwaysShowGuideLines, showScaleBar;
    ToggleButton isHWDecode, isHWEncode, isClearData, isDebugModeOn, isHighRecordScreen;
    ToggleButton isClairvoyanceFog;
    ToggleButton isStrongLightSuppression;
    ToggleButton isImageQualityPriorityBtn;
    // Can take focus only while debug mode is on. This is set in init and again by the debug
    // toggle.
    EditSpinner debugFullUrl;
    EditText debugServerIP;
    EditText updateURL;
    EditText bitRateEditText, fpsEditText, gopEditText, swEncodeSpeedEditText;
    ToggleButton imageQualityInHighContent;
    private TableRow imageQualityInHighContentParent;

    private TableRow microscopeRow;
    private final String TAG = "MoreActivity";

    TextView currentCameraTextView;
    // Opened at the start of init. The listeners and mHandler cases all read it, so none of them
    // may run before init.
    private SharedPreferences mSave;

    private TextView txVersion;
    private TextView txFWVersion;
    private WifiUtils wifiUtils;
    // Created lazily for cameras that show the HDMI setting or are CH IPC cameras, then reused.
    // When the selected camera changes, only its IP and camera type are updated.
    private CHCamera chCamera;
    private TableRow mExportToQRCode;
    // Parsed once in init from the saved QR string. The camera IP and SSID handlers change it in
    // place and save it back.
    private QRCodeResult qrCodeResult;

    private TableRow hdmiResolutionRow;
    TextView hdmiResolutionTextView;
    private TextView workModeTextView;
    private SysSetModel mSysSetModel;
    // Created only when the selected camera is an HTTP camera, and only once. Its callbacks arrive
    // through the CamDelegate methods below, and onDestroy releases it.
    private HttpCamera httpCamera;
    EditText cameraIPEditText, cameraSSIDEditText;

    private TableRow more_resolution_setting;

    // Two buttons: p60 maps to 1920*1080 and p30 maps to 3840*2160 when a resolution change is
    // sent.
    RadioGroup is19201080P60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_more);

        findView();

        setListener();

        init();

        wifiUtils = new WifiUtils(this);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Log.i("CameraSearcher", "onResume ");
            updateSelectedCamera();
            CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
            if (ETVersion.isLab() && camera != null && camera.getCameraType().isCHIPCCamera()) {
                CameraSearcher.INSTANCE.search(10000);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSuccess(String url, Bundle result) {
        super.onSuccess(url, result);
        System.out.println("b:::" + result.getString("data"));
    }

    @Override
    public void findView() {

    }


    @Override
    public void init() {
        mSave = getSharedPreferences("UCamInfo", Context.MODE_PRIVATE);
        isOk = (ToggleButton) findViewById(R.id.isOk);
        isAlwaysShowGuideLines = (ToggleButton) findViewById(R.id.isAlwaysShowGuideLines);
        showScaleBar = (ToggleButton) findViewById(R.id.more_show_scale_bar);
        isStrongLightSuppression = (ToggleButton) findViewById(R.id.isStrongLightSuppression);
        isClairvoyanceFog = (ToggleButton) findViewById(R.id.isClairvoyanceFog);
        isHWDecode = (ToggleButton) findViewById(R.id.isHardwareDecode);
        isHWEncode = (ToggleButton) findViewById(R.id.is_hw_encode);
        isClearData = (ToggleButton) findViewById(R.id.isClearData);
        imageQualityInHighContent = findViewById(R.id.image_quality_in_high_content);
        isImageQualityPriorityBtn = (ToggleButton) findViewById(R.id.isImageQualityPriority);
        isDebugModeOn = (ToggleButton) findViewById(R.id.isDebugMode);
        isHighRecordScreen = (ToggleButton) findViewById(R.id.isHighRecordScreen);
        debugFullUrl = (EditSpinner) findViewById(R.id.debug_mode_full_url);
        debugServerIP = (EditText) findViewById(R.id.debug_server_ip);
        updateURL = (EditText) findViewById(R.id.debug_update_url);
        txVersion = (TextView) findViewById(R.id.tx_more_page_version);
        txFWVersion = (TextView) findViewById(R.id.tx_more_page_fwversion);
        mExportToQRCode = findViewById(R.id.more_export_qr_code);
        hdmiResolutionRow = findViewById(R.id.more_hdmi_resolution);
        more_resolution_setting = findViewById(R.id.more_resolution_setting);
        imageQualityInHighContentParent = findViewById(R.id.more_image_quality_in_high_content_parent);

        // Yields an empty string when no QR code was ever saved, and QRCodeResult is built from
        // that empty string.
        final String qrCode = mSave.getString("com.talranex.qr_code_result", "");
        qrCodeResult = new QRCodeResult(qrCode);
        TableRow camera = findViewById(R.id.more_select_camera);
        TableRow moreActivity = findViewById(R.id.more_page_back);

        // Reads both qrCodeResult and imageQualityInHighContentParent, so it must follow their
        // assignments above.
        updateImageQualitySettingVisibility();

        if (ETVersion.shouldHideAlwaysShowManualRow()) {
            findViewById(R.id.more_always_show_guidelines).setVisibility(View.GONE);
        }
        hdmiResolutionTextView = findViewById(R.id.hdmi_resolution_textview);
        is19201080P60 = findViewById(R.id.is1920108060hz);
        // Fills the firmware line at once with whatever the selected camera already knows, or
        // blank. getFWVersion1 may replace it later from an asynchronous reply.
        if (CameraSearcher.INSTANCE.getSelectedCamera() != null) {
            setVersionCode(CameraSearcher.INSTANCE.getSelectedCamera().getCameraFWVersion());
        } else {
            setVersionCode("");
        }
        Log.i("CameraSearcher", "init");
        getFWVersion1();

        if (ETVersion.isLab()) {
            mExportToQRCode.setVisibility(View.VISIBLE);
        }

        // AO builds show the camera IP and SSID fields. Each ACTION_DOWN on the firmware text is
        // consumed and counted in touchOnFWCount.
        if (ETVersion.isAO()) {
            findViewById(R.id.camera_ip_row).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_ssid_row).setVisibility(View.VISIBLE);
            txFWVersion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int i = ++touchOnFWCount;
                        return true;
                    }
                    return false;
                }
            });
        }

        // These four fields must be found before initEditText binds them further down.
        bitRateEditText = (EditText) findViewById(R.id.bit_rate_edit_text);
        fpsEditText = (EditText) findViewById(R.id.fps_edit_text);
        gopEditText = (EditText) findViewById(R.id.gop_edit_text);
        swEncodeSpeedEditText = (EditText) findViewById(R.id.sw_decode_speed_edit_text);

        if (ETVersion.isEDU()) {
            findViewById(R.id.more_clear_data_when_exit).setVisibility(View.VISIBLE);
        }

        // Before each row is set up, firstFocusableRow is cleared, so the first row passed to
        // setupRowForTv becomes the fallback focus target.
        if (TVUtils.shouldUseTVLayout(this)) {
            firstFocusableRow = null;
            setupToggleRow(isOk);
            setupToggleRow(isAlwaysShowGuideLines);
            setupToggleRow(showScaleBar);
            setupToggleRow(isClairvoyanceFog);
            setupToggleRow(isStrongLightSuppression);
            setupToggleRow(isHWDecode);
            setupToggleRow(isHWEncode);
            setupToggleRow(isClearData);
            setupToggleRow(imageQualityInHighContent);
            setupToggleRow(isImageQualityPriorityBtn);
            setupToggleRow(isDebugModeOn);
            setupToggleRow(isHighRecordScreen);
            setupRowForTv(camera);
            setupRowForTv(mExportToQRCode);
            setupRowForTv(hdmiResolutionRow);
            setupRowForTv(more_resolution_setting);
            setupRowForTv(findViewById(R.id.more_work_mode));
            setupRowForTv(findViewById(R.id.more_page_version));
            setupRowForTv(findViewById(R.id.more_clear_data_when_exit));
            setupRowForTv(findViewById(R.id.more_export_qr_code));
            setupRowForTv(moreActivity);
            if (camera != null) {
                // Runs 100 ms after init returns. It tries to give the camera row focus first and
                // falls back to firstFocusableRow when that request is refused.
                camera.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Requesting initial focus on camera selection row");
                        camera.setFocusable(true);
                        camera.setFocusableInTouchMode(true);
                        boolean focusResult = camera.requestFocus();
                        if (focusResult) {
                            Log.i(TAG, "Initial focus request successful on camera selection row");
                        } else {
                            Log.i(TAG, "Initial focus request failed, trying first focusable");
                            if (firstFocusableRow != null && firstFocusableRow.requestFocus()) {
                                Log.i(TAG, "Fallback to first focusable row succeeded");
                            }
                        }
                    }
                }, 100);
            } else if (firstFocusableRow != null) {
                firstFocusableRow.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstFocusableRow.requestFocus();
                    }
                }, 100);
            }
        }

        // Sets the channel to match the stored flag before any toggle event: 2 when pictures go to
        // photos, 1 otherwise.
        if (ETGlobal.isPicToPhoto) {
            Protocol.channelID = 2;
            isOk.setToggleOn();
        } else {
            Protocol.channelID = 1;
            isOk.setToggleOff();
        }

        // Keeps Protocol.channelID in step with the flag. It saves with commit, which writes
        // synchronously, unlike the apply calls used by most other toggles.
        isOk.setOnToggleChanged(new OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                ETGlobal.isPicToPhoto = on;
                if (ETGlobal.isPicToPhoto) {
                    Protocol.channelID = 2;
                } else {
                    Protocol.channelID = 1;
                }
                mSave.edit().putBoolean("isPicToPhoto", on).commit();
            }
        });

        if (ETGlobal.sIsShowHelp) {
            isAlwaysShowGuideLines.setToggleOn();
        } else {
            isAlwaysShowGuideLines.setToggleOff();
        }

        isAlwaysShowGuideLines.setOnToggleChanged(new OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                ETGlobal.sIsShowHelp = on;
                mSave.edit().putBoolean("com.talranex.show.help", on).apply();
            }
        });
        if (ETGlobal.showScaleBar) {
            showScaleBar.setToggleOn();
        } else {
            showScaleBar.setToggleOff();
        }

        showScaleBar.setOnToggleChanged(new OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                ETGlobal.showScaleBar = on;
                mSave.edit().putBoolean("com.talranex.show.scale.bar", on).apply();
            }
        });

        if (ETGlobal.sIsClearDataWhenExit) {
            isClearData.setToggleOn();
        } else {
            isClearData.setToggleOff();
        }
        isClearData.setOnToggleChanged(new OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                ETGlobal.sIsClearDataWhenExit = on;
                mSave.edit().putBoolean("com.talranex.clear.data.when.exit", on).apply();
            }
        });


        if (ETGlobal.sAllowImageQualityInHighContent) {
            imageQualityInHighContent.setToggleOn();
        } else {
            imageQualityInHighContent.setToggleOff();
        }

        imageQualityInHighContent.setOnToggleChanged(new OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                ETGlobal.sAllowImageQualityInHighContent = on;
                mSave.edit().putBoolean("com.talranex.allow.quality.in.high.content", on).apply();
            }
        });


        // The toggle starts from the global, and the change is committed synchronously under the
        // key "ImageQualityPriority".
        if (ETGlobal.isImageQualityPriority) {
            isImageQualityPriorityBtn.setToggleOn();
        } else {
            isImageQualityPriorityBtn.setToggleOff();
        }
        isImageQualityPriorityBtn.setOnToggleChanged(new OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                ETGlobal.isImageQualityPriority = on;
                mSave.edit().putBoolean("ImageQualityPriority", on).commit();
            }
        });

        // The current global is used as the default, so a key that was never saved keeps the
        // compiled-in value and the global is then overwritten with the stored one.
        ETGlobal.isHWDecode = mSave.getBoolean("HardwareDecode", ETGlobal.isHWDecode);
        if (ETGlobal.isHWDecode) {
            isHWDecode.setToggleOn();
        } else {
            isHWDecode.setToggleOff();
        }
        isHWDecode.setOnToggleChanged(new OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {

                ETGlobal.isHWDecode = on;
                mSave.edit().putBoolean("HardwareDecode", on).apply();
            }
        });

        ETGlobal.isHightRecordScreen = mSave.getBoolean("HighScreenRecord", ETGlobal.isHightRecordScreen);
        if (ETGlobal.isHightRecordScreen) {
            isHighRecordScreen.setToggleOn();
        } else {
            isHighRecordScreen.setToggleOff();
        }
        isHighRecordScreen.setOnToggleChanged(new OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                ETGlobal.isHightRecordScreen = on;
                mSave.edit().putBoolean("HighScreenRecord", on).apply();
            }
        });

        if (ETGlobal.use1080P60HZ) {
            is19201080P60.check(R.id.p60);
        } else {
            is19201080P60.check(R.id.p30);
        }

        // Acts only when the newly checked button is also pressed. Programmatic check() calls,
        // such as the one in getMainStreamResolution, therefore save nothing and send no
        // resolution change. A real tap also marks the selected camera type as must-use-main when
        // 60 Hz is chosen.
        is19201080P60.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);

                if (radioButton.isChecked()) {
                    if (radioButton.isPressed()) {
                        ETGlobal.use1080P60HZ = checkedId == R.id.p60;
                        mSave.edit().putBoolean("com.talranex.1080p.60hz", ETGlobal.use1080P60HZ).apply();
                        if (chCamera != null) {
                            String size = ETGlobal.use1080P60HZ ? "1920*1080" : "3840*2160";
                            chCamera.changeResolution(size);
                            CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().setMustUseMain(ETGlobal.use1080P60HZ);
                        }
                    }
                }
            }
        });

        // Unlike the other toggles, debug mode defaults to off rather than to the current global.
        ETGlobal.isDebugModeOn = mSave.getBoolean("IsDebugModeOn", false);
        if (ETGlobal.isDebugModeOn) {
            isDebugModeOn.setToggleOn();
        } else {
            isDebugModeOn.setToggleOff();
        }
        // Turning debug mode on makes the URL field focusable and moves focus to it. Turning it
        // off only removes focusability.
        isDebugModeOn.setOnToggleChanged(new OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {

                ETGlobal.isDebugModeOn = on;
                debugFullUrl.setFocusable(ETGlobal.isDebugModeOn);
                debugFullUrl.setFocusableInTouchMode(ETGlobal.isDebugModeOn);
                if (ETGlobal.isDebugModeOn) {
                    debugFullUrl.requestFocus();
                }
                mSave.edit().putBoolean("IsDebugModeOn", on).commit();
            }
        });

        // Falls back to the built-in default stream URL when nothing has been saved.
        ETGlobal.debugModeFullUrl = mSave.getString("DebugModeFullUrl", "rtsp://192.168.30./av0_1");

        debugFullUrl.setFocusable(ETGlobal.isDebugModeOn);
        debugFullUrl.setText(ETGlobal.debugModeFullUrl);
        // Done on the keyboard only hides it. Saving is left to the debounced text watcher.
        debugFullUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(debugFullUrl.getWindowToken(), 0);

                    handled = true;
                }
                return handled;
            }
        });
        // Debounce: every change cancels the pending save and posts a new one 800 ms later. For
        // example, keys typed at 0, 300 and 600 ms give a single save at about 1400 ms.
        debugFullUrl.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mHandler.removeCallbacks(mFullURLRunnable);
                mHandler.postDelayed(mFullURLRunnable, 800);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Preset choices offered in the drop-down; the user can still type any other URL.
        String[] fullUrlList = {"rtsp://192.168.30.60/av0_1",
                "rtmp://192.168.30.251:1935/hls/ip01"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fullUrlList);
        debugFullUrl.setAdapter(adapter);

        // Loaded and debounced the same way as the full URL, but saved through the SERVER_IP case.
        ETGlobal.debugServerIP = mSave.getString("DebugModeServerIP", "192.168.30.251");
        debugServerIP.setText(ETGlobal.debugServerIP);
        debugServerIP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(debugServerIP.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        debugServerIP.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                mHandler.removeCallbacks(mServerRunnable);
                mHandler.postDelayed(mServerRunnable, 800);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same pattern again, saved through the UPDATE_URL case.
        ETGlobal.updateURL = mSave.getString("DebugUpdateURL", "http://192.168.30.249/update_info.html");
        updateURL.setText(ETGlobal.updateURL);
        updateURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(updateURL.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        updateURL.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                mHandler.removeCallbacks(mUpdateURLRunnable);
                mHandler.postDelayed(mUpdateURLRunnable, 800);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The stored value wins over the current global, which is the default only when the key is
        // missing.
        ETGlobal.isHWEncode = mSave.getBoolean("com.talranex.hardware_encode", ETGlobal.isHWEncode);
        if (ETGlobal.isHWEncode) {
            isHWEncode.setToggleOn();
        } else {
            isHWEncode.setToggleOff();
        }

        isHWEncode.setOnToggleChanged(new OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                ETGlobal.isHWEncode = on;
                mSave.edit().putBoolean("com.talranex.hardware_encode", on).apply();
            }
        });

        // Each of the four numbers is loaded from preferences with the global as its default, then
        // bound by initEditText to its own runnable. The runnable's mHandler case reads the same
        // field.
        ETGlobal.bitRate = mSave.getInt("com.talranex.bitrate", ETGlobal.bitRate);
        initEditText(ETGlobal.bitRate, mBitRageRunnable, bitRateEditText);
        ETGlobal.fpsRate = mSave.getInt("com.talranex.fps", ETGlobal.fpsRate);
        initEditText(ETGlobal.fpsRate, mFPSRunnable, fpsEditText);
        ETGlobal.gopInterval = mSave.getInt("com.talranex.gop", ETGlobal.gopInterval);
        initEditText(ETGlobal.gopInterval, mGOPRunnable, gopEditText);
        ETGlobal.swEncodeSpeed = mSave.getInt("com.talranex.sw_encode_speed", ETGlobal.swEncodeSpeed);
        initEditText(ETGlobal.swEncodeSpeed, mSWEncodeSpeedRunnable, swEncodeSpeedEditText);

        // These two toggles send a setting to the camera instead of storing a preference. Their
        // displayed state comes from the video-settings reply handled below.
        isClairvoyanceFog.setOnToggleChanged(new OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                setClairvoyanceFog(on);
            }
        });


        isStrongLightSuppression.setOnToggleChanged(new OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                setStrongLightSuppression(on);
            }
        });

        // Filled from the values parsed out of the saved QR code. Edits are saved 800 ms after
        // typing stops, through CAMERA_IP and CAMERA_SSID.
        if (ETVersion.isAO()) {
            cameraIPEditText = findViewById(R.id.camera_ip);
            cameraIPEditText.setText(qrCodeResult.camIP);
            cameraIPEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(cameraIPEditText.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;
                }
            });
            cameraIPEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mHandler.removeCallbacks(mCameraIPRunnable);
                    mHandler.postDelayed(mCameraIPRunnable, 800);

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            cameraSSIDEditText = findViewById(R.id.camera_ssid);
            cameraSSIDEditText.setText(qrCodeResult.camSSID);
            cameraSSIDEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(cameraSSIDEditText.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;
                }
            });
            cameraSSIDEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mHandler.removeCallbacks(mCameraSSIDRunnable);
                    mHandler.postDelayed(mCameraSSIDRunnable, 800);

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        TableRow selectCamera = (TableRow) findViewById(R.id.more_select_camera);

        // Lab builds only: camera selection and the work-mode row become usable, and the camera
        // label follows every change of the searcher's camera list for as long as this activity
        // lives.
        if (ETVersion.isLab()) {
            selectCamera.setOnClickListener(this);
            selectCamera.setVisibility(View.VISIBLE);
            currentCameraTextView = findViewById(R.id.current_camera_textview);
            updateSelectedCamera();
            CameraSearcher.INSTANCE.getCameraListLiveData().observe(this, new Observer<ArrayList<CameraSearcher.Camera>>() {
                @Override
                public void onChanged(ArrayList<CameraSearcher.Camera> cameras) {
                    updateSelectedCamera();
                }
            });

            microscopeRow = findViewById(R.id.more_work_mode);
            microscopeRow.setOnClickListener(this);
            workModeTextView = microscopeRow.findViewById(R.id.current_work_mode_textview);
        }

        // Receives the reply to CWJSONGetVideo as message 1 and sets the fog and strong-light
        // toggles. A strength of 1 means on; any other value means off.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String b = (String) msg.obj;

                        Type type = new TypeToken<BaseParam<CWJSONSetVideo>>() {
                        }.getType();
                        BaseParam<CWJSONSetVideo> setVideo = BaseParam.gson.fromJson(b, type);
                        setVideo.body.DayToNightModel = 0;

                        if (setVideo.body.HlcStrength == 1) {
                            isStrongLightSuppression.toggleOn();
                        } else {
                            isStrongLightSuppression.toggleOff();
                        }

                        if (setVideo.body.DefogStrength == 1) {
                            isClairvoyanceFog.toggleOn();
                        } else {
                            isClairvoyanceFog.toggleOff();
                        }
                        break;
                }
            }
        };

        // Location must be on before the QR code is built. If it is off, the dialog leads to
        // location settings with GPS_REQUEST_CODE, and onActivityResult then calls generateQRCode.
        mExportToQRCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GpsUtil.isOPen(MoreActivity.this)) {
                    GpsUtil.openGPS(MoreActivity.this);
                    CustomTwoBtnDialog.makeText(MoreActivity.this, getString(R.string.str_need_gps_to_obtain_wifi_ssid),
                            getResources().getString(R.string.ok),
                            getResources().getString(R.string.cancel),
                            new CustomTwoBtnDialog.OnOk() {

                                @Override
                                public void onOk() {
                                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(i, GPS_REQUEST_CODE);
                                }
                            }, null);
                } else {
                    generateQRCode();
                }

            }
        });

        // The export row is drawn dimmed (alpha 0.6) when there is neither a saved QR code nor a
        // selected camera. Choosing a camera restores full alpha.
        final String qr = mSave.getString("com.talranex.qr_code_result", "");
        Log.i("mExportToQRCode", "TextUtils.isEmpty(qrCode):" + TextUtils.isEmpty(qr) + " CameraSearcher.INSTANCE.getSelectedCamera() == null:" + (CameraSearcher.INSTANCE.getSelectedCamera() == null));
        if (TextUtils.isEmpty(qr)
                && CameraSearcher.INSTANCE.getSelectedCamera() == null
        ) {
            mExportToQRCode.setAlpha(0.6f);
        }

        // A multi-live QR code hides camera selection, QR export and the HDMI row.
        if (qrCodeResult.isMultiLive()) {
            selectCamera.setVisibility(View.GONE);
            mExportToQRCode.setVisibility(View.GONE);
            hdmiResolutionRow.setVisibility(View.GONE);
        }

        // chCamera is created before the queries because both getMainStreamResolution's
        // serial-number step and getHDMIResolution use it directly.
        if (CameraSearcher.INSTANCE.getSelectedCamera() != null && CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowHDMISetting()) {
            if (chCamera == null) {
                chCamera = new CHCamera(CameraSearcher.INSTANCE.getSelectedCamera().getCameraIP(), mHandler, CameraSearcher.INSTANCE.getSelectedCamera().getCameraType());
            }
            getMainStreamResolution(CameraSearcher.INSTANCE.getSelectedCamera().getCameraIP());
            getHDMIResolution();

        }

        // Asks the camera for its current video settings. The reply reaches the local handler
        // above as message 1.
        cmdR(Protocol.CWJSONGetVideo(), handler, 1);


    }

    // Brings the rows in line with the searcher's current selection. A CH IPC camera gets the
    // firmware text, a chCamera pointing at its IP and fresh resolution queries. An HTTP camera
    // shows the work-mode row and starts the params chain once. With no usable camera, lab builds
    // start a search when the list is empty.
    protected void updateSelectedCamera() {
        updateImageQualitySettingVisibility();
        if (CameraSearcher.INSTANCE.getSelectedCamera() != null && CameraSearcher.INSTANCE.isFoundSelectedCamera()) {
            CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
            if (currentCameraTextView != null) {
                currentCameraTextView.setText(camera.getCameraName());
            }
            mExportToQRCode.setAlpha(1);


            if (camera.getCameraType().isCHIPCCamera()) {
                setVersionCode(camera.getCameraFWVersion());

                String ip = camera.getCameraIP();

                if (chCamera == null
                ) {
                    chCamera = new CHCamera(ip, mHandler, camera.getCameraType());
                } else {
                    // chCamera is retargeted only when the IP string differs. The camera type is
                    // updated together with the IP.
                    if (!chCamera.getIP().contentEquals(ip)) {
                        chCamera.updateIP(ip);
                        chCamera.updateCameraType(camera.getCameraType());
                    }
                }

                getMainStreamResolution(ip);
                getHDMIResolution();
            } else if (camera.getCameraType().isHttpCamera()) {

                // Created once only. getCameraParams starts a chain through the delegate methods:
                // getParamsDone asks for the work mode, getWorkModeDone asks for the slice mode,
                // and getSliceModeDone builds the firmware text.
                if (httpCamera == null) {
                    findViewById(R.id.more_work_mode).setVisibility(View.VISIBLE);
                    httpCamera = new HttpCamera(this);
                    httpCamera.initHttp("MoreActivity");
                    Log.i("HttpCamera", "getCameraParams");
                    httpCamera.getCameraParams(true);
                    httpCamera.getFWVersion();
                }

            } else {
                Log.i("HttpCamera", "not in?");
            }
        } else {
            if (ETVersion.isLab() && CameraSearcher.INSTANCE.isEmpty()) {
                CameraSearcher.INSTANCE.search(10000);
            }
            if (currentCameraTextView != null) {
                currentCameraTextView.setText("");
            }
            // The export row stays dimmed with no camera unless a QR code has been saved.
            if (TextUtils.isEmpty(mSave.getString("com.talranex.qr_code_result", ""))) {
                mExportToQRCode.setAlpha(0.6f);
            }
        }
    }


    private void updateImageQualitySettingVisibility() {
        // The row is set to GONE when the flag is true: for EDU builds, for multi-live QR codes,
        // or when the selected camera type is NT98530.
        CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
        boolean visible = ETVersion.isEDU() || qrCodeResult.isMultiLive() || (camera != null && camera.getCameraType().isNT98530());
        imageQualityInHighContentParent.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public String getMCUVersion() {
        // Returns the MCU version wrapped in parentheses, such as "(1.2)" for "1.2", or an empty
        // string when there is none. This lets setFWVersion append it directly.
        if (TextUtils.isEmpty(BatteryHelper.getMCUVersion())) {
            return "";
        } else {
            return "(" + BatteryHelper.getMCUVersion() + ")";
        }
    }

    private void getMainStreamResolution(String ip) {
        // The callback may arrive off the main thread, so each view change is posted through
        // runOnMainThreadSure.
        MJCamera.getAllStreamResolution(ip, new MJCamera.AllStreamResolutionHandler() {
            @Override
            public void getCurRes(int width, int height, int maxWidw, int maxHeight) {
                Log.i("getCurRes", width + " " + height + " max:" + maxWidw + " " + maxHeight);

                // The frame-rate row is hidden when the maximum area is over 12,000,000 pixels,
                // when no camera is selected, or when the camera type has no frame-rate setting.
                // For example, 4000x3000 is exactly 12,000,000, so it is not hidden for size,
                // while 4096x3000 (12,288,000) is.
                if (maxWidw * maxHeight > 12000000
                        || CameraSearcher.INSTANCE.getSelectedCamera() == null
                        || !CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowFrameRateSetting()) {
                    ETGlobal.runOnMainThreadSure(new Runnable() {
                        @Override
                        public void run() {
                            more_resolution_setting.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // The check uses integer division. 3840x2160 gives 240 == 240 and 1920x1080
                    // gives 120 == 120, so both pass; 1000x560 also passes, since 62 == 62. The
                    // row is shown and the radio set only while the row is still GONE. Only
                    // exactly 1920x1080 selects p60, and the choice is stored.
                    if (width / 16 == height / 9) {
                        if (more_resolution_setting.getVisibility() == View.GONE) {
                            ETGlobal.runOnMainThreadSure(new Runnable() {
                                @Override
                                public void run() {
                                    more_resolution_setting.setVisibility(View.VISIBLE);
                                    boolean p60 = width == 1920 && height == 1080;
                                    int checkedId = p60 ? R.id.p60 : R.id.p30;
                                    is19201080P60.check(checkedId);
                                    ETGlobal.use1080P60HZ = p60;
                                    mSave.edit().putBoolean("com.talranex.1080p.60hz", ETGlobal.use1080P60HZ).apply();
                                }
                            });
                        }
                    }
                }

                Log.i("SerialNo", "getCurRes " + CameraSearcher.INSTANCE.getSelectedCamera() + " " + (CameraSearcher.INSTANCE.getSelectedCamera() != null && CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowHDMISetting()) + " " + qrCodeResult.isMultiLive());
                // Once per screen, while the HDMI row is still hidden and the code is not
                // multi-live, the camera's serial number is read. The row is revealed only if
                // chCamera then reports that HDMI should be shown.
                if (CameraSearcher.INSTANCE.getSelectedCamera() != null
                        && CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowHDMISetting()
                        && (hdmiResolutionRow.getVisibility() == View.GONE && !qrCodeResult.isMultiLive())) {

                    Log.i("SerialNo", chCamera.toString());
                    chCamera.getSN(new Runnable() {
                        @Override
                        public void run() {
                            if (chCamera.getShouldShowHDMI()) {
                                ETGlobal.runOnMainThreadSure(new Runnable() {
                                    @Override
                                    public void run() {
                                        hdmiResolutionRow.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                Log.i("SerialNo", "not show");
                            }
                        }
                    });
                } else {
                    Log.i("SerialNo", "not get sn");
                }
            }
        });
    }

    private void getHDMIResolution() {
        // The reply reuses IrisCallback, with pan carrying the index into HDMI_RESOLUTION_LIST. An
        // index outside the list leaves the label and the click handling unchanged.
        chCamera.getHDMIResolution(new CHCamera.IrisCallback() {
            @Override
            public void handlePanAndTilt(final int pan, int tilt) {
                ETGlobal.runOnMainThreadSure(new Runnable() {
                    @Override
                    public void run() {
                        if (pan < 0 || pan >= HttpProtocol.HDMI_RESOLUTION_LIST.size()) {
                            Log.w(TAG, "Ignore invalid HDMI resolution index: " + pan);
                            return;
                        }
                        hdmiResolutionTextView.setText(HttpProtocol.HDMI_RESOLUTION_LIST.get(pan));
                        // The click listener is bound only after a valid reply and captures that
                        // index as the dialog's current choice.
                        hdmiResolutionRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showHDMIResolutionDialog(pan);
                            }
                        });
                    }
                });
            }
        });
    }

    private void showHDMIResolutionDialog(int res) {
        // Nothing is sent when the same entry is chosen again. After a change, getHDMIResolution
        // runs again so that the label and the captured index show the new value.
        HDMIResolutionDialog.Companion.makeText(this, res, new HDMIResolutionDialog.OnOk() {
            @Override
            public void onOk(int click) {
                if (res != click) {
                    if (chCamera != null) {
                        chCamera.setHDMIResolution(click, new CHCamera.IrisCallback() {
                            @Override
                            public void handlePanAndTilt(int pan, int tilt) {
                                getHDMIResolution();
                            }
                        });
                    }
                }
            }
        });
    }

    private void generateQRCode() {

        // Runs only after the permissions are granted, and does its work on a cache thread because
        // generateQRCodeBitmap draws and writes a file.
        Action action = new Action<List<String>>() {

            @Override
            public void onAction(List<String> data) {

                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {

                        CameraSearcher.Camera selectedCamera = CameraSearcher.INSTANCE.getSelectedCamera();
                        String qrCodeStr = mSave.getString("com.talranex.qr_code_result", "");
                        // Without a selected camera, the saved QR string is encoded unchanged,
                        // captioned with its router SSID. If there is no saved string either, a
                        // toast is shown on the UI thread.
                        if (selectedCamera == null) {
                            if (!TextUtils.isEmpty(qrCodeStr)) {
                                QRCodeResult qrCode = new QRCodeResult(qrCodeStr);
                                generateQRCodeBitmap(qrCode.routerSSID, qrCodeStr);
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        showToast(R.string.str_select_camera_first);
                                    }
                                });
                            }
                        } else {

                            // With a camera, a new code is built from the phone's current Wi-Fi
                            // SSID, fixed passwords, and the camera's type code and IP, then
                            // encoded with toSimpleFormatAndCaserEncry.
                            QRCodeResult qrCode = new QRCodeResult("");
                            String SSID = WifiUtils.getCurrentWiFiSSID(MoreActivity.this);
                            Log.i("QRCode", "ssid: " + SSID);
                            qrCode.routerSSID = SSID;
                            qrCode.camSSID = SSID;
                            qrCode.camPWD = "12345678";
                            qrCode.routerPWD = "12345678";
                            qrCode.camType = selectedCamera.getCameraType().getQrCode();
                            qrCode.camIP = selectedCamera.getCameraIP();


                            generateQRCodeBitmap(qrCode.routerSSID, qrCode.toSimpleFormatAndCaserEncry());
                        }
                    }
                });
            }
        };

        // From API 33 on, NEARBY_WIFI_DEVICES is requested together with location and Wi-Fi state;
        // on older releases only location is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(action, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            requestPermission(action, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @SuppressWarnings("unused")
    public void showDialogToInputWiFiPassword(final QRCodeResult qrCode, String ssid) {
        LayoutInflater layoutInflater = LayoutInflater.from(MoreActivity.this);
        View promptView = layoutInflater.inflate(R.layout.dialog_one_input, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MoreActivity.this);

        alertDialogBuilder.setView(promptView);

        final EditText userInput = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setText("12345678");
        userInput.setSelection(8);


        TextView content = promptView.findViewById(R.id.textViewInDialog);

        alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                qrCode.routerPWD = userInput.getText().toString();

                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {

                        generateQRCodeBitmap(qrCode.routerSSID, qrCode.toSimpleFormatAndCaserEncry());
                    }
                });
            }
        }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertD = alertDialogBuilder.create();

        alertD.show();

    }

    // Expects a worker thread. It draws a 300x300 QR image on a white canvas that is 400 px high
    // and at least 400 px wide, with the SSID as a caption, saves it under appPath/qrcodes, and
    // then shows it in a dialog on the UI thread.
    private void generateQRCodeBitmap(String ssid, String text) {
        if (ssid == null) {
            ssid = "";
        }
        TextPaint textPaint = new TextPaint(0);

        textPaint.setColor(Color.BLACK);

        textPaint.setTextSize(35);

        float measureText = textPaint.measureText(ssid);
        // The canvas widens to fit the caption plus 20 px. For example, a caption 500 px wide
        // gives width 520, the QR drawn at x = 110, y = 25, and the caption baseline at y = 370
        // starting at x = 10.
        int width = (int) Math.max(400, 20 + measureText);
        Bitmap qrCodeBmp = QRCodeUtil.createQRCodeBitmap(text, 300, 300);
        Bitmap qrCodeBmp2 = Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(qrCodeBmp2);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(qrCodeBmp, (width - 300) / 2, 25, null);

        canvas.drawText(ssid, (width - measureText) / 2, 370, textPaint);

        String qrCodePath = ETGlobal.appPath() + File.separator + "qrcodes";

        File directory = new File(qrCodePath);
        directory.mkdirs();

        // '/' is replaced with '_' so the SSID cannot be read as a path separator in the file
        // name. An empty SSID, including a null one, saves as "qrcode".
        String fileName = ssid.replace('/', '_');
        fileName = TextUtils.isEmpty(fileName) ? "qrcode" : fileName;


        String finalPath = FileManager.saveBitmap(directory, qrCodeBmp2, fileName);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                QRCodeDialog.makeText(MoreActivity.this, finalPath);
            }
        });
        // Only the inner QR bitmap is recycled here. The composite one is what was passed to
        // saveBitmap.
        qrCodeBmp.recycle();
    }


    // Message codes for mHandler. Each debounced runnable sends exactly one of them.
    final int FULL_URL = 101;
    final int SERVER_IP = 102;
    final int UPDATE_URL = 103;
    final int BIT_RATE = 104;
    final int FPS = 105;
    final int GOP = 106;
    final int SW_ENCODE_SPEED = 107;
    final int CAMERA_SSID = 108;
    final int CAMERA_IP = 109;
    // Request code for the location-settings screen opened from QR export. onActivityResult checks
    // it.
    private int GPS_REQUEST_CODE = 10;
    // Filled from the EventBus 150003 message. When not empty, setFWVersion appends it after a
    // '/'.
    private String wifiFWVersion = "";
    // Incremented by the firmware-text touch listener in AO builds.
    private int touchOnFWCount;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SERVER_IP:
                    String serverIP = debugServerIP.getText().toString();
                    ETGlobal.debugServerIP = serverIP;
                    mSave.edit().putString("DebugModeServerIP", serverIP).apply();
                    break;

                case FULL_URL:
                    String fullUrl = debugFullUrl.getText().toString();
                    ETGlobal.debugModeFullUrl = fullUrl;
                    mSave.edit().putString("DebugModeFullUrl", fullUrl).apply();
                    break;
                case UPDATE_URL:
                    String url = updateURL.getText().toString();
                    ETGlobal.updateURL = url;
                    mSave.edit().putString("DebugUpdateURL", url).apply();
                    break;

                // An empty or non-numeric entry, such as "" or "12a", or one beyond int range,
                // throws NumberFormatException. The entry is then ignored and the last valid value
                // stays in force. The same holds for the three cases below.
                case FPS:
                    try {
                        int fps = Integer.valueOf(fpsEditText.getText().toString());
                        ETGlobal.fpsRate = fps;
                        mSave.edit().putInt("com.talranex.fps", fps).apply();
                    } catch (NumberFormatException e) {
                    }

                    break;
                case BIT_RATE:
                    try {
                        int br = Integer.valueOf(bitRateEditText.getText().toString());
                        ETGlobal.bitRate = br;
                        mSave.edit().putInt("com.talranex.bitrate", br).apply();
                    } catch (NumberFormatException e) {
                    }

                    break;
                case GOP:
                    try {
                        int gop = Integer.valueOf(gopEditText.getText().toString());
                        ETGlobal.gopInterval = gop;
                        mSave.edit().putInt("com.talranex.gop", gop).apply();
                    } catch (NumberFormatException e) {
                    }

                    break;

                case SW_ENCODE_SPEED:
                    try {
                        int speed = Integer.valueOf(swEncodeSpeedEditText.getText().toString());
                        ETGlobal.swEncodeSpeed = speed;
                        mSave.edit().putInt("com.talranex.sw_encode_speed", speed).apply();
                    } catch (NumberFormatException e) {
                    }

                    break;
                // An empty IP is ignored. Otherwise the QR result and CameraSetting are both
                // updated and saved, and the new IP is posted on EventBus as a Message with what
                // 9016.
                case CAMERA_IP: {
                    try {
                        String ip = cameraIPEditText.getText().toString();
                        if (!TextUtils.isEmpty(ip)) {
                            qrCodeResult.camIP = ip;
                            qrCodeResult.saveToSharePreference(mSave);

                            CameraSetting.getShareInstance().setCamreaIP(ip);
                            CameraSetting.getShareInstance().save();
                            Message m = new Message();
                            m.obj = qrCodeResult.camIP;
                            m.what = 9016;
                            EventBus.getDefault().post(m);
                        }
                    } catch (Exception ignored) {

                    }
                    break;
                }
                // Same as the IP case, with the SSID posted as what 9015. Here CameraSetting is
                // saved before the QR result.
                case CAMERA_SSID: {
                    try {
                        String ssid = cameraSSIDEditText.getText().toString();
                        if (!TextUtils.isEmpty(ssid)) {
                            qrCodeResult.camSSID = cameraSSIDEditText.getText().toString();
                            CameraSetting.getShareInstance().setCamreaSSID(ssid);
                            CameraSetting.getShareInstance().save();
                            qrCodeResult.saveToSharePreference(mSave);
                            Message m = new Message();
                            m.obj = qrCodeResult.camSSID;
                            m.what = 9015;
                            EventBus.getDefault().post(m);
                        }
                    } catch (Exception ignored) {

                    }
                    break;
                }
            }
        }
    };
    // Each runnable is a single fixed instance, because removeCallbacks cancels a pending save
    // only when it is given the same object that was posted.
    private Runnable mServerRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(SERVER_IP);
        }
    };
    private Runnable mFullURLRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(FULL_URL);
        }
    };
    private Runnable mUpdateURLRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(UPDATE_URL);
        }
    };

    private Runnable mBitRageRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(BIT_RATE);
        }
    };

    private Runnable mFPSRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(FPS);
        }
    };

    private Runnable mGOPRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(GOP);
        }
    };

    private Runnable mSWEncodeSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(SW_ENCODE_SPEED);
        }
    };
    private Runnable mCameraIPRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(CAMERA_IP);
        }
    };
    private Runnable mCameraSSIDRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(CAMERA_SSID);
        }
    };


    // Shared binding for the numeric fields. The first argument is just the initial int shown. The
    // runnable must be the one whose mHandler case reads this same field, or edits would save into
    // the wrong setting.
    void initEditText(int kbps, Runnable r, EditText editText) {
        editText.setText(String.valueOf(kbps));
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same 800 ms debounce as the text fields: only the last change within any 800 ms
                // quiet period is saved.
                mHandler.removeCallbacks(r);
                mHandler.postDelayed(r, 800);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // Read-modify-write: it first fetches the full current video settings (message 1), changes
    // only HlcStrength to 1 or 0, and sends the whole body back, so the camera's other video
    // fields keep their values. The set reply arrives as message 2, which this handler ignores.
    void setStrongLightSuppression(boolean value) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1://get
                        String b = (String) msg.obj;

                        Type type = new TypeToken<BaseParam<CWJSONSetVideo>>() {
                        }.getType();
                        BaseParam<CWJSONSetVideo> setVideo = BaseParam.gson.fromJson(b, type);
                        setVideo.body.HlcStrength = value ? 1 : 0;//set

                        cmdR(Protocol.CWJSONSetVideo(setVideo.body), this, 2);

                        break;
                }
            }
        };
        cmdR(Protocol.CWJSONGetVideo(), handler, 1);
    }

    // Same read-modify-write as strong-light suppression, but on DefogStrength.
    void setClairvoyanceFog(boolean value) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1://get
                        String b = (String) msg.obj;

                        Type type = new TypeToken<BaseParam<CWJSONSetVideo>>() {
                        }.getType();
                        BaseParam<CWJSONSetVideo> setVideo = BaseParam.gson.fromJson(b, type);
                        setVideo.body.DefogStrength = value ? 1 : 0;//set

                        cmdR(Protocol.CWJSONSetVideo(setVideo.body), this, 2);

                        break;
                }
            }
        };
        cmdR(Protocol.CWJSONGetVideo(), handler, 1);
    }

    @Override
    public void setListener() {
        TableRow moreActivity = (TableRow) findViewById(R.id.more_page_back);
        TableRow legalNotice = (TableRow) findViewById(R.id.more_page_legal_notice);

        moreActivity.setOnClickListener(this);
        legalNotice.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        Log.i(MoreActivity.class.getSimpleName(), "on touch " + v.getId());

        switch (v.getId()) {
            case R.id.more_page_back:
                finish();
                break;

            case R.id.more_page_legal_notice:
                LegalNoticeDialog.Companion.makeText(MoreActivity.this);
                break;

            case R.id.more_select_camera:
                Log.i(MoreActivity.class.getSimpleName(), "on touch");
                String currentCamera = CameraSearcher.INSTANCE.getSelectedCamera() != null ? CameraSearcher.INSTANCE.getSelectedCamera().getCameraName() : null;
                // The dialog receives the current name and the searcher's latest list. A pick
                // updates the label, the selection, the image-quality row and the export alpha,
                // and clears the HTTP flag for cameras that are not HTTP cameras.
                SearchCameraDialog.Companion.makeText(this, currentCamera, CameraSearcher.INSTANCE.getCameraListLiveData().getValue(), new SearchCameraDialog.OnOk() {
                    @Override
                    public void onOk(CameraSearcher.Camera cameraName) {
                        currentCameraTextView.setText(cameraName.getCameraName());
                        CameraSearcher.INSTANCE.setSelectedCamera(cameraName);
                        updateImageQualitySettingVisibility();
                        mExportToQRCode.setAlpha(1);
                        if (!cameraName.getCameraType().isHttpCamera()) {
                            ETGlobal.setIsHttp(false);
                        }
                    }
                });
                break;
            case R.id.more_work_mode:
                // A new work mode is sent only when it differs from the current one. A notice
                // appears 100 ms later and is closed after another 25 seconds, when the work mode
                // and firmware are read again from the camera.
                MicroscopeTypeDialog.Companion.makeText(this, httpCamera.getWorkMode(), new MicroscopeTypeDialog.OnOk() {
                    @Override
                    public void onOk(int btnIndex) {
                        if (btnIndex != httpCamera.getWorkMode()) {
                            httpCamera.setWorkModeBy(btnIndex);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MAlertDialog alertDialog = MAlertDialog.makeText(MoreActivity.this, getString(R.string.setting_success_wait_for_camera_reboot), "OK");
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (alertDialog != null && alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }

                                            httpCamera.getWorkModeFromCam(true);
                                            httpCamera.getFWVersion();
                                        }
                                    }, 25 * 1000);
                                }
                            }, 100);

                        }
                    }
                });


                break;

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            ((SysSetModel) DomainModel.getInstance().getServiceModel(DomainModel.SERVICE_SYS_SET)).unregister("MoreActivity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (httpCamera != null) {
            httpCamera.deinitHttp();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    void OnNetWorkChange(Boolean isConnected) {

        if (!isConnected) {
            handler.sendEmptyMessage(100);
        }
    }

    // toString returns Name, so adapters that display this bean show its name.
    public static class BaseBean {
        public int Id;
        public String Name;

        @Override
        public String toString() {
            return Name;
        }
    }

    private static final int TV_TEXT_DEFAULT_COLOR = Color.parseColor("#ff333333");
    private static final int TV_TEXT_FOCUSED_COLOR = Color.WHITE;
    // Set by the first call to setupRowForTv after init clears it, and used as the fallback when
    // the camera row refuses focus.
    private TableRow firstFocusableRow;

    private void handleQueryJson(String msg) {

        Log.d(LOG_TAG, "---->>>> handleQueryJson() <<<<----");
        try {
            JSONObject o = new JSONObject(msg);
            JSONObject o1 = o.getJSONObject("body");
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> body = " + o1);
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> DeviceName = " + o1.getString("DeviceName"));
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> SoftWareVersion = " + o1.getString("SoftWareVersion"));
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> DeviceID = " + o1.getString("DeviceID"));
            txVersion.setText(getString(R.string.version) + " " + getAboutVersionString());
            setFWVersion(o1.getString("SoftWareVersion"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:

                    txVersion.setText(getString(R.string.version) + " " + getAboutVersionString());
                    setFWVersion(MainMenu.strFW);
                    break;
                case 5:
                    finish();
                    break;
            }

            // 150003: device info reply from the camera
            if ((msg.what == 150003) && msg.obj != null) {
                Log.i("CameraSearcher", "MJ_CAMERA_GET_DEVICE_INFO");
                setVersionCode((String) msg.obj);
            }

        }

    };

    // Shows the app version, separated by two spaces, then hands the firmware string to
    // setFWVersion, which is safe to call from any thread.
    protected void setVersionCode(String fw) {
        String aboutVersion = getAboutVersionString();

        txVersion.setText(getString(R.string.version) + "  " + aboutVersion);
        Log.i("CameraSearcher", "setVersionCode:" + fw);
        setFWVersion(fw);
    }

    private String getAboutVersionString() {
        String version = ETVersion.getCurrentVersionName(this);
        String ver = "";
        ver += version;

        if (version != null && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
            ver += "_Beta";
        }
        return ver;
    }

    // May be called from any thread, since the view update is posted to the main thread. The line
    // is built as firmware, then "/" plus the Wi-Fi version, then the MCU version: "V1", "W2" and
    // "(M3)" give "V1/W2(M3)". When both the firmware and Wi-Fi parts are empty, a run of spaces
    // is shown instead.
    private void setFWVersion(String fw) {

        Log.i("MoreActivity", android.util.Log.getStackTraceString(new Throwable()));
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {

                String fwVersion = "";
                if (fw != null && !fw.isEmpty()) {
                    fwVersion = fw;
                }
                String wifiVersion = "";
                if (!wifiFWVersion.isEmpty()) {
                    wifiVersion = "/" + wifiFWVersion;
                }

                String mcuVersion = "";
                if (!getMCUVersion().isEmpty()) {
                    mcuVersion = getMCUVersion();
                }

                String weUseVersionMsg = "";
                if (!fwVersion.isEmpty() || !wifiVersion.isEmpty()) {
                    weUseVersionMsg = fwVersion + wifiVersion;
                } else {
                    weUseVersionMsg = "            ";
                }
                Log.i("CameraSearcher", "setFWVersion:" + fwVersion);
                txFWVersion.setText(getString(R.string.fw_version) + " " + weUseVersionMsg + mcuVersion);
            }

        });

    }


    // Picks the firmware source: MainMenu.strFW in HTTP mode, the camera's own value for CH IPC
    // cameras, and otherwise an MJCamera query to the "RTSPIP" intent extra. That query answers on
    // handler with message 150003. It always also calls getDeviceInfo2 and always returns an empty
    // string.
    public String getFWVersion1() {
        CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
        if (ETGlobal.isHttp()) {
            setVersionCode(MainMenu.strFW);
            Log.i("CameraSearcher", "setVersionCode(MainMenu.strFW)");
        } else {
            if (camera != null && camera.getCameraType() != null && camera.getCameraType().isCHIPCCamera()) {
                setVersionCode(camera.getCameraFWVersion());
            } else {
                Intent intent = getIntent();
                MJCamera mj = new MJCamera(intent.getStringExtra("RTSPIP"), handler);
                mj.getDeviceInfo();
            }
        }

        CHCamera.Companion.getDeviceInfo2();
        return "";
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareVersionUpdated(CameraSearcher.FirmwareVersionUpdated event) {
        CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
        // Reacts only when the event carries the same camera object as the current selection,
        // compared by reference, and only for CH IPC cameras.
        if (camera == event.getCamera() && camera.getCameraType().isCHIPCCamera()) {
            setVersionCode(camera.getCameraFWVersion());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        Log.i("CameraSearcher", "onEventMainThread " + msg.what);
        if (msg.what == 9051) {
            updateSelectedCamera();
        } else if (msg.what == 150003) {
            wifiFWVersion = (String) msg.obj;
            if (CameraSearcher.INSTANCE.getSelectedCamera() != null) {
                setVersionCode(CameraSearcher.INSTANCE.getSelectedCamera().getCameraFWVersion());
            } else {
                setVersionCode("");
            }
        }
    }

    // Delegate callbacks with nothing to show on this screen are left empty. indexOf and
    // sharePreference return null.
    @Override
    public void showSliceMode(boolean show) {

    }

    @Override
    public void httpFailed() {

    }

    @Override
    public RightDip indexOf(String rightDip) {
        return null;
    }

    @Override
    public void hideMicrotypeAndImageQuality() {

    }

    @Override
    public void refreshVideoParamViewOnMain() {

    }

    @Override
    public boolean isFinished() {
        return isDestroyed();
    }

    @Override
    public void getWorkModeDone() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                int resId = -1;
                switch (httpCamera.getWorkMode()) {
                    case 0:
                        resId = R.string.stereo_microscope_embded;
                        break;
                    case 1:
                        resId = R.string.olympus_cx_series_emded;
                        break;
                    case 2:
                        resId = R.string.nikon_e_series_embded;
                        break;
                    case 3:
                        resId = R.string.stereo_microscope_c_mount;
                        break;
                    case 4:
                        resId = R.string.olympus_cx_series_c_mount;
                        break;
                    case 5:
                        resId = R.string.nikon_e_series_c_mount;
                        break;
                    case 6:
                        resId = R.string.stereo_microscope_c_mount_cx_bf_rd_gd;
                        break;
                    case 7:
                        resId = R.string.stereo_microscope_c_mount_cx_bf_gn;
                        break;
                    case 8:
                        resId = R.string.stereo_microscope_c_mount_cx_df;
                        break;
                    case 9: {
                        resId = R.string.leica_dm_embeded_camera;
                        break;
                    }
                }

                if (resId != -1) {
                    workModeTextView.setText(resId);
                }
            }
        });

        httpCamera.getSliceModeFromCam(true);
    }

    // Table rows get a fixed background resource and recolor all their text on focus change. Other
    // views get a private copy of their background, or of button_style when they have none, with
    // tv_focus_selector laid over it while focused. On API 26 and up the system focus highlight is
    // turned off so it does not draw on top.
    private void applyTvFocusHighlight(View view) {
        if (view == null) {
            return;
        }

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        final int paddingStart = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingEnd = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        if (view instanceof TableRow) {
            view.setBackgroundResource(R.drawable.tv_more_row_background);
            updateChildTextColor(view, TV_TEXT_DEFAULT_COLOR);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateChildTextColor(v, hasFocus ? TV_TEXT_FOCUSED_COLOR : TV_TEXT_DEFAULT_COLOR);
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.setDefaultFocusHighlightEnabled(false);
            }
            return;
        }

        Drawable baseBackground = view.getBackground();
        Drawable clonedBackground = cloneDrawable(baseBackground != null ? baseBackground.getConstantState() : null, baseBackground);

        if (clonedBackground == null) {
            Drawable fallback = ContextCompat.getDrawable(this, R.drawable.button_style);
            Drawable.ConstantState fallbackState = fallback != null ? fallback.getConstantState() : null;
            clonedBackground = cloneDrawable(fallbackState, fallback);
        }

        final Drawable finalBaseBackground = clonedBackground;
        final Drawable.ConstantState baseConstantState = finalBaseBackground != null ? finalBaseBackground.getConstantState() : null;

        Drawable focusDrawable = ContextCompat.getDrawable(this, R.drawable.tv_focus_selector);
        Drawable.ConstantState focusState = focusDrawable != null ? focusDrawable.getConstantState() : null;

        if (finalBaseBackground != null) {
            view.setBackground(cloneDrawable(baseConstantState, finalBaseBackground));
        }

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Drawable baseLayer = cloneDrawable(baseConstantState, finalBaseBackground);
                if (hasFocus) {
                    Drawable focusLayer = cloneDrawable(focusState, focusDrawable);
                    if (focusLayer != null) {
                        if (baseLayer != null) {
                            Drawable[] layers = new Drawable[2];
                            layers[0] = baseLayer;
                            layers[1] = focusLayer;
                            LayerDrawable layerDrawable = new LayerDrawable(layers);
                            v.setBackground(layerDrawable);
                        } else {
                            v.setBackground(focusLayer);
                        }
                    } else if (baseLayer != null) {
                        v.setBackground(baseLayer);
                    }
                } else {
                    if (baseLayer != null) {
                        v.setBackground(baseLayer);
                    } else {
                        v.setBackground(null);
                    }
                }
                // Padding is captured before any background change and restored afterwards,
                // because setBackground can apply the new drawable's padding to the view.
                v.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    // Returns a fresh, mutated instance so that changing one view's background does not alter
    // others sharing the same constant state. It tries the given state first, then the fallback's
    // state, then mutates the fallback itself, and returns null only when both inputs are null.
    private Drawable cloneDrawable(Drawable.ConstantState state, Drawable fallback) {
        if (state != null) {
            Drawable cloned = state.newDrawable(getResources());
            return cloned != null ? cloned.mutate() : null;
        }
        if (fallback != null) {
            Drawable.ConstantState fallbackState = fallback.getConstantState();
            if (fallbackState != null) {
                Drawable cloned = fallbackState.newDrawable(getResources());
                return cloned != null ? cloned.mutate() : fallback.mutate();
            }
            return fallback.mutate();
        }
        return null;
    }

    // Recurses depth-first, so TextViews nested at any depth inside the row take the color.
    private void updateChildTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateChildTextColor(group.getChildAt(i), color);
            }
        }
    }

    // When the toggle sits inside a TableRow, the row takes focus in its place and activating the
    // row clicks the toggle. A toggle with no row around it gets the highlight itself.
    private void setupToggleRow(ToggleButton toggleButton) {
        if (toggleButton == null) {
            return;
        }
        TableRow row = getTableRowParent(toggleButton);
        if (row == null) {
            applyTvFocusHighlight(toggleButton);
            return;
        }
        toggleButton.setFocusable(false);
        toggleButton.setFocusableInTouchMode(false);
        setupRowForTv(row, toggleButton);
    }

    private void setupRowForTv(TableRow row) {
        setupRowForTv(row, null);
    }

    // FOCUS_BLOCK_DESCENDANTS keeps D-pad focus on the row rather than its children. Only the
    // key-down of center or enter is consumed, and it clicks the action target if one was given,
    // otherwise the row.
    private void setupRowForTv(TableRow row, View actionTarget) {
        if (row == null) {
            return;
        }

        if (firstFocusableRow == null) {
            firstFocusableRow = row;
        }

        row.setClickable(true);
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        applyTvFocusHighlight(row);

        row.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (actionTarget != null) {
                        actionTarget.performClick();
                    } else {
                        row.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // A forwarding click listener is added only when the row has none yet, so a row wired
        // earlier keeps its own handler.
        if (actionTarget != null && !row.hasOnClickListeners()) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionTarget.performClick();
                }
            });
        }
    }

    // Walks up the parents until it reaches a TableRow. It returns null when there is none.
    private TableRow getTableRowParent(View view) {
        if (view == null) {
            return null;
        }
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof TableRow)) {
            parent = parent.getParent();
        }
        return (TableRow) parent;
    }

    @Override
    public void getSliceModeDone() {
        getFWVersionDone();
    }

    @Override
    public void setMicroscopeTypeToView(int btnIndex) {

    }

    @Override
    public void setEnhanceImageQualityToView(boolean on) {

    }

    @Override
    public boolean shouldSetMicroscopeType() {
        return false;
    }

    @Override
    public void setLightSourceToView(int value) {

    }

    @Override
    public boolean justGetResolution() {
        return false;
    }

    @Override
    public void getFWVersionDone() {
        String wifiFWVersionMsg = "";
        if (WifiUtils.getIPAddress(true).startsWith("10.10.1.")) {
            wifiFWVersionMsg = "/" + httpCamera.getWifiFWVersion();
        }

        if (httpCamera.hasSliceMode()) {
            setFWVersion(String.format("%s_%s%s", httpCamera.getCameraFWVersion(), httpCamera.getSliceMode(), wifiFWVersionMsg));
        } else {
            setFWVersion(String.format("%s%s", httpCamera.getCameraFWVersion(), wifiFWVersionMsg));
        }
    }

    @Override
    public void getParamsDone() {
        httpCamera.getWorkModeFromCam(true);
    }

    @Override
    public void validateCameraFailed() {

    }

    @Override
    public void setTopOffset(int offset) {

    }


    @Override
    public void setCanShowEnhanceImageQuality(boolean show) {

    }

    @Override
    public void setCameraParamLocking(boolean locked) {

    }

    @Override
    public void setCameraParamLockingTemp(boolean locked) {

    }

    @Override
    public void refreshVideoResViewOnMain() {

    }

    @Override
    public SharedPreferences sharePreference() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GPS_REQUEST_CODE) {
            generateQRCode();
        }
    }
}
