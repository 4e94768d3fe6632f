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
package com.talranex.control;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ETVersion;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.ModelWorker;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListLeft;
import com.talranex.view.adapter.AdapterListRight;
import com.talranex.view.coustomviews.MagnifierView;
import com.rendaren.ipc.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter> implements View.OnClickListener, ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider, BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {

    private LinearLayout mLayoutLeft;

    private ListView mListViewLeft;

    private ListView mListViewRight;

    /**
     * Set to true only when MyHandler handles message 11000, just after the views are set to GONE.
     */
    private boolean mIsHide;

    /**
     * The flash runnables read this handler to re-post themselves, so it must be assigned before
     * any of them first runs.
     */
    private Handler mHandler;

    /**
     * Views keyed by small integers; this code reads keys 1, 9 and 25 and the button ids given to
     * the flash runnables.
     */
    private HashMap<Integer, View> mViews;

    private RelativeLayout mTopbar;
    /**
     * Message 11 resets its start margin to 0 and applies it back to mLayoutLeft.
     */
    private FrameLayout.LayoutParams mLayoutLeftParams;

    /**
     * Package-private; every focus routine below checks it for null before use and returns or
     * skips when it is absent.
     */
    LinearLayout mBottomMenu;

    private AdapterListLeft mAdapterLeft;
    private AdapterListRight mAdapterRight;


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
        View scaleAddButton = mViews != null ? mViews.get(1) : null;
        View firstColorButton = mViews != null ? mViews.get(9) : null;
        View cancelDrawButton = mViews != null ? mViews.get(25) : null;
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
                case 11000:
                    activity.mIsHide = true;
                    activity.setViewsState(View.GONE);
                    break;
                // The adapters are built only on the first message 11; later 11s skip them and
                // only redo the footer and margin steps.
                case 11:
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
                    RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams)activity.mViews.get(9).getLayoutParams();
                    playParams.setMarginStart(activity.leftWidth());
                    activity.mViews.get(9).setLayoutParams(playParams);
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
