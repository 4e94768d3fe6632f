/*
 * Builds and runs the live camera screen. init() puts a zoomable surface holder into the ucam
 * container and pushes the left panel off screen. It then stacks the drawing top bar, bottom menu,
 * calibration view, scale bar, frame-rate label and optional magnifier onto the middle layer. User
 * actions on the tabs, radio groups and image-quality checkbox go to mPresenter, and the presenter
 * answers through the UcamContract.View methods here. A camera picked from the CameraSearcher list
 * goes through a dialog into applySelectedCamera, which reconnects only when the camera type or IP
 * changed. init() reads mLayoutLeft, mLayoutMid, mTabLayout, mResolutionLayout,
 * mEnhanceImageQuality and cameraType without assigning them, so they must already be set when it
 * runs.
 */
package com.talranex.control;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.google.android.material.tabs.TabLayout;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.network.wifi.BatteryHelper;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ToolbarSafeArea;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.HttpProtocol;
import com.talranex.model.ModelWorker;
import com.talranex.presenter.DrawPresenter;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListRight;
import com.talranex.view.coustomviews.BatteryView;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.talranex.view.dialog.SearchCameraDialog;
import com.rendaren.ipc.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter> implements View.OnClickListener, ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider, BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {

  /**
   * Created in init() with mSave, so the preferences must be loaded before it; it supplies the
   * surface view and the drawing buttons of the top bar.
   */
  private DrawPresenter mDrawPresenter;

  private RelativeLayout mTopbar;

  /**
   * Kept so the left panel's width and negative start margin set in init() stay on one params
   * object.
   */
  private FrameLayout.LayoutParams mLayoutLeftParams;

  private FrameLayout.LayoutParams mLayoutMidParams;

  private RelativeLayout mLayoutMid;

  private LinearLayout mLayoutLeft;

  LinearLayout headerView;

  private ListView mListViewRight;

  private AdapterListRight mAdapterRight;

  private TextView mCameraName;

  private ImageButton mCameraListButton;

  /**
   * Holds only cameras whose type is CHIPC; addTopMenu() refills it, and its size decides whether
   * the multi-camera button is shown.
   */
  private ArrayList<CameraSearcher.Camera> mCameraList = new ArrayList<>();

  /**
   * Replaced by applySelectedCamera() when another camera is chosen; init(), addTopMenu() and
   * shouldShowResolutionTabBar() read it.
   */
  public CameraType cameraType;

  /**
   * Reset to false each time applySelectedCamera() applies a camera.
   */
  private boolean isCameraSelectionStale;

  private MeasureScaleView scaleView;

  private ZoomableFrameLayout mSurfaceViewLayout;

  private BatteryView mBatteryView;

  /**
   * Views keyed by small integers; setMarkVId() reads their ids, and init() dims the entry at key
   * 6 when recording is not possible.
   */
  private HashMap<Integer, View> mViews;
  /**
   * Ids of marked views, kept free of duplicates by setMarkVId().
   */
  private ArrayList<Integer> mListMarkVGoneViewsId;

  private SharedPreferences mSave;

  private MagnifierView magnifierView;

  TextView fpsTextView;

  private RadioGroup mMicroscopeTypeRadioGroup;
  private RadioGroup mLightSourceRadioGroup;
  private TextView mLightSourceTextView;

  private TabLayout mTabLayout;
  private RelativeLayout mResolutionLayout;

  private CheckBox mEnhanceImageQuality;

  /**
   * Turns true once the hidden rapid-tap gesture on the first tab has asked for the full
   * resolution list, so the gesture fires only once.
   */
  private boolean isShowFullResolution;
  private boolean couldShowScaleView;
  /**
   * Time and count of quick successive taps on the first tab, used for that gesture.
   */
  private long lastTouchOnResolutionTime;
  private int lastTouchOnResolutionCount;

  @Override
  public void init() {
    // The preferences are loaded before DrawPresenter is built, because its constructor takes
    // mSave.
    setBroadcastReceiver();

    initSharePreference();
    mSurfaceViewLayout = new ZoomableFrameLayout(UcamActivity.this);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.gravity = Gravity.CENTER;
    FrameLayout frameLayout = findViewById(R.id.ucam_container);
    // Inserted at index 0, so the camera surface sits behind every other child of the container,
    // including the magnifier added later.
    frameLayout.addView(mSurfaceViewLayout, 0, layoutParams);
    mLayoutLeftParams = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
    // The panel is leftWidth() wide, and a start margin of minus that width puts it just past the
    // left edge, fully hidden.
    mLayoutLeftParams.width = leftWidth();
    mLayoutLeftParams.height = ETGlobal.H;
    mLayoutLeftParams.setMarginStart(-leftWidth());
    mLayoutLeft.setLayoutParams(mLayoutLeftParams);

    mLayoutMidParams = (FrameLayout.LayoutParams) mLayoutMid.getLayoutParams();
    mLayoutMidParams.width = ETGlobal.W;
    mLayoutMidParams.height = ETGlobal.H;
    mLayoutMidParams.leftMargin = 0;
    mLayoutMidParams.rightMargin = 0;
    mLayoutMid.setPadding(0, 0, 0, 0);
    mLayoutMid.setLayoutParams(mLayoutMidParams);

    scaleView = new MeasureScaleView(this);
    scaleView.setDelegate(this);
    scaleView.setVisibility(View.GONE);
    mDrawPresenter = new DrawPresenter(this, this, mSave);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mSurfaceViewLayout.addSurfaceView(mDrawPresenter.getView());
    addTopMenu();
    addBottomMenu();
    mDrawPresenter.addCalibrationView(mLayoutMid);
    setViewsState(0);

    RelativeLayout.LayoutParams scaleViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    scaleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    scaleViewLayoutParams.rightMargin = 5;
    // The scale bar goes to the bottom right in builds that align buttons left, otherwise just
    // under the top bar on the right.
    if (ETVersion.alignLeftButtons()) {
      scaleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      scaleViewLayoutParams.bottomMargin = 50;
    } else {
      // 233432 is the id given to the top bar in addTopMenu()
      scaleViewLayoutParams.addRule(RelativeLayout.BELOW, 233432);
      scaleViewLayoutParams.topMargin = 5;
    }
    mLayoutMid.addView(scaleView, scaleViewLayoutParams);

    fpsTextView = new TextView(this);
    fpsTextView.setTextColor(Color.YELLOW);
    fpsTextView.setTextSize(20f);
    RelativeLayout.LayoutParams fpsViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    fpsViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    fpsViewLayoutParams.rightMargin = 5;
    fpsViewLayoutParams.addRule(RelativeLayout.BELOW, 233432);
    // The frame-rate label also hangs below the top bar, 70 px down, so it clears the scale bar
    // placed 5 px below it.
    fpsViewLayoutParams.topMargin = 70;
    mLayoutMid.addView(fpsTextView, fpsViewLayoutParams);

    // The magnifier covers the whole container and pulls its image from this activity through the
    // provider field.
    if (ETGlobal.sShowMagnifierView) {
      magnifierView = new MagnifierView(this);
      magnifierView.provider = this;
      RelativeLayout.LayoutParams magnifierParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      FrameLayout mFrameContainer = findViewById(R.id.ucam_container);
      mFrameContainer.addView(magnifierView, magnifierParams);
    }
    // The question animation starts at once if a chat message, question or raised hand is already
    // pending when the screen opens.
    if (EDUChatAPI.getInstance().getHasNewMessage() || MainMenu.mIsQuestion || MainMenu.mIsHandsUp) {
      startTextQuestionAnimation();
    }

      if (cameraType.getShouldShowImageProportion() && ETVersion.isLab()) {
          mTabLayout.getTabAt(0).setText(R.string.str_live_radio);
      }
      // Every tap on the first tab's view runs this, so repeated taps on an already selected tab
      // are still counted.
      mTabLayout.getTabAt(0).view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
             Log.i("TAG_2000W","tab.getPosition() == 0");
              if (cameraType.isIndividualCHIPCCamera()) {
                  Log.i("TAG_2000W","CAMERA_TYPE_IPC_1200W");
                  // Taps less than 200 ms apart raise the count, and a longer gap resets it to 0.
                  // Since lastTouchOnResolutionTime starts at 0, the first tap always resets. Tap
                  // 1 sets 0, taps 2 to 7 raise it to 6, and 6 > 5 opens the full list, so seven
                  // quick taps are needed.
                  if (System.currentTimeMillis() - lastTouchOnResolutionTime < 200) {
                    Log.i("TAG_2000W","System.currentTimeMillis() - lastTouchOnResolutionTime < 200");
                    lastTouchOnResolutionCount++;
                    if (lastTouchOnResolutionCount > 5 && !isShowFullResolution) {
                      Log.i("TAG_2000W","lastTouchOnResolutionCount > 5 "+lastTouchOnResolutionCount);
                        showFullResolutionList();
                    }else{
                      Log.i("TAG_2000W","lastTouchOnResolutionCount < 5 "+lastTouchOnResolutionCount);
                    }
                } else {
                    Log.i("TAG_2000W","System.currentTimeMillis() - lastTouchOnResolutionTime > 200");
                    lastTouchOnResolutionCount = 0;
                }
                lastTouchOnResolutionTime = System.currentTimeMillis();
              }else{
                Log.i("TAG_2000W","not CAMERA_TYPE_IPC_1200W");
              }
          }
      });

      mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
              // The resolution controls belong to the first tab only; any other tab hides them.
              if (tab.getPosition() == 0) {
                  mResolutionLayout.setVisibility(View.VISIBLE);
              } else {
                  mResolutionLayout.setVisibility(View.GONE);
              }

          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {
          }

          @Override
          public void onTabReselected(TabLayout.Tab tab) {
          }
      });

      // Starts on the second tab, which hides the resolution layout through the listener above.
      // getTabAt(1) is null with fewer than two tabs, and that exception is swallowed.
      try {
          mTabLayout.getTabAt(1).select();
      } catch (Exception ignored) {
      }
      // Without the resolution bar the tabs and resolution layout are hidden, and the view at key
      // 6 is dimmed to half opacity when recording is not possible.
      if (!shouldShowResolutionTabBar()) {
          if (!mPresenter.canRecord()) {
              mViews.get(6).setAlpha(0.5f);
          }
          mTabLayout.setVisibility(View.GONE);
          mResolutionLayout.setVisibility(View.GONE);
       }
      mEnhanceImageQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Only a press by the user reaches the presenter, so setEnhanceImageQuality()
              // checking the box from code does not send the value back.
              if (buttonView.isPressed()) {
                  mPresenter.setEnhanceImageQuality(isChecked);
              }
          }
      });
  }

  private boolean shouldShowResolutionTabBar() {
    // True only in lab builds, and then when the link is HTTP or the camera type asks for a
    // resolution choice.
    return (isHttp() || cameraType.getShouldShowResolution()) && ETVersion.isLab();
  }

  private void showFullResolutionList() {
    isShowFullResolution = true;
    // The count is cleared so further quick taps start again from zero; isShowFullResolution
    // already blocks a second trigger.
    lastTouchOnResolutionCount = 0;
    mPresenter.refreshResolutionList();
    // The presenter refreshes the resolution list first, then the adapter redraws the right-hand
    // list from it.
    mAdapterRight.notifyDataSetChanged();
  }

    @Override
    public void hideMicrotypeAndImageQuality(){
      try {
          mEnhanceImageQuality.setVisibility(View.GONE);
          headerView.setVisibility(View.GONE);
          // The header is hidden and also removed from the list; any exception, for example from
          // the list calls, is printed and ignored.
          mListViewRight.removeHeaderView(headerView);
      } catch (Exception e) {
          e.printStackTrace();
      }
    }

  @Override
  public void refreshScaleView() {
    // The work is posted to the UI thread, so the presenter can call this from any thread. With
    // the global scale-bar flag off nothing changes.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!ETGlobal.showScaleBar) return;
        couldShowScaleView = true;
        scaleView.setVisibility(View.VISIBLE);
        scaleView.refreshUI(false);
      }
    });
  }

  protected int leftWidth() {
    // Takes the smaller of 300 dp and W/2.5, then at least 230 dp. For example, at density 2 with
    // W = 1080: min(600, 432) = 432, then max(432, 460) = 460 px.
    int w = Math.min((int) (300 * getResources().getDisplayMetrics().density), (int) (ETGlobal.W / 2.5));
    int ww = (int) (230 * getResources().getDisplayMetrics().density);
    return Math.max(w, ww);
  }

  private void initSharePreference() {
    // Mode 0 is the private mode, so only this app reads the UCamInfo file.
    mSave = getSharedPreferences("UCamInfo", 0);
  }

    @Override
    public void setLightSource(int microscopeType) {
        // The argument is used directly as the id of the radio button to check in the light-source
        // group.
        mLightSourceRadioGroup.check(microscopeType);
    }

    @Override
    public void setMicroscopeType(int microscopeType) {
       Log.i("Ucam2Activity","setMicroscopeType "+microscopeType);
        // Values 0, 1 and 2 map to industrial, biological and metallographic. Only biological
        // shows the light-source controls, and any other value leaves both groups as they were.
        switch (microscopeType) {
            case 0:
                mMicroscopeTypeRadioGroup.check(R.id.microscope_types_industrial);
                showLightSource(false);
                break;
            case 1:
                mMicroscopeTypeRadioGroup.check(R.id.microscope_types_biological);
                showLightSource(true);
                break;
            case 2:
                mMicroscopeTypeRadioGroup.check(R.id.microscope_types_metallographic);
                showLightSource(false);
                break;
        }
        // The group is checked before these listeners are attached, so on the first call that
        // initial choice is not sent back to the presenter.
        mMicroscopeTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both groups are disabled at once and re-enabled 2 s later by the delayed task
                // below, which keeps the user from switching again during that window.
                setRadioGroup(mMicroscopeTypeRadioGroup, false);
                setRadioGroup(mLightSourceRadioGroup, false);
                RadioButton button = mMicroscopeTypeRadioGroup.findViewById(checkedId);
                if (!button.isChecked()) {
                    return;
                }
                switch (checkedId) {
                    case R.id.microscope_types_industrial:
                        mPresenter.setMicroscopeType(0);
                        showLightSource(false);
                        break;
                    case R.id.microscope_types_biological:
                        mPresenter.setMicroscopeType(1);
                        showLightSource(true);
                        // Choosing biological also selects light source 1. The light listener
                        // ignores that check because the button is not pressed.
                        mLightSourceRadioGroup.check(R.id.light_source_1);
                        break;
                    case R.id.microscope_types_metallographic:
                        mPresenter.setMicroscopeType(2);
                        showLightSource(false);
                        break;
                }
                mMicroscopeTypeRadioGroup.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRadioGroup(mMicroscopeTypeRadioGroup, true);
                        setRadioGroup(mLightSourceRadioGroup, true);
                    }
                }, 2000);
            }
        });
        mLightSourceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = mLightSourceRadioGroup.findViewById(checkedId);
                if (!button.isChecked()) {
                    return;
                }
                // Only a check caused by a user press calls the presenter; checks made from code
                // stay local.
                if (button.isPressed()) {
                    switch (checkedId) {
                        case R.id.light_source_1:
                            mPresenter.setLightSource1();
                            break;
                        case R.id.light_source_2:
                            mPresenter.setLightSource2();
                            break;
                    }
                }
            }
        });
    }

    private void setRadioGroup(RadioGroup radioGroup, boolean enabled) {
        radioGroup.setEnabled(enabled);
        // Every child is cast to RadioButton, so both groups must hold only radio buttons.
        for (int index = 0; index < radioGroup.getChildCount(); index++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index);
            radioButton.setEnabled(enabled);
        }
    }

  @Override
  public void showEnhanceImageQuality(boolean show) {
    mEnhanceImageQuality.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setEnhanceImageQuality(boolean enhanceImageQuality) {
    mEnhanceImageQuality.setChecked(enhanceImageQuality);
  }

  private void showLightSource(boolean show) {
      Log.i("Ucam2Activity","showLightSource "+show);
      int visibility = show ? View.VISIBLE : View.GONE;
    mLightSourceTextView.setVisibility(visibility);
    mLightSourceRadioGroup.setVisibility(visibility);
  }

  // Adds or removes the id of the view at the given key in the list of marked views
  public void setMarkVId(boolean mark, int base) {
    // Keys missing from mViews make the lookup null, so callers must pass a key that is present.
    if (mark) {
      if (!mListMarkVGoneViewsId.contains(mViews.get(base).getId())) {
        mListMarkVGoneViewsId.add(mViews.get(base).getId());
      }
    } else {
      if (mListMarkVGoneViewsId.contains(mViews.get(base).getId())) {
        // Integer.valueOf makes remove() delete by value; a plain int would be taken as a list
        // index.
        mListMarkVGoneViewsId.remove(Integer.valueOf(mViews.get(base).getId()));
      }
    }
  }

  public void addTopMenu() {
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    mTopbar = (RelativeLayout) layoutInflater.inflate(R.layout.drawing_buttons, null);
    // The id must be set here, before init() adds the scale and frame-rate views whose BELOW rules
    // point at it.
    mTopbar.setId(233432);

    if (ETVersion.showBackButtonInTopLeft()) {
      ImageButton btn = mTopbar.findViewById(R.id.back_top);
      btn.setVisibility(View.VISIBLE);
      // Tag 1 lets this activity's onClick tell the back button apart.
      btn.setTag(1);
      btn.setOnClickListener(this);
    }

    View contentView = DrawPresenter.Companion.contentView(this);
    if (!ETVersion.showInsertBitmap())
      contentView.findViewById(R.id.draw_photo).setVisibility(View.GONE);

    RelativeLayout.LayoutParams layoutParams;
    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = 3;
    if (isTablet(this)) {
      layoutParams.setMarginEnd(10);
      layoutParams.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
      // In both branches the drawing tools sit between the calibration button and either the
      // camera name (EDU) or the multi-camera button.
      layoutParams.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
    } else {
      layoutParams.setMarginEnd(10);

      layoutParams.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
      layoutParams.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
    }
    mTopbar.addView(contentView, layoutParams);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    mDrawPresenter.initDrawButtons(mTopbar);
    mBatteryView = mTopbar.findViewById(com.hezb.hplayer.R.id.battery_view);
    // The battery view stays hidden unless the battery helper already has a reading.
    if (BatteryHelper.isReady()) {
      mBatteryView.setVisibility(View.VISIBLE);
      mBatteryView.setBattery(BatteryHelper.getBattery());
      mBatteryView.showCharging(BatteryHelper.isCharging());
    }

    mCameraName = mTopbar.findViewById(R.id.draw_camera_name);

    if (ETVersion.isEDU()) {
      mCameraName.setText(EDUApi.getCameraName());
      updaateCameraNameText();
    } else if (((CameraSearcher.INSTANCE).getSelectedCamera() != null && CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().isCHIPCCamera() || cameraType.isCHIPCCamera()) && ETVersion.isLab()) {
      mCameraListButton = mTopbar.findViewById(R.id.multi_cameras);
      List<String> mCameraListName = new ArrayList<>();
      if (CameraSearcher.INSTANCE.getCameraListLiveData().getValue() != null) {
        mCameraList.clear();
        // Only CHIPC cameras go into mCameraList, but every camera name goes into the logged name
        // list.
        for (CameraSearcher.Camera camera : CameraSearcher.INSTANCE.getCameraListLiveData().getValue()) {
          if (camera.getCameraType().isCHIPCCamera()) {
            mCameraList.add(camera);
          }
          mCameraListName.add(camera.getCameraName());
        }
      }
      Log.i("TAG_DUAL_CAMERA", "mCameraListName:" + mCameraListName.toString());
      // With zero or one CHIPC camera there is nothing to switch to, so the button is hidden.
      if (mCameraList.size() <= 1)   {
        mCameraListButton.setVisibility(View.GONE);
      }else {
        mCameraListButton.setVisibility(View.VISIBLE);
      }
      mDrawPresenter.setDrawButtonSize(mCameraListButton);
      mCameraListButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showCameraSelect();
        }
      });
    }



    mLayoutMid.addView(mTopbar, params);
    // Added to the middle layer before the calibration button is protected, so the helper sees the
    // bar in place.
    ToolbarSafeArea.protectEndButton(mTopbar, mTopbar.findViewById(R.id.draw_calibration));
    if (ETVersion.isLab()) {
      // The observer follows the activity's lifecycle and only shows the button, never hides it.
      // It counts all cameras, not just CHIPC ones, and does nothing when the button was never
      // looked up above.
      CameraSearcher.INSTANCE.getCameraListLiveData().observe(this, new Observer<ArrayList<CameraSearcher.Camera>>() {
        @Override
        public void onChanged(ArrayList<CameraSearcher.Camera> cameras) {
          if (mCameraListButton != null && mCameraListButton.getVisibility() == View.GONE && cameras.size() > 1) {
            mCameraListButton.setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  private void updaateCameraNameText() {
    // Tablets get 25-size text; other screens have their top margin cleared instead.
    if (isTablet(this)) {
      ViewGroup.LayoutParams layoutParams = mCameraName.getLayoutParams();
      mCameraName.setTextSize(25);
      mCameraName.setLayoutParams(layoutParams);
    } else {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mCameraName.getLayoutParams();
      layoutParams.topMargin = 0;
      mCameraName.setLayoutParams(layoutParams);
    }
  }

  private void showCameraSelect() {
    String camera_name;
    // The dialog starts from the selected camera's name, or else from whatever the name label
    // shows now.
    if ((CameraSearcher.INSTANCE).getSelectedCamera() != null)
      camera_name = (CameraSearcher.INSTANCE).getSelectedCamera().getCameraName();
    else camera_name = mCameraName.getText().toString();
    SearchCameraDialog.Companion.makeText(this, camera_name, CameraSearcher.INSTANCE.getCameraListLiveData().getValue(), new SearchCameraDialog.OnOk() {
      @Override
      public void onOk(CameraSearcher.Camera camera) {
        // A null choice is dropped; otherwise the singleton is updated before the screen applies
        // the camera.
        if(camera==null)return;
        CameraSearcher.INSTANCE.setSelectedCamera(camera);
        applySelectedCamera(camera);
      }
    });
  }

  private void applySelectedCamera(CameraSearcher.Camera camera) {
    // Nothing happens without a camera or before the presenter exists.
    if (camera == null || mPresenter == null) return;

    CameraType selectedCameraType = camera.getCameraType();
    String selectedCameraIP = camera.getCameraIP();
    // Types are compared by reference and IPs with TextUtils.equals, which accepts nulls. Picking
    // the same camera again gives false, so no reconnect happens.
    boolean shouldReconnect = cameraType != selectedCameraType
        || !TextUtils.equals(mPresenter.getCameraIP(), selectedCameraIP);
    isCameraSelectionStale = false;
    // Only non-HTTP types clear the global HTTP flag; an HTTP type leaves it as it was.
    if (!selectedCameraType.isHttpCamera()) ETGlobal.setIsHttp(false);
    cameraType = selectedCameraType;

    if (shouldReconnect) {
      mPresenter.switchIP(selectedCameraIP, selectedCameraType);
    }

    // The global exposure list follows the chosen type even when no reconnect happens.
    HttpProtocol.Parameter.exposureTimeList = selectedCameraType.getExposureTimeList();
    if (mCameraName != null) mCameraName.setText(camera.getCameraName());

    if (mTabLayout != null) {
      // The tab bar is shown again or hidden for the new type, and selecting the second tab hides
      // the resolution controls through the tab listener.
      mTabLayout.setVisibility(shouldShowResolutionTabBar() ? View.VISIBLE : View.GONE);
      if (mTabLayout.getTabCount() > 1) {
        mTabLayout.getTabAt(1).select();
      }
    }
  }

}
