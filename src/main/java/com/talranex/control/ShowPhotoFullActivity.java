/*
 * Full-screen photo viewer. It lists image files from the user image directory, or in zone-storage
 * mode the list ETGlobal returns, sorts the paths and pages through them with a ViewPager whose
 * adapter decodes one bitmap per page. The intent extra "url" picks the starting page, and p and
 * the "N of M" guide text follow page changes. A bottom bar of buttons built in code dispatches by
 * integer tag to mail, previous/next, export, share, delete and back. Deleting removes the path
 * from mImgPathList and rebuilds the pages; on Android R and later it first waits for the
 * MediaStore consent result in onActivityResult. On TV layouts the views get explicit focus links
 * and a frame layered with their background when focused.
 */
package com.talranex.control;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talranex.app.ETGlobal;
import com.talranex.common.image.ETImage;
import com.talranex.common.image.PhotoView;
import com.talranex.common.image.PhotoViewAttacher;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.utils.TVUtils;
import com.talranex.view.coustomviews.ShowPhotoViewPager;
import com.rendaren.ipc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class ShowPhotoFullActivity extends BaseActivity {
    private ShowPhotoViewPager mViewPager;
    private LinearLayout mLayBottom;
    private RelativeLayout mLayTop;
    private ArrayList<String> mImgPathList;
    private TextView mTxGuide;
    private View mBtnAlbum;
    private String mSdcardPath;
    /**
     * Tag values stored on each button with setTag and read back in clickListenerBottom. They run
     * from 1 (CLICK_CLOSE) to 8 (CLICK_SHARE) and only need to be distinct; CLICK_CLOSE's handler
     * mails the current photo.
     */
    private static final int CLICK_CLOSE = 1;
    private static final int CLICK_PREVIOUS = CLICK_CLOSE + 1;
    private static final int CLICK_NEXT = CLICK_PREVIOUS + 1;
    private static final int CLICK_EXPORT = CLICK_NEXT + 1;
    private static final int CLICK_DELETE = CLICK_EXPORT + 1;
    private static final int CLICK_ALBUM = CLICK_DELETE + 1;
    private static final int CLICK_EDIT = CLICK_ALBUM + 1;
    private static final int CLICK_SHARE = CLICK_EDIT + 1;

    private static final String LOG_TAG = "ShowPhotoFullActivity";
    /**
     * Request code passed to startIntentSenderForResult for the MediaStore delete request and
     * matched again in onActivityResult.
     */
    private final static int REQUEST_PERM_DELETE = 100;
    private static boolean deleteHappen = false;
    float moveX;
    /**
     * If a popup exists it is only dismissed and the field keeps its value, so a later call
     * dismisses again instead of building a new one. Only the popup's touch listener resets the
     * field to null.
     */
    private void getMorePopup(int screenWidth, int screenHeight) {
        // dismiss popup if popup is exist

        if (popupWindow != null) {
            popupWindow.dismiss();
        } else {
            initMorePopup(screenWidth, screenHeight);
        }
    }
    /**
     * Builds, but does not show, a focusable popup half the screen wide and a quarter high from
     * media_list. It hides the photo button and turns the video button into a delete action.
     */
    private void initMorePopup(int screenWidth, int screenHeight) {
        View popupWindowView = getLayoutInflater().inflate(R.layout.media_list, null, false);
        popupWindow = new PopupWindow(popupWindowView,
                screenWidth / 2, screenHeight / 4, true);
        // Any touch on the popup content dismisses it and clears the field. Returning false leaves
        // the event unconsumed, so the child buttons can still handle it.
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
        Button btnPhoto = popupWindowView.findViewById(R.id.bntPhoto);
        btnPhoto.setVisibility(View.GONE);
        Button btnVideo = popupWindowView.findViewById(R.id.bntVideo);
        btnVideo.setText(R.string.photo_del);
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Uses the same index bookkeeping as deleteItem but with no confirmation dialog
                // and no MediaStore request. The entry is removed only when the file still exists
                // on disk.
                if (mImgPathList != null && mImgPathList.size() > 0) {
                    mWillDel = mViewPager.getCurrentItem();
                    String imagePath = mImgPathList.get(mWillDel);
                    File delFile = new File(imagePath);
                    if (delFile.exists()) {
                        AlbumContentUtil.getUtil().deletePhotoRecord(imagePath);
                        mImgPathList.remove(mWillDel);
                        pagerAdapterLarge.notifyDataSetChanged();
                        // Example with 5 photos and index 4 deleted: 4 remain and 4 < 4 is false,
                        // so the pager moves to index 3. The guide reads "4 of 4" because mWillDel
                        // is already the 1-based number of the new last page.
                        if (mWillDel < mImgPathList.size()) {
                            mViewPager.setCurrentItem(mWillDel);
                            mTxGuide.setText((mWillDel + 1) + " of " + mImgPathList.size());
                        } else if (mImgPathList.size() > 0) {
                            mViewPager.setCurrentItem(mImgPathList.size() - 1);
                            mTxGuide.setText((mWillDel) + " of " + mImgPathList.size());
                        } else {
                            mViewPager.removeAllViews();
                            mTxGuide.setText("0 of 0");
                        }
                    }
                }
            }
        });
    }

    /* bottom button click listener */
    private View.OnClickListener clickListenerBottom = new View.OnClickListener() {
        // The (int) cast needs an Integer tag on the clicked view; every view wired to this
        // listener sets one in findView or initBottomView.
        @Override
        public void onClick(View v) {
            final int id = (int) v.getTag();
            switch (id) {
                case CLICK_CLOSE:
                    // The size check keeps an empty list from being indexed with getCurrentItem.
                    if (mImgPathList != null && mImgPathList.size() > 0) {
                        String attached = mImgPathList.get(
                                mViewPager.getCurrentItem());
                        ShowPhotoFullActivity.this.sendMail(attached);
                    }
                    break;
                case CLICK_PREVIOUS:
                    if (mViewPager.getCurrentItem() >= 1) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1,
                                true);
                    }
                    break;
                case CLICK_NEXT:
                    // Moves forward only while the current index is at most size-2, so with 3
                    // photos the pager can advance from index 0 and 1 but not from 2.
                    if (mViewPager.getCurrentItem() <= (mImgPathList.size() - 2)) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1,
                                true);
                    }
                    break;
                case CLICK_EXPORT:
                    exportPhoto();
                    break;
                case CLICK_DELETE:
                    deletePhoto();
                    break;
                case CLICK_ALBUM:
                    finish();
                    break;
                case CLICK_SHARE:
                    sharePhoto();
                    break;
                case CLICK_EDIT:

                    break;
            }
        }
    };
    /**
     * Shared by getMorePopup, initMorePopup and the popup's touch listener; null means no popup
     * has been built or the last one was closed by touch.
     */
    private PopupWindow popupWindow = null;
    /**
     * Index of the photo being deleted. It is captured when deletion is confirmed and read later
     * by deleteItem, possibly only after the consent screen returns through onActivityResult.
     */
    private int mWillDel = 0;
    /**
     * Path waiting for user consent on Android R and later; reset to null every time a deletion is
     * confirmed.
     */
    private String willDelete = null;
    /**
     * Path of the photo to open first. onCreate overwrites the empty default with the intent
     * extra, and init calls url.equals on it, so the launching intent is expected to carry "url".
     */
    String url = "";
    /**
     * Current page index. It starts as the position of url in the sorted list and is then updated
     * by onPageSelected.
     */
    int p = 0;

    /**
     * The order matters: findView assigns the views that setListener and init use, and url must be
     * read before init searches the list for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo_detail);
        url = getIntent().getStringExtra("url");
        findView();
        setListener();
        init();
    }

    /**
     * Besides looking up views, it wires the album button to CLICK_ALBUM (finish) and on TV links
     * focus between the pager and that button. It ends by building the bottom buttons, which needs
     * mLayBottom and mViewPager to be assigned already.
     */
    @Override
    public void findView() {
        mViewPager = findViewById(R.id.vp_photos);
        mLayBottom = findViewById(R.id.lay_bottom);
        mLayTop = findViewById(R.id.lay_top_banner);
        mTxGuide = findViewById(R.id.tx_guide);
        mBtnAlbum = findViewById(R.id.btn_album);
        mBtnAlbum.setTag(CLICK_ALBUM);
        mBtnAlbum.setOnClickListener(clickListenerBottom);
        if (TVUtils.shouldUseTVLayout(this)) {
            if (mViewPager != null) {
                mViewPager.setFocusable(true);
                mViewPager.setFocusableInTouchMode(true);
                // FOCUS_BEFORE_DESCENDANTS keeps focus on the pager itself rather than on the
                // page's PhotoView, so the D-pad follows the nextFocus ids set here.
                mViewPager.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                applyTvFocusHighlight(mViewPager);
                mViewPager.setNextFocusUpId(R.id.btn_album);
            }
            if (mLayBottom != null) {
                // The containers themselves take no focus; FOCUS_AFTER_DESCENDANTS lets their
                // buttons receive it.
                mLayBottom.setFocusable(false);
                mLayBottom.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            if (mLayTop != null) {
                mLayTop.setFocusable(false);
                mLayTop.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            applyTvFocusHighlight(mBtnAlbum);
            mBtnAlbum.setNextFocusDownId(R.id.vp_photos);
        }
        initBottomView();
    }

    /**
     * Rebuilds the list from storage and finds the start page. p is not reset here, so a correct
     * starting index relies on init running once per activity.
     */
    @Override
    public void init() {
        mImgPathList = new ArrayList<>();
        mSdcardPath = ETGlobal.userImagePath();
        if (mSdcardPath != null) {
            saveImagePathToList(mImgPathList, mSdcardPath);
        }
        // Sorting compares whole path strings, natural or reversed according to
        // ETVersion.reverseMediaOrder. Both page order and the index found for url depend on it.
        if (ETVersion.reverseMediaOrder()) {
            Collections.sort(mImgPathList, Collections.reverseOrder());
        } else {
            Collections.sort(mImgPathList);
        }
        // Linear search: with list [a, b, c] and url b, p ends at 1 and the guide reads "2 of 3".
        // If no path matches, p ends equal to the list size.
        for (String img : mImgPathList) {
            if (url.equals(img)) {
                break;
            }
            p++;
        }
        // The adapter is set only after the list is filled, because getCount reads mImgPathList.
        mViewPager.setAdapter(pagerAdapterLarge);
        if (mImgPathList.size() >= 1) {
            mViewPager.setCurrentItem(p);
            mTxGuide.setText((p + 1) + " of " + mImgPathList.size());
        } else {
            mTxGuide.setText("0 of 0");
        }
        if (TVUtils.shouldUseTVLayout(this) && mBtnAlbum != null) {
            // The focus request is posted so it runs after layout, when the button can accept
            // focus.
            mBtnAlbum.post(new Runnable() {
                @Override
                public void run() {
                    mBtnAlbum.requestFocus();
                    Log.d("TVDetect", "ShowPhotoFullActivity: requesting focus for album/back button");
                }
            });
        }
    }

    /**
     * Only onPageSelected does work. It keeps p and the guide text in step with swipes and with
     * setCurrentItem calls made elsewhere.
     */
    @Override
    public void setListener() {
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                p = position;
                mTxGuide.setText((position + 1) + " of " + mImgPathList.size());
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Each page is a new PhotoView. Its bitmap is decoded in instantiateItem and recycled in
     * destroyItem, so only the pages the ViewPager currently keeps hold bitmaps.
     */
    private PagerAdapter pagerAdapterLarge = new PagerAdapter() {
        @Override
        public int getCount() {
            return mImgPathList.size();
        }

        // The page object returned is the view itself, which is what isViewFromObject compares
        // against.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView imgView = new PhotoView(ShowPhotoFullActivity.this);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // for photo zoom
            String url = mImgPathList.get(position);
            try {
                // The decode size arguments come from ETGlobal.W; for example, W = 1400 gives 1200
                // and 1120.
                imgView.setImageDrawable(new BitmapDrawable(
                        ETImage.readBitmap(url, ETGlobal.W * 6 / 7,
                                ETGlobal.W * 4 / 5)));
                // The view is added only when decoding did not throw. On failure the PhotoView is
                // still returned but is never placed in the container, so that page shows nothing.
                container.addView(imgView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // listen on view tap
            imgView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    adjustBannerVisible();
                }
            });

            return imgView;
        }

        // Recycles the page's bitmap before removing the view. The cast holds because
        // instantiateItem only ever sets a BitmapDrawable. A recycled bitmap cannot be drawn
        // again, and pages are never reused: each instantiateItem decodes afresh.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imgView = (ImageView) object;
            if (imgView != null && imgView.getDrawable() != null
                    && ((BitmapDrawable) imgView.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) imgView.getDrawable()).getBitmap().recycle();
            }
            container.removeView(imgView);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every live page, so
            // after a deletion the pages show the shifted paths instead of stale images.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    // List the photo file in sdcard
    private void saveImagePathToList(ArrayList<String> savePathList, String pathDir) {
        // Outside zone storage this walks the directory tree. Files whose path ends in an image
        // suffix are added, and subdirectories are searched unless their path contains "DCIM". The
        // recursive call appends to mImgPathList directly; init passes that same list, so every
        // result lands in one list.
        if (!ETGlobal.isZoneStorage()) {
            File file = new File(pathDir);
            File[] listFile = file.listFiles();
            if (listFile != null) {
                for (File files : listFile) {
                    if (isAnImageFile(files.getAbsolutePath())) {
                        savePathList.add(files.getAbsolutePath());
                    }
                    if (files.isDirectory() &&
                            !files.getAbsolutePath().contains("DCIM")) {
                        saveImagePathToList(mImgPathList, files.getAbsolutePath());
                    }
                }
            }
        } else {
            savePathList.addAll(ETGlobal.getImagePathList(this));
        }
    }

    private boolean isAnImageFile(String path) {
        // The suffix test lowercases first, so a name ending in "JPG" matches too.
        String lowerPath = path.toLowerCase(Locale.getDefault());
        return lowerPath.endsWith("jpg") || lowerPath.endsWith("gif") || lowerPath.endsWith("bmp")
                || lowerPath.endsWith("jpeg") || lowerPath.endsWith("png");
    }

    /**
     * Clears the list so the adapter reports zero pages once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImgPathList.clear();
    }

    /* bind bottom view */
    private void initBottomView() {
        // Alpha 200 of 255 leaves the top banner background partly transparent. Buttons are added
        // in the order mail (optional), previous, next, export, share, delete, edit; on TV the
        // first child becomes the pager's down-focus target.
        findViewById(R.id.lay_top_banner).getBackground().setAlpha(200);
        // set btn param
        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                ETTool.dip2px(getApplicationContext(), 20), ETTool.dip2px(getApplicationContext(), 20));
        // Spreads the 20dp buttons across the width. For example, W = 1080 and D = 3 gives (1080 -
        // 20 - 720) / 5 = 68. When the mail button is added the margin becomes (1080 - 20 - 1050)
        // / 5 = 2.
        btnParam.rightMargin = (int) (ETGlobal.W - 20 - ETGlobal.D * 60 * 4) / 5;
        if (ETVersion.isCouldEmailPhoto()) {
            btnParam.rightMargin = (int) (ETGlobal.W - 20 - ETGlobal.D * 70 * 5) / 5;
            Button btnClose = new Button(this);
            // generateViewId gives each button an id so the TV focus links below can point to it.
            btnClose.setId(View.generateViewId());
            btnClose.setBackgroundResource(R.drawable.ic_email);
            btnClose.setTag(CLICK_CLOSE);
            btnClose.setOnClickListener(clickListenerBottom);
            mLayBottom.addView(btnClose, btnParam);
        }
        Button btnPrevious = new Button(this);
        btnPrevious.setId(View.generateViewId());
        btnPrevious.setBackgroundResource(R.drawable.ic_pic_pre);
        btnPrevious.setTag(CLICK_PREVIOUS);
        btnPrevious.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnPrevious, btnParam);

        Button btnNext = new Button(this);
        btnNext.setId(View.generateViewId());
        btnNext.setBackgroundResource(R.drawable.ic_pic_next);
        btnNext.setTag(CLICK_NEXT);
        btnNext.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnNext, btnParam);

        Button btnExport = new Button(this);
        btnExport.setId(View.generateViewId());
        btnExport.setBackgroundResource(R.drawable.ic_export);
        btnExport.setTag(CLICK_EXPORT);
        btnExport.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnExport, btnParam);
        // The share button is 30dp square instead of 20dp but copies the same right margin.
        LinearLayout.LayoutParams btnShareParam = new LinearLayout.LayoutParams(
                ETTool.dip2px(getApplicationContext(), 30), ETTool.dip2px(getApplicationContext(), 30));
        btnShareParam.rightMargin = btnParam.rightMargin;
        Button btnShare = new Button(this);
        btnShare.setId(View.generateViewId());
        btnShare.setBackgroundResource(R.drawable.ic_menu_share);
        btnShare.setTag(CLICK_SHARE);
        btnShare.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnShare, btnShareParam);


        Button btnDelete = new Button(this);
        btnDelete.setId(View.generateViewId());
        btnDelete.setBackgroundResource(R.drawable.ic_delete);
        btnDelete.setTag(CLICK_DELETE);
        btnDelete.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnDelete, btnParam);
        Button btnEdit = new Button(this);
        btnEdit.setId(View.generateViewId());
        btnEdit.setBackgroundResource(R.drawable.icon_edit);
        btnEdit.setTag(CLICK_EDIT);
        btnEdit.setOnClickListener(clickListenerBottom);
        // The value from ETVersion.getPhotoEditVisible is passed straight to setVisibility.
        btnEdit.setVisibility(ETVersion.getPhotoEditVisible());
        mLayBottom.addView(btnEdit, btnParam);
        // On TV every Button child gets the focus highlight and moves up to the pager. Down from
        // the pager goes to the first child: the mail button when enabled, otherwise previous.
        if (TVUtils.shouldUseTVLayout(this)) {
            for (int i = 0; i < mLayBottom.getChildCount(); i++) {
                View child = mLayBottom.getChildAt(i);
                if (child instanceof Button) {
                    applyTvFocusHighlight(child);
                    child.setNextFocusUpId(R.id.vp_photos);
                }
            }
            if (mViewPager != null && mLayBottom.getChildCount() > 0) {
                View firstButton = mLayBottom.getChildAt(0);
                if (firstButton != null && firstButton.getId() != View.NO_ID) {
                    mViewPager.setNextFocusDownId(firstButton.getId());
                }
            }
        }
    }

    private void sharePhoto() {
        if (mImgPathList != null && mImgPathList.size() > 0) {
            Uri uri = ETGlobal.getUriFromFilePath(this, mImgPathList.get(mViewPager.getCurrentItem()));
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("image/*");
            startActivity(Intent.createChooser(share, getString(R.string.str_share)));
        }
    }

    /**
     * Asks for confirmation. OK passes the current path to AlbumContentUtil.addNewPhotoRecord and
     * shows a success toast; if anything throws, the trace is printed and no toast appears.
     */
    private void exportPhoto() {
        if (mImgPathList != null && mImgPathList.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.show_photo_export)).setCancelable(
                    true).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    String photoName = System.currentTimeMillis() + ".jpg";
                    // The path is read when OK is pressed, so it is whatever page is current at
                    // that moment.
                    String oldPath = mImgPathList.get(mViewPager.getCurrentItem());
                    try {
                        File oldFile = new File(oldPath);
                        oldFile.exists();
                        AlbumContentUtil.getUtil().addNewPhotoRecord(oldPath);
                        ToastCompat.makeText(ShowPhotoFullActivity.this, getString(
                                R.string.show_photo_export_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setNegativeButton(R.string.dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file uri so the media scanner indexes that
     * file.
     */
    public static void scanPhotos(String filePath, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * API level 19 is Android KitKat.
     */
    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * A null uri returns null, and a null cursor throws IllegalArgumentException. The DATA column
     * is returned only when the query yields exactly one row; otherwise the result is null. The
     * cursor is closed in every case.
     */
    private String getFilePathByContentResolver(Context context, String uri){
        if (null == uri) {
            return null;
        }
        Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        String filePath  = null;
        if (null == c) {
            throw new IllegalArgumentException(
                    "Query on " + uri + " returns null result.");
        }
        try{
            if ((c.getCount() != 1) || !c.moveToFirst()) {
            } else {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally{
            c.close();
        }
        return filePath;
    }


    /**
     * Both banners switch together, keyed off the bottom bar's current visibility.
     */
    private void adjustBannerVisible() {
        if (mLayBottom.getVisibility() == View.GONE) {
            mLayBottom.setVisibility(View.VISIBLE);
            mLayTop.setVisibility(View.VISIBLE);
        } else {
            mLayBottom.setVisibility(View.GONE);
            mLayTop.setVisibility(View.GONE);
        }
    }

    /**
     * The message/rfc822 type makes the chooser offer mail apps; the file becomes an EXTRA_STREAM
     * uri built from its path.
     */
    public void sendMail(String attachment) {
        final Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
        mailIntent.putExtra(Intent.EXTRA_TEXT, "body ");
        mailIntent.putExtra(Intent.EXTRA_STREAM, ETGlobal.getUriFromFilePath(this, attachment));
        startActivity(Intent.createChooser(mailIntent, "Select email application."));
    }

    /**
     * After confirmation it captures the page index and asks AlbumContentUtil.deletePicture for
     * the picture uri. A null uri means nothing further is needed, so the entry is removed at
     * once. A non-null uri on Android R and later launches the MediaStore delete consent, and
     * removal waits for onActivityResult. Below R with a non-null uri, nothing more happens here.
     */
    private void deletePhoto() {
        if (mImgPathList != null && mImgPathList.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.show_photo_delete)).setCancelable(
                    true).setPositiveButton(R.string.show_photo_delete_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            willDelete = null;
                            if (mImgPathList != null && mImgPathList.size() > 0) {
                                mWillDel = mViewPager.getCurrentItem();
                                String imagePath = mImgPathList.get(mWillDel);
                                File delFile = new File(imagePath);
                                // If the file is already gone from disk, the list is left
                                // unchanged.
                                if (delFile.exists()) {
                                    final Uri pictureUri = AlbumContentUtil.deletePicture(imagePath,
                                            ShowPhotoFullActivity.this);
                                    if (pictureUri == null) {
                                        deleteItem();
                                        return;
                                    }

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        willDelete = imagePath;
                                        final PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), Collections.singletonList(pictureUri));
                                        try {
                                            // Portrait is requested while the system consent
                                            // screen shows; onActivityResult sets landscape again.
                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PERM_DELETE,
                                                    null, 0, 0, 0);
                                        } catch (IntentSender.SendIntentException ignored) {
                                        }
                                    }
                                }
                            }

                        }
                    }).setNegativeButton(R.string.dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }

    }

    /**
     * Removes the entry at mWillDel and rebuilds the pages. With 5 photos and index 2 deleted, 4
     * remain and the pager stays at 2, now showing the former index 3, with the guide reading "3
     * of 4". Deleting the only photo empties the pager and shows "0 of 0".
     */
    private void deleteItem() {
        ToastCompat.makeText(ShowPhotoFullActivity.this,
                getString(R.string.show_photo_delete_success),
                Toast.LENGTH_SHORT).show();
        mImgPathList.remove(mWillDel);
        pagerAdapterLarge.notifyDataSetChanged();
        if (mWillDel < mImgPathList.size()) {
            mViewPager.setCurrentItem(mWillDel);
            mTxGuide.setText((mWillDel + 1) + " of " + mImgPathList.size());
        } else if (mImgPathList.size() > 0) {
            mViewPager.setCurrentItem(mImgPathList.size() - 1);
            mTxGuide.setText((mWillDel) + " of " + mImgPathList.size());
        } else {
            mViewPager.removeAllViews();
            mTxGuide.setText("0 of 0");
        }
    }

    /**
     * For the delete request, landscape is restored whatever the result. Only RESULT_OK removes
     * the entry, using the mWillDel saved before the request was sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PERM_DELETE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (resultCode == RESULT_OK) {
                    deleteItem();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Constant state of the focus frame drawable, loaded lazily by obtainTvFocusFrameState and
     * shared by every highlighted view.
     */
    private Drawable.ConstantState tvFocusFrameState;

    /**
     * Makes the view focusable and makes sure it has a base background, falling back to
     * tv_focus_selector. When focused, the view gets a LayerDrawable with the frame as layer 0 and
     * a fresh copy of the base on top; when unfocused, just a fresh copy. The original padding is
     * captured once and restored after every background change.
     */
    private void applyTvFocusHighlight(View view) {
        if (view == null) {
            return;
        }
        // The name is used only in the log lines.
        String viewName;
        if (view.getId() != View.NO_ID) {
            try {
                viewName = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                viewName = String.valueOf(view.getId());
            }
        } else {
            viewName = "NO_ID";
        }
        Log.d("TVDetect", "applyTvFocusHighlight view=" + viewName + " focusable=" + view.isFocusable()
                + " hasBg=" + (view.getBackground() != null));

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        Drawable background = view.getBackground();
        // A constant state lets every setBackground call get its own drawable instance instead of
        // sharing one object between states or views.
        Drawable.ConstantState backgroundState = background != null ? background.getConstantState() : null;

        if (backgroundState == null || background == null) {
            Drawable fallback = ContextCompat.getDrawable(this, R.drawable.tv_focus_selector);
            if (fallback != null) {
                backgroundState = fallback.getConstantState();
                // If the fallback has no constant state, the fallback itself is mutated and used.
                Drawable fallbackCopy = backgroundState != null
                        ? backgroundState.newDrawable(view.getResources())
                        : fallback.mutate();
                if (fallbackCopy != null) {
                    background = fallbackCopy.mutate();
                    view.setBackground(background);
                }
            }
        }

        final String viewName1 = viewName;
        final Drawable.ConstantState frameState = obtainTvFocusFrameState();
        final Drawable.ConstantState finalBackgroundState = backgroundState;
        final Drawable finalBaseBackground = background;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("TVDetect", "onFocusChange view=" + viewName1 + " hasFocus=" + hasFocus
                        + " baseBackground=" + (finalBaseBackground != null)
                        + " backgroundState=" + (finalBackgroundState != null));
                // A new copy is made on every focus change, so the instance placed inside an
                // earlier LayerDrawable is never reused.
                Drawable newBackground = cloneDrawable(finalBackgroundState, finalBaseBackground,
                        v.getResources());
                if (hasFocus) {
                    if (frameState != null) {
                        Drawable frame = frameState.newDrawable(v.getResources());
                        if (frame != null) {
                            frame = frame.mutate();
                            if (newBackground != null) {
                                Drawable[] layers = new Drawable[]{frame, newBackground};
                                v.setBackground(new LayerDrawable(layers));
                            } else {
                                v.setBackground(frame);
                            }
                        } else {
                            v.setBackground(newBackground);
                        }
                    } else {
                        v.setBackground(newBackground);
                    }
                } else {
                    v.setBackground(newBackground);
                }
                // setBackground can replace the view's padding with the drawable's own padding;
                // restoring it keeps the layout the same in the focused and unfocused states.
                v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        });

        // The base background is swapped for its own copy right away, so the unfocused state
        // already uses an unshared instance.
        Drawable initialBackground = cloneDrawable(backgroundState, background, view.getResources());
        if (initialBackground != null) {
            view.setBackground(initialBackground);
            Log.d("TVDetect", "applyTvFocusHighlight cloned background assigned for " + viewName);
        } else {
            Log.d("TVDetect", "applyTvFocusHighlight initialBackground null for " + viewName);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // From API 26 the system default focus highlight is turned off, leaving the frame as the
        // only focus cue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    /**
     * Loads the frame on first use. If the drawable cannot be loaded, null is returned and the
     * next call tries again.
     */
    private Drawable.ConstantState obtainTvFocusFrameState() {
        if (tvFocusFrameState == null) {
            Drawable base = ContextCompat.getDrawable(this, R.drawable.room_btn_focus_frame);
            if (base != null) {
                tvFocusFrameState = base.getConstantState();
            }
        }
        return tvFocusFrameState;
    }

    /**
     * Prefers a new instance from the constant state and mutates it so that changes to it do not
     * reach other instances. Without a state it mutates and returns the fallback, and it returns
     * null when both are null.
     */
    private Drawable cloneDrawable(Drawable.ConstantState state, Drawable fallback, Resources resources) {
        if (state != null) {
            Drawable created = state.newDrawable(resources);
            return created != null ? created.mutate() : null;
        }
        if (fallback != null) {
            return fallback.mutate();
        }
        return null;
    }
}
