/*
 * Drives the camera preview screen: it implements UcamContract.View so UcamPresenter can report
 * connection, decoding, recording and snapshot events, and it updates buttons held in mViews in
 * response. A snapshot runs in a fixed order: snapshot() disables the snapshot button and asks the
 * presenter to capture, then the presenter calls snapshotWithDrawing or takePhotoFailed.
 * snapshotWithDrawing merges the DrawPresenter overlay and the scale bar into the picture, saves
 * it, may post an EventBus message, offers a rename dialog or opens the editor, and then
 * re-enables the button. The microscope mode spinner is a header on the left list, rebuilt by
 * updateMicroscopeModeSelector.
 */
package com.talranex.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.Tools;
import com.talranex.common.tools.VoicePlayManager;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.ModelWorker;
import com.talranex.presenter.DrawPresenter;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListRight;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.RoomBtn;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.MAlertWithoutBtnDialog;
import com.talranex.view.dialog.RenameDialog;
import com.rendaren.ipc.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;

public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter> implements View.OnClickListener, ModelWorker.AsyncWorker,
        PathView.PathViewBitmapProvider , BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {


    /**
     * Lazily created by refreshVideoResView from ETGlobal.mDips; its isEnable flag is set back to
     * true two seconds after the video starts.
     */
    private AdapterListRight mAdapterRight;

    private DrawPresenter mDrawPresenter;

    /**
     * When true, videoDidStart hides the parameter view once video resumes.
     */
    private boolean mIsPhotoParameterShow;

    /**
     * Checked in failToDecodeMain so the view is zoomed back out before image quality is switched.
     */
    private boolean mIsZoomIn;

    /**
     * Filled by initSharePreference on first use through getSharePreference; failToDecodeMain
     * writes to it directly.
     */
    private SharedPreferences mSave;

    /**
     * Source of the scale bar bitmap and its on-screen position, which createBitmap copies into
     * saved snapshots.
     */
    private MeasureScaleView scaleView;

    private ListView mListViewLeft;
    private ListView mListViewRight;

    /**
     * Buttons keyed by integer id; setButtonEnable ignores ids with no entry, while several
     * callbacks index fixed keys (4, 5, 6, 9, 26, 28) directly.
     */
    private HashMap<Integer, View> mViews;

    /**
     * Main-thread handler used for delayed work and to bring microscope switch callbacks back to
     * the UI thread.
     */
    Handler handler;

    /**
     * Path handed to ETGlobal.exportSnapshotToAlbum when request 103 returns RESULT_OK.
     */
    private String imagePath;

    /**
     * One-shot flag: when set, the next finished snapshot posts a message with the saved path over
     * EventBus and the flag is cleared.
     */
    private boolean shouldPostEvent;
    /**
     * Remembers whether the snapshot button held focus when it was disabled, so focus can return
     * to it when it is enabled again.
     */
    private boolean shouldRestoreSnapshotFocus;

    @Override
    public void setRotateButtonTitle(final String title) {
        // The view under key 4 is cast to RoomBtn; a missing entry or a view of another type is
        // caught and only logged.
        try {
            ((RoomBtn) mViews.get(4)).setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRecordProgress(int msg) {
        // While recording is in progress the button under key 6 is dimmed to half alpha and
        // disabled; setRecordFinish reverses both.
        mViews.get(6).setAlpha(0.5f);
        mViews.get(6).setEnabled(false);

    }

    @Override
    public void setRecordFinish() {
        mViews.get(6).setAlpha(1f);
        mViews.get(6).setEnabled(true);
    }

    public void setButtonEnable(int id, boolean isEnable) {

        View view = mViews.get(id);
        if (view == null) {
            return;
        }
        // Alpha mirrors the enabled state: 1 when enabled, 0.5 when disabled.
        view.setAlpha(isEnable ? 1f : 0.5f);
        view.setEnabled(isEnable);

    }

    private void setSnapshotButtonEnabled(boolean isEnabled) {
        View views = mViews.get(5);
        // With no snapshot button registered the focus flag is cleared, so a stale value cannot
        // cause a focus request later.
        if (views == null) {
            shouldRestoreSnapshotFocus = false;
            return;
        }

        if (!isEnabled) {
            // Focus is captured only on the first disable; repeated disables while the flag is
            // already true do not overwrite it.
            if (!shouldRestoreSnapshotFocus) {
                shouldRestoreSnapshotFocus = views.hasFocus();
            }
            views.setEnabled(false);
            views.setAlpha(0.5f);
        } else {
            views.setEnabled(true);
            views.setAlpha(1f);
            // Focus is restored once and the flag is then cleared, so a second enable call only
            // re-enables the view.
            if (shouldRestoreSnapshotFocus) {
                views.requestFocus();
            }
            shouldRestoreSnapshotFocus = false;
        }
    }


    @Override
    public SharedPreferences getSharePreference() {
        if (mSave == null)
            initSharePreference();
        return mSave;
    }



    private boolean shouldDecodeFail;

    @Override
    public void failToDecodeMain(boolean canReset) {
        Log.i("UcamPresenter", "failToDecodeMain");

        mViews.get(26).setVisibility(View.GONE);

        mViews.get(28).setVisibility(View.GONE);


        // Image quality priority is turned off and the off value is saved, so the setting holds
        // after a restart.
        ETGlobal.isImageQualityPriority = false;
        mSave.edit().putBoolean("ImageQualityPriority", ETGlobal.isImageQualityPriority).apply();
        if (canReset) {
            // On devices picked out by the Tools device check the whole activity is recreated
            // instead of switching quality in place.
            if (Tools.Companion.isSamsung()) {
                recreate();
                System.gc();
                return;
            }

            // Zooming back out before the switch keeps the view in its normal state while the
            // stream is reconfigured.
            if (mIsZoomIn) {
                zoom();
            }

            // The quality switch runs on a cached background thread instead of the UI thread.
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {
                    mPresenter.switchImageQuality(ETGlobal.isImageQualityPriority);
                }
            });
        }

    }


    @Override
    public void failToDecodeSub() {
        if (isFinishing() || isDestroyed()) return;
        if (!shouldDecodeFail) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MAlertDialog.makeText(UcamActivity.this, getString(R.string.str_could_not_preview), "ok");
                    shouldDecodeFail = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    MAlertDialog confirmDialog;

    @Override
    public void connectCameraFail() {
        // Callbacks may arrive after the activity is closing; showing a dialog then is skipped.
        if (isFinishing() || isDestroyed()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one failure dialog is shown at a time; its button clears the field and
                    // finishes the activity, returning to the previous screen.
                    if (confirmDialog == null) {
                        confirmDialog = MAlertDialog.makeText(UcamActivity.this, getString(R.string.connect_camera_fail), getString(R.string.back_to_homepage), new Runnable() {
                            @Override
                            public void run() {
                                confirmDialog = null;
                                finish();
                            }
                        });
                        confirmDialog.setCanceledOnTouchOutside(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void connectStillGoing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastCompat.makeText(UcamActivity.this, getString(R.string.still_connecting), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    MAlertWithoutBtnDialog resettingResolutionDialog;

    @Override
    public void videoDidStart() {
        try {
            // Once video is running, both the connection failure dialog and the resolution reset
            // dialog are dismissed and their fields cleared.
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
            if (resettingResolutionDialog != null) {
                resettingResolutionDialog.dismiss();
                resettingResolutionDialog = null;
            }
            // The right-hand adapter is re-enabled only after a 2000 ms delay, and on the main
            // thread, before the list is redrawn.
            if (!mAdapterRight.isEnable) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                mAdapterRight.isEnable = true;
                                Log.i("notifyDataSetChanged", "videoDidStart");
                                mAdapterRight.notifyDataSetChanged();
                            }
                        });

                    }
                }, 2000);
            }

            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    if (mIsPhotoParameterShow) {
                        hideParameterView();
                    }
                }
            });
        } catch (Exception e) {

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("handleData", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode
                + ", data = " + data);
        // Request 1001 re-enables buttons 34 and 31 only when it did not return RESULT_OK; the
        // other requests act only on RESULT_OK, except 9002 which acts on any result.
        if (requestCode == 1001 && resultCode != RESULT_OK) {
            setButtonEnable(34, true);
            setButtonEnable(31, true);
        } else if (requestCode == 9000 && resultCode == RESULT_OK) {
            mDrawPresenter.selectBitmap(data);
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            ETGlobal.exportSnapshotToAlbum(imagePath);
        } else if (requestCode == 9001 && resultCode == RESULT_OK) {
            Log.i("onActivityResult", "REQUEST_VIDEO_CAPTURE");
        } else if (requestCode == 9002) {
            // After request 9002 the right list is redrawn, and camera parameters are fetched
            // again only while the parameter button (key 9) exists and is hidden.
            if (mAdapterRight != null)
                mAdapterRight.notifyDataSetChanged();
            View view = mViews.get(9);
            if (view != null && view.getVisibility() == View.GONE) {
                mPresenter.getCameraParams(false);
            } else {
                Log.i("handleData", "onActivityResult: parameter button is unavailable or visible");
            }
        }
    }
    /**
     * snapshot operation.
     */

    private void snapshot() {
        //make button unavailable
        setSnapshotButtonEnabled(false);
        //take snapshot
        VoicePlayManager.getInstance(UcamActivity.this).playSnapshotSound();

        // The button stays disabled until snapshotWithDrawing or takePhotoFailed re-enables it,
        // which blocks a second capture while one is in progress.
        Log.v("SNAPSHOT", "snapshot start");
        mPresenter.snapshot();

    }

    @Override
    public void snapshotWithDrawing(String path) {
        Log.v("SNAPSHOT", "snapshotWithDrawing start ");
        // The existence check only logs; decoding goes ahead either way, and a failed decode
        // returns null, which the overload below ignores.
        if (new File(path).exists()) {
            Log.i("Ucam2Activity", path + " exists");
        } else {
            Log.i("Ucam2Activity", path + " not exists");
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // ARGB_8888 keeps full colour and alpha, matching the canvas config createBitmap draws
        // into.
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bm = BitmapFactory.decodeFile(path, opt);
        snapshotWithDrawing(bm, path);
    }

    @Override
    public void snapshotWithDrawing(android.graphics.Bitmap bitmap, String snapshotPath) {
        // A null bitmap ends the method here, so nothing is saved, no event is posted and the
        // button is not re-enabled from this path.
        if(bitmap == null) return;
        // The merged image overwrites the original file at snapshotPath, and the path saveBitmap
        // returns is the one posted over EventBus.
        String imagePath = combineScaleView(bitmap, snapshotPath);
       if(shouldPostEvent) {
            Message message = new Message();
            message.what = 9035;
            message.obj = imagePath;

            EventBus.getDefault().post(message);
            shouldPostEvent = false;
        }
        Log.v("SNAPSHOT", "snapshotWithDrawing done ");
        // Renaming takes precedence; the editor is opened directly only when renaming is off,
        // otherwise the rename dialog opens it after a rename.
        if(ETVersion.renameAfterTakePhoto()) {
            showRenameDialog(snapshotPath);
        } else if(ETVersion.goToEditorAfterTakePhoto()) {
            gotoPhotoEditor(snapshotPath);
        }

        // Re-enabling always goes through the main thread, because this callback can arrive on a
        // worker thread.
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                setSnapshotButtonEnabled(true);
            }
        });
    }

    @Override
    public void takePhotoFailed() {
        Log.i("MJCamera", "takePhotoFailed");
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                Log.i("MJCamera", "takePhotoFailed222");
                showToast(R.string.tips_failed_to_take_photo);
                setSnapshotButtonEnabled(true);
            }
        });
    }


    private void gotoPhotoEditor(final String path){
            // The Handler is bound to the calling thread's looper, and the 100 ms delay runs the
            // editor launch after the current UI work; SINGLE_TOP reuses the editor if it is
            // already on top.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(UcamActivity.this,ShowPhotoFullActivity.class);
                    android.util.Log.v("ETAVI","in ucam "+path);
                    intent.putExtra("url", path);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            },100);

    }

    private void showRenameDialog(String snapshotPath) {
        final RenameDialog mConfirmDialog = new RenameDialog(this);
        mConfirmDialog.toggleInput(true);
        mConfirmDialog.setCancelable(false);
        mConfirmDialog.setCanceledOnTouchOutside(false);
        String oriFileName = ETGlobal.getFileNameFromFullPath(snapshotPath);
        // Expects the file name to contain a dot; the suggested name is everything before the
        // first dot, so "0012.jpg" suggests "0012".
        String oriNumberString = oriFileName.substring(0, oriFileName.indexOf("."));
        mConfirmDialog.oriNumberString=oriNumberString;
        mConfirmDialog.oriDateString = ETGlobal.newFileName();
        mConfirmDialog.config(getString(R.string.photo_naming),
                oriNumberString,
                getString(R.string.cancel),
                getString(R.string.ok),
                //cancel
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSnapshotButtonEnabled(true);
                        mConfirmDialog.dismiss();
                    }
                },
                //ok
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = mConfirmDialog.getInput();
                        // An empty name shows a toast and leaves the dialog open so the user can
                        // retry.
                        if (TextUtils.isEmpty(name)) {
                            ToastCompat.makeText(UcamActivity.this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // New names always go into ETGlobal.userImagePath() with a .jpg extension,
                        // whatever folder the snapshot was saved in.
                        String newPath = ETGlobal.userImagePath() + File.separator + name + ".jpg";
                        final File newFile = new File(newPath);
                        // Keeping the same name skips the rename and goes straight to the editor;
                        // a different name that already exists is rejected with the dialog left
                        // open.
                        if (!snapshotPath.contentEquals(newPath)) {
                            if (newFile.exists()) {
                                ToastCompat.makeText(UcamActivity.this, getString(R.string.name_exists), Toast.LENGTH_LONG).show();
                                return;
                            }
                            AlbumContentUtil.getUtil().renamePhotoRecord(snapshotPath, newPath);
                            ToastCompat.makeText(UcamActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG).show();

                        }
                        gotoPhotoEditor(newPath);
                        setSnapshotButtonEnabled(true);
                        mConfirmDialog.dismiss();
                    }
                }
        );
        mConfirmDialog.show();
        Log.v("SNAPSHOT", "showRenameDialog end ");
    }


    private String combineScaleView(final Bitmap bitmap, String snapshotPath) {
        // Without a drawing overlay the captured bitmap is saved unchanged; with one, the overlay
        // and scale bar are merged into a new bitmap first.
        Bitmap overlay = mDrawPresenter.toPicture();
        if(overlay != null) {
            Bitmap combine =  createBitmap(bitmap, overlay);
            return ETGlobal.saveBitmap(snapshotPath, combine);
        }
        return ETGlobal.saveBitmap(snapshotPath, bitmap);
    }


    private Bitmap scale(Bitmap bitmap , float ratio) {
        if(bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        // The filtered matrix scale gives a new bitmap of ratio times the original size, for
        // example 200x40 at ratio 1.5 becomes 300x60.
        Bitmap dstBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return dstBitmap;
    }

    private Bitmap createBitmap(Bitmap bg, Bitmap overlay) {
        if(bg == null) return null;
        int width = bg.getWidth();
        int height = bg.getHeight();

        float imageWidth = width;
        float imageHeight = height;
        float heightOffset = 0;
        // The overlay is drawn at screen size (ETGlobal.W by ETGlobal.H) and must be scaled to the
        // image; the scale is taken from the width when the image is wider than the screen,
        // otherwise from the height.
        float screenWidthRatio = (float)ETGlobal.W  / (float)ETGlobal.H;
        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(bg,  0, 0, null);
        float scale = 1;
        // Example: a 1920x1080 image on a 1280x720 screen has equal ratios, so the else branch
        // gives scale = 1080 / 720 = 1.5 and a heightOffset of (1920 - 1.5 * 1280) / 2 = 0.
        if(imageWidth / imageHeight > screenWidthRatio) {
            scale = (imageWidth / ETGlobal.W);
        } else {
            scale = (imageHeight / ETGlobal.H);
            heightOffset = (imageWidth - scale * (float)ETGlobal.W) / 2;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);


        Log.i(UcamActivity.class.getSimpleName(), "water left " + heightOffset);
        // The overlay is scaled from the top-left origin with no translation, so it covers the
        // image from (0, 0).
        canvas.drawBitmap(overlay, matrix, null);

        // The scale bar is drawn only after it has been moved, or always when the OEM setting is
        // PTI.
        if (scaleView.getIsMove() || ETVersion.sOEM == ETVersion.OEM.PTI) {
            Bitmap bitmapShape = scale(
                    scaleView.toBitmap(),
                    scale);
            // Screen position is taken relative to the screen centre, scaled, then placed relative
            // to the image centre: with scale 1.5, W 1280, width 1920 and left 1000, left becomes
            // (1000 - 640) * 1.5 + 960 = 1500.
            float left = (scaleView.getLeft() - ETGlobal.W / 2) * scale + width / 2;
            float top = (scaleView.getTop() - ETGlobal.H / 2f) * scale + height / 2f;
            int ileft, iright;
            ileft = (int) left;
            iright = ileft + bitmapShape.getWidth();
            // keep the scale bar inside the image horizontally
            if (ileft < 0) {
                // Continuing the example, a 600 px wide bar at 1500 would end at 2100, past 1920,
                // so it is moved to 1920 - 600 = 1320; top is not clamped.
                ileft = 0;
            } else if (iright > width) {
                ileft = width - bitmapShape.getWidth();
            }

            canvas.drawBitmap(bitmapShape, ileft, top, null);

        }
        canvas.save();
        canvas.restore();
        return combined;
    }


    @Override
    public void refreshVideoResView() {
        // The first call creates the adapter and attaches it to the right list; later calls only
        // redraw it.
        if (mAdapterRight == null) {
            mAdapterRight = new AdapterListRight(this, ETGlobal.mDips);
            mListViewRight.setAdapter(mAdapterRight);
        } else {
            Log.i("notifyDataSetChanged", "refreshVideoParamsView2");
            mAdapterRight.notifyDataSetChanged();
        }
    }

    // microscope mode switch
    private Spinner microscopeModeSpinner;
    /**
     * The mode codes last shown in the spinner, compared with the presenter's list to decide
     * whether labels must be rebuilt; the spinner's position minus one indexes this array.
     */
    private int[]   microscopeModeValues;
    /**
     * True while a switch is in progress; it keeps the spinner disabled and makes the selection
     * listener ignore new picks.
     */
    private boolean microscopeSwitching;
    private MAlertDialog microscopeSwitchDialog;
    private LinearLayout microscopeModeHeader;

    private void updateMicroscopeModeSelector() {
        int[] modes = mPresenter.microscopeModes();
        // A null mode list removes the header and drops the spinner, so a later non-null list
        // builds them again from scratch.
        if (modes == null) {
            if (microscopeModeHeader != null) {
                mListViewLeft.removeHeaderView(microscopeModeHeader);
                microscopeModeHeader = null;
                microscopeModeSpinner = null;
            }
            return;
        }

        boolean modesChanged = !Arrays.equals(microscopeModeValues, modes);
        microscopeModeValues = modes;

        // Creating the header always forces a label rebuild, because the new spinner has no
        // adapter yet.
        if (microscopeModeHeader == null) {
            microscopeModeHeader = new LinearLayout(this);
            microscopeModeHeader.setOrientation(LinearLayout.VERTICAL);
            int padding = ETTool.dip2px(this, 5);
            microscopeModeHeader.setPadding(0, padding, 0, padding);
            microscopeModeSpinner = new Spinner(this);
            microscopeModeSpinner.setBackgroundResource(R.drawable.tv_focus_selector);
            microscopeModeHeader.addView(microscopeModeSpinner);
            mListViewLeft.addHeaderView(microscopeModeHeader);
            modesChanged = true;
        }

        // The listener is detached so setting the adapter and selection below does not run the
        // switch logic through a stale listener.
        microscopeModeSpinner.setOnItemSelectedListener(null);

        if (modesChanged) {
            // Build label list; the first entry is an empty placeholder
            List<String> labels = new ArrayList<>();
            labels.add("");
            for (int i = 0; i < modes.length; i++) {
                // Entries equal to 0x10 get the high colour temperature label wherever they sit;
                // otherwise the label depends on position, so {1, 0x10, 5} gives "", biological,
                // high colour temperature, fluorescence.
                if (modes[i] == 0x10) {
                    labels.add(getString(R.string.microscope_type_high_color_temperature));
                } else if (i == 0) {
                    labels.add(getString(R.string.microscope_type_biological));
                } else if (i == 1) {
                    labels.add(getString(R.string.microscope_type_industrial));
                } else {
                    labels.add(getString(R.string.microscope_type_fluorescence));
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, R.layout.microscope_mode_spinner_item, labels) {
                @Override
                public android.view.View getDropDownView(int position, android.view.View convertView,
                                                         android.view.ViewGroup parent) {
                    if (position == 0) {
                        // First item is the empty placeholder — hide it
                        android.view.View dummy = new android.view.View(UcamActivity.this);
                        // A zero-height, gone view keeps position 0 in the adapter while hiding it
                        // from the dropdown list.
                        dummy.setLayoutParams(new android.widget.AbsListView.LayoutParams(1, 0));
                        dummy.setVisibility(android.view.View.GONE);
                        return dummy;
                    }
                    // Pass null convertView so super inflates with our custom dropdown layout
                    return super.getDropDownView(position, null, parent);
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    return position != 0; // placeholder item is not selectable
                }
            };
            adapter.setDropDownViewResource(R.layout.microscope_mode_dropdown_item);
            microscopeModeSpinner.setAdapter(adapter);
        }

        int currentWorkMode = mPresenter.getWorkMode();
        int sel = 0; // placeholder when mode not yet determined
        // The selection is offset by one for the placeholder: with modes {1, 0x10, 5} and current
        // mode 5, sel is 3; an unknown mode leaves sel at 0, the blank placeholder.
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == currentWorkMode) {
                sel = i + 1; // +1 offset for the placeholder entry
            }
        }
        microscopeModeSpinner.setSelection(sel);
        // The spinner accepts input only when no switch is running and the presenter reports a
        // work mode of 0 or more.
        microscopeModeSpinner.setEnabled(!microscopeSwitching && currentWorkMode >= 0);

        // The listener is attached after setSelection; if that selection is reported, re-picking
        // the current mode returns early below.
        microscopeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) return; // placeholder selected — ignore
                if (microscopeSwitching || microscopeModeValues == null) return;
                // Position maps back to a mode code by removing the placeholder offset: position 2
                // with {1, 0x10, 5} gives 0x10.
                final int mode = microscopeModeValues[position - 1];
                int current = mPresenter.getWorkMode();
                if (mode == current) return;

                // Lock spinner during switch
                microscopeSwitching = true;
                microscopeModeSpinner.setEnabled(false);

                // Lock all camera parameter buttons during mode switch
                setCameraParamLockingActual(true, false);

                microscopeSwitchDialog = MAlertDialog.makeText(UcamActivity.this,
                        getString(R.string.str_mode_switching),
                        "OK");
                // Both callbacks post beginMicroscopeReconnect(mode) to the main handler, so the
                // reconnect step runs whether the switch reports success or failure.
                mPresenter.switchMicroscopeMode(mode, new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                beginMicroscopeReconnect(mode);
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                beginMicroscopeReconnect(mode);
                            }
                        });
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

}
