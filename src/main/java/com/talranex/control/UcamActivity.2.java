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
package com.talranex.control;

import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.google.android.material.tabs.TabLayout;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.ModelWorker;
import com.talranex.model.Protocol;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.talranex.view.dialog.MAlertDialog;
import com.rendaren.ipc.R;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Serves as the view side of UcamContract, and the presenter is reached through mPresenter from
 * the base class; several listener interfaces are declared, but only key, layout and slice-mode
 * handling appear here.
 */
public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter>
        implements View.OnClickListener, ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider,
        BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {
    private LinearLayout mLayoutLeft;
    private CheckBox mSaveCameraParam;
    /**
     * Views keyed by small integers; dispatchKeyEvent reads key 1 as the downward target and key
     * 25 as the view focused after hidden menus are restored.
     */
    private HashMap<Integer, View> mViews;
    /**
     * While true, the first D-pad press only brings the menus back and is consumed.
     */
    private boolean mIsHide;
    /**
     * Must be assigned before the save checkbox can be pressed, because its listener writes
     * through it without a null check.
     */
    private SharedPreferences mSave;
    private RelativeLayout mParameterLayout;
    private RelativeLayout mResolutionLayout;
    private ListView mListViewLeft;
    private ListView mListViewRight;
    private RelativeLayout mTopbar;
    private TabLayout mTabLayout;
    /**
     * Read without a null check in findView and isHttp, so it has to be set before either runs.
     */
    public CameraType cameraType;
    private RadioGroup mMicroscopeTypeRadioGroup;
    private RadioGroup mLightSourceRadioGroup;
    private TextView mLightSourceTextView;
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
    private CheckBox mEnhanceImageQuality;
    private RelativeLayout mLayoutMid;
    private ZoomableFrameLayout mSurfaceViewLayout;
    /**
     * initVideoView checks this reference object, not its referent, so after the first call it
     * never builds a new surface view.
     */
    private WeakReference<SurfaceView> sSurfaceView;
    /**
     * Used by the slice-mode switch for its delayed restart, so it must be non-null before a
     * switch is accepted.
     */
    Handler handler;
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
                View firstButton = mViews.get(25);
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
                        View backView = mViews.get(1);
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

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && currentId == 9) {
                // 特殊处理：向下导航到back按钮
                View backView = mViews != null ? mViews.get(1) : null;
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
                                   currentId == 31 || currentId == R.id.back_top;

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
                        if (currentId == 25) {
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
                        if (currentId == 1) {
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
        mPresenter.onPause();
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
}
