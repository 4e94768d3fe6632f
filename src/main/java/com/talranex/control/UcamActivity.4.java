/*
 * Builds the on-screen button controls of the live camera view in code. addBottomMenu inflates a
 * bottom bar with two rows, fills them in a fixed left-to-right order with image buttons, and
 * places the side controls (arrows, lens buttons, AF+ and zoom-in mode) straight on mLayoutMid.
 * Each button gets one integer as both id and tag, uses this activity as its click listener, and
 * is registered in mViews so it can be found later. Buttons that the configuration or intent
 * extras say to hide have their ids collected in mListMarkVGoneViewsId or passed to setMarkVId.
 * addMirror, addFlip, newButton and newTextButton are helpers that only addBottomMenu calls here.
 */
package com.talranex.control;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ETVersion;
import com.talranex.measure.MeasureScaleView;
import com.talranex.measure.PathView;
import com.talranex.model.ModelWorker;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.coustomviews.ETButton;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.coustomviews.RoomBtn;
import com.talranex.view.coustomviews.RoomLevelIndicate;
import com.rendaren.ipc.R;
import java.util.ArrayList;
import java.util.HashMap;

public class UcamActivity extends MVPBaseActivity<UcamContract.View, UcamPresenter> implements View.OnClickListener,
        ModelWorker.AsyncWorker, PathView.PathViewBitmapProvider,
        BoardViewTouchEvent, UcamContract.View, MagnifierView.PathViewBitmapProvider, MeasureScaleView.MoveListener {

    View up;
    /**
     * mBottomMenu is the main visible row of bottom_menu1; mBottomMenu2 is the second row
     * (exposure, night, focus, day), which starts GONE.
     */
    LinearLayout mBottomMenu, mBottomMenu2;
    /**
     * Ids of buttons the configuration marks as gone, collected while addBottomMenu runs. The list
     * is created anew on each call, so a second call drops the earlier ids. One id can appear
     * twice: the right arrow is always listed, and listed again when it has no resource.
     */
    private ArrayList<Integer> mListMarkVGoneViewsId;
    private RelativeLayout mLayoutMid;
    private RoomLevelIndicate mRoomLevelIndicate;
    private ImageButton playButton;
    private View mBottomBar;

    /**
     * Button lookup keyed by view id. It is only filled here, so it must be created before
     * addBottomMenu runs, or the first put throws a NullPointerException.
     */
    private HashMap<Integer, View> mViews;

    /**
     * Must run after mLayoutMid, mViews and mPresenter are set, because all three are dereferenced
     * without a null check. Add order matters. Children of a LinearLayout are laid out in
     * insertion order, so moving a block below moves that button on screen.
     */
    public void addBottomMenu() {
        LinearLayout.LayoutParams paramsButton;
        LinearLayout.LayoutParams paramsButtonView;

        ImageButton imageButton;
        RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mListMarkVGoneViewsId = new ArrayList<>();

        layParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.bottom_menu1, null);
        mBottomBar = v;
        mBottomMenu = (LinearLayout) v.findViewById(R.id.b1_ll);
        mBottomMenu2 = (LinearLayout) v.findViewById(R.id.b2_ll);
        mBottomMenu2.setVisibility(View.GONE);
        // Screen width less 160 px. It later sets the left arrow's top offset and the AF+ height.
        // For example, with ETGlobal.W = 1080 this gives 920, so the AF+ height is 920 / 14 = 65
        // px.
        int buttonMargin = ETGlobal.W - 160;
        // button size in dp
        int buttonWidthDp, buttonHeightDp;
        if (!isTablet(this)) {
            buttonWidthDp = 54;
            buttonHeightDp = 38;
        } else {
            buttonWidthDp = 71;
            buttonHeightDp = 50;
        }
        // The compound *= on an int truncates. A phone's 54 x 38 dp becomes 48 x 34, because 48.6
        // and 34.2 are cut down. A tablet's 71 x 50 becomes 63 x 45.
        if (ETVersion.alignLeftButtons()) {
            buttonWidthDp *= 0.9;
            buttonHeightDp *= 0.9;
        }
        // The dp values are converted to pixels and truncated. At density 2.75, 48 dp becomes 132
        // px and 34 dp becomes 93 px (93.5 cut down).
        int buttonWidth = (int) (buttonWidthDp * getResources().getDisplayMetrics().density);
        int buttonHeight = (int) (buttonHeightDp * getResources().getDisplayMetrics().density);
        // This id comes from another library's R class, but it is looked up in the inflated
        // bottom_menu1. The view starts hidden and takes the computed button size.
        up = v.findViewById(gdut.bsx.share2.R.id.up);
        up.setOnClickListener(this);
        up.setVisibility(View.GONE);
        up.getLayoutParams().height = buttonHeight;
        up.getLayoutParams().width = buttonWidth;
        // The bar is attached before the buttons are added. The rows are filled through the
        // references already taken from it, so the order does not change the result.
        mLayoutMid.addView(v, layParam);
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        // When the back button lives in the top left, this slot gets an invisible, listener-less
        // placeholder with no id and no mViews entry. It still takes up a slot in the row, so the
        // buttons after it keep their positions.
        if (ETVersion.showBackButtonInTopLeft()) {
            imageButton.setOnClickListener(null);
            imageButton.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            imageButton.setAlpha(0.0f);
        } else {
            // back
            imageButton.setId(1);
            imageButton.setTag(1);
            imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_back));
            mViews.put(imageButton.getId(), imageButton);
        }
        paramsButton.leftMargin = 0;
        mBottomMenu.addView(imageButton, paramsButton);
        // A zero-width view with weight 1 takes up all spare width, pushing every later button to
        // the right end of the row. When buttons align left, it is left out and the row packs from
        // the start.
        if (!ETVersion.alignLeftButtons()) {
            View blank = new View(this);
            LinearLayout.LayoutParams paramsBlank = new LinearLayout.LayoutParams(0, buttonHeight);
            paramsBlank.weight = 1;
            mBottomMenu.addView(blank, paramsBlank);
        }
        // zoom out
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(11);
        imageButton.setTag(11);
        // Only a value of GONE hides the button. Any other visibility value from the configuration
        // leaves the zoom-out button shown.
        int visible = ETVersion.getZoomOutVisible();
        if (visible == View.GONE) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }
        imageButton.setImageResource(R.drawable.ic_pic_sub);
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // zoom in
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(12);
        imageButton.setTag(12);
        visible = ETVersion.getZoomInVisible();
        if (visible == View.GONE) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }
        imageButton.setImageResource(R.drawable.ic_pic_add);
        paramsButton.leftMargin = 0;
        mBottomMenu.addView(imageButton, paramsButton);

        paramsButtonView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The level indicator goes right after zoom-in, between the zoom buttons and the rest. The
        // put below still uses imageButton, so it records zoom-in (id 12), not the indicator.
        mRoomLevelIndicate = new RoomLevelIndicate(this);
        mBottomMenu.addView(mRoomLevelIndicate, paramsButtonView);

        mViews.put(imageButton.getId(), imageButton);
        // The play button exists only when auto-play is off. Otherwise playButton stays null and
        // no id 30 is registered.
        if (!ETGlobal.shouldAutoPlay()) {
            // play
            paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
            imageButton = newButton();
            imageButton.setId(30);
            imageButton.setTag(30);
            imageButton.setImageResource(R.drawable.ic_live_play);
            mBottomMenu.addView(imageButton, paramsButton);
            mViews.put(imageButton.getId(), imageButton);
            playButton = imageButton;
        }
        // depth fusion
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(31);
        imageButton.setTag(31);

        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_depth_fusion));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // The variable name is inverted here: hide is true when HIDE_LEFT_PARAM is absent. So the
        // depth-fusion button is VISIBLE in that case and GONE when the extra is true, and
        // setMarkVId receives the extra's value. This matches rotate, mirror and flip.
        boolean hide = !shouldHideLeftParam();

        setMarkVId(!hide, 31);
        imageButton.setVisibility(hide ? View.VISIBLE : View.GONE);
        // The insertion order is swapped for right-to-left locales. When the row is laid out right
        // to left, flip then still ends up left of mirror, as it does in the left-to-right order.
        if (ETGlobal.isRtl()) {
            addMirror(buttonWidth, buttonHeight);
            addFlip(buttonWidth, buttonHeight);
        } else {
            addFlip(buttonWidth, buttonHeight);
            addMirror(buttonWidth, buttonHeight);
        }

        // rotate 180
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(4);
        imageButton.setTag(4);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_180));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        hide = shouldHideLeftParam();
        setMarkVId(hide, 4);
        imageButton.setVisibility(hide ? View.GONE : View.VISIBLE);


        // image quality
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(26);
        imageButton.setTag(26);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, ETVersion.getImageQualityResourceId()));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // The presenter decides this, so the decision depends on the presenter's state when the
        // menu is built.
        if (!mPresenter.canShowImageQualityOrSpeed()) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }

        // text question
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(27);
        imageButton.setTag(27);
        // The text-question button is added in every build but is only kept visible-eligible in
        // the full edu version.
        if (!ETVersion.isEduFull()) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_text_question));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // snapshot
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(5);
        imageButton.setTag(5);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_snapshot));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);


        // screen snapshot
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();

        imageButton.setId(33);
        imageButton.setTag(33);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_snapshot_screen));

        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);


        // record
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(6);
        imageButton.setTag(6);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_record));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // screen record
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(34);
        imageButton.setTag(34);
        // Starts unselected. The selected state is what the themed drawable can use to show
        // recording in progress.
        imageButton.setSelected(false);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.depth_fusion_button_record_screen));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // folder
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(7);
        imageButton.setTag(7);
        imageButton.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_folder));
        mBottomMenu.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);


        // show or hide buttons
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        // The button is always created. It only gets id 25 and a place in the row when a resource
        // id is configured, and -1 means none. Its height is two thirds of a button: 93 / 3 * 2 =
        // 62 px, using integer division first.
        imageButton = newButton();
        if (ETVersion.getShowOrHideButtonsResourceID() != -1) {
            imageButton.setId(25);
            imageButton.setTag(25);
            LinearLayout.LayoutParams resUpDownParams = new LinearLayout.LayoutParams(
                    buttonWidth, buttonHeight / 3 * 2);
            resUpDownParams.leftMargin = 20;
            resUpDownParams.rightMargin = 20;
            imageButton.setBackgroundResource(ETVersion.getShowOrHideButtonsResourceID());
            mBottomMenu.addView(imageButton, resUpDownParams);
        }
        mViews.put(imageButton.getId(), imageButton);
        // arrow up
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        // A configured id only turns this slot on. The image shown is always icon_arrow_up, not
        // the configured resource.
        if (ETVersion.getArrowUpResourceId() != -1) {
            Log.i("getArrowUpResourceId", "getArrowUpResourceId");
            imageButton.setId(8);
            imageButton.setTag(8);
            LinearLayout.LayoutParams arrowUpParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowUpParams.leftMargin = 20;
            arrowUpParams.rightMargin = 20;
            imageButton.setBackgroundResource(R.drawable.icon_arrow_up);
            mBottomMenu.addView(imageButton, arrowUpParams);
        }
        mViews.put(imageButton.getId(), imageButton);

        // arrow left
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(9);
        imageButton.setTag(9);

        // This arrow sits on mLayoutMid, not in a row. With no configured resource it is only
        // marked gone. Otherwise it is centred vertically, though the background set next replaces
        // the configured one either way.
        RelativeLayout.LayoutParams tabLayParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (ETVersion.getArrowLeftResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setBackgroundResource(ETVersion.getArrowLeftResourceId());
            tabLayParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            tabLayParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            tabLayParam.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        imageButton.setBackgroundResource(drawableForHiddenArrow());
        tabLayParam.setMarginStart(8);
        // With ETGlobal.H = 1920 and buttonMargin = 920, the offset is 960 - 920 / 6 / 8 = 960 -
        // 19 = 941 px. The integer divisions run left to right. When CENTER_VERTICAL is also set,
        // that rule decides the vertical position instead.
        tabLayParam.topMargin = ETGlobal.H / 2 - buttonMargin / 6 / 8;
        mLayoutMid.addView(imageButton, tabLayParam);
        mViews.put(imageButton.getId(), imageButton);

        // The left arrow is hidden if the intent locks video parameters or hides the left
        // parameters. Either extra is enough.
        hide = getIntent().getBooleanExtra("LOCK_VIDEO_PARAM", false) || shouldHideLeftParam();
        Log.i("handleData", "isLock:" + hide);
        setMarkVId(hide, 9);
        imageButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        // arrow right
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(10);
        imageButton.setTag(10);

        tabLayParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (ETVersion.getArrowRightResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            tabLayParam.addRule(RelativeLayout.CENTER_VERTICAL);
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageButton.setBackgroundResource(ETVersion.getArrowRightResourceId());
        }
        // The right arrow is listed as gone in every case. The check above only adds a second
        // entry, and only sets its right-centred placement and image.
        mListMarkVGoneViewsId.add(imageButton.getId());

        mLayoutMid.addView(imageButton, tabLayParam);
        mViews.put(imageButton.getId(), imageButton);

        // exposure minus
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(13);
        imageButton.setTag(13);
        if (ETVersion.getExposureSubResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setImageResource(ETVersion.getExposureSubResourceId());
        }
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // auto exposure
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(14);
        imageButton.setTag(14);
        // Whether the button shows is decided by the true variant of the resource lookup. The
        // image comes from the false variant.
        if (ETVersion.getExposureAutoResourceId(true) == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setImageResource(ETVersion.getExposureAutoResourceId(false));
        }

        paramsButton.leftMargin = 0;
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // exposure plus
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(15);
        imageButton.setTag(15);
        if (ETVersion.getExposureAddResourceId() == -1) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        } else {
            imageButton.setImageResource(ETVersion.getExposureAddResourceId());
        }

        paramsButton.leftMargin = 0;
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);
        // night
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(16);
        imageButton.setTag(16);
        imageButton.setImageResource(R.drawable.ic_night);
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // auto focus
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(17);
        imageButton.setTag(17);
        visible = ETVersion.getAutoFocusVisible();
        if (View.GONE == visible) {
            mListMarkVGoneViewsId.add(imageButton.getId());
        }

        paramsButton.leftMargin = 0;
        imageButton.setImageResource(R.drawable.ic_pic_reset);
        mBottomMenu2.addView(imageButton, paramsButton);
        mViews.put(imageButton.getId(), imageButton);

        // day
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(18);
        imageButton.setTag(18);
        paramsButton.leftMargin = 0;
        imageButton.setImageResource(R.drawable.ic_day);
        mBottomMenu2.addView(imageButton, paramsButton);


        LinearLayout.LayoutParams params01 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // When the main row has an arrow-up slot, an INVISIBLE view with the same background is
        // added here. It keeps its size but draws nothing, so the second row reserves the same
        // width and its buttons line up with the main row's. No placeholder is needed without the
        // arrow.
        if (ETVersion.getArrowUpResourceId() != -1) {
            params01.leftMargin = 20;
            params01.rightMargin = 20;
            TextView arrow = new TextView(this);
            arrow.setBackgroundResource(R.drawable.icon_arrow_up);
            arrow.setVisibility(View.INVISIBLE);
            mBottomMenu2.addView(arrow, params01);
        }

        // This put records the day button (id 18). It is placed after the spacer only because
        // imageButton still refers to day.
        mViews.put(imageButton.getId(), imageButton);
        // lens add
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        // The lens buttons sit in the top right of mLayoutMid, stacked. The first is 20 px from
        // the top. The second starts at buttonHeight + 40, leaving a 20 px gap below the first.
        // With hideControles they are created but never attached or given ids.
        if (!ETVersion.hideControles()) {
            imageButton.setId(19);
            imageButton.setTag(19);
            tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            tabLayParam.topMargin = 20;
            tabLayParam.rightMargin = 20;
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageButton.setImageResource(R.drawable.ic_lenadd);
            mLayoutMid.addView(imageButton, tabLayParam);
        }
        mViews.put(imageButton.getId(), imageButton);
        // lens j
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        if (!ETVersion.hideControles()) {
            imageButton.setId(20);
            imageButton.setTag(20);
            tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            tabLayParam.topMargin = buttonHeight + 2 * 20;
            tabLayParam.rightMargin = 20;
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageButton.setImageResource(R.drawable.ic_lenj);
            mLayoutMid.addView(imageButton, tabLayParam);
        }
        mViews.put(imageButton.getId(), imageButton);


        // AF+
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        RoomBtn roomBtn = newTextButton();
        if (!ETVersion.hideControles()) {
            roomBtn.setId(21);
            roomBtn.setTag(21);
            // The height comes from buttonMargin, not from the button size. With W = 1080 it is
            // 920 / 14 = 65 px.
            tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonMargin / 14);
            tabLayParam.topMargin = 20;
            tabLayParam.leftMargin = 20;
            tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            roomBtn.setBackgroundResource(R.drawable.icon_rotate_change);
            roomBtn.setText("AF+");
            roomBtn.setGravity(Gravity.CENTER);
            roomBtn.setTextColor(Color.parseColor("#666666"));
            roomBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mLayoutMid.addView(roomBtn, tabLayParam);
        }
        // The key is read from imageButton, which still holds the last lens button, not from
        // roomBtn.
        mViews.put(imageButton.getId(), roomBtn);

        // zoom in mode
        paramsButton = getButtonLayoutParams(buttonWidth, buttonHeight);
        imageButton = newButton();
        imageButton.setId(28);
        imageButton.setTag(28);
        // The zoom-in-mode button starts hidden at the vertical centre of the right edge. Other
        // code has to make it visible.
        imageButton.setVisibility(View.GONE);
        tabLayParam = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        tabLayParam.addRule(RelativeLayout.CENTER_VERTICAL);
        tabLayParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageButton.setImageResource(R.drawable.ic_zoom_in);
        mLayoutMid.addView(imageButton, tabLayParam);
        mViews.put(imageButton.getId(), imageButton);

    }

    /**
     * Adds the mirror button (id 3) to the main row. Its left margin is cleared unless the new red
     * theme is active, in which case the default spacing from getButtonLayoutParams is kept. It is
     * hidden, and passed to setMarkVId, when HIDE_LEFT_PARAM is set.
     */
    private void addMirror(int buttonWidth, int buttonHeight) {
        // 镜像
        LinearLayout.LayoutParams mirrorParam = getButtonLayoutParams(buttonWidth, buttonHeight);
        ImageButton mirror = newButton();
        mirror.setId(3);
        mirror.setTag(3);
        if (!ETVersion.isNewRedTheme()) {
            mirrorParam.leftMargin = 0;
        }
        // newButton already set this background. Setting it again leaves the result unchanged.
        mirror.setBackground(ETGlobal.getThemeDrawable(this, R.attr.draw_button_background));
        mirror.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_mirror));
        mBottomMenu.addView(mirror, mirrorParam);
        mViews.put(mirror.getId(), mirror);
        boolean hide = shouldHideLeftParam();
        setMarkVId(hide, 3);
        mirror.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the flip button (id 2), styled like mirror but keeping the default left margin. Its
     * hiding follows HIDE_LEFT_PARAM in the same way.
     */
    private void addFlip(int buttonWidth, int buttonHeight) {
        // 翻转
        LinearLayout.LayoutParams flipParam = getButtonLayoutParams(buttonWidth, buttonHeight);
        ImageButton flip = newButton();
        flip.setId(2);
        flip.setTag(2);
        flip.setBackground(ETGlobal.getThemeDrawable(this, R.attr.draw_button_background));
        flip.setImageDrawable(ETGlobal.getThemeDrawable(this, R.attr.bottom_flip));
        mBottomMenu.addView(flip, flipParam);
        mViews.put(flip.getId(), flip);
        boolean hide = shouldHideLeftParam();
        setMarkVId(hide, 2);
        flip.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the launching intent's HIDE_LEFT_PARAM extra on each call and defaults to false when
     * it is missing. Subclasses may override it, and every call in this class picks up the
     * override.
     */
    protected boolean shouldHideLeftParam() {
        return getIntent().getBooleanExtra("HIDE_LEFT_PARAM", false);
    }

    /**
     * Creates an AF-style text button that reports clicks to this activity. Id, text and layout
     * are left to the caller.
     */
    private RoomBtn newTextButton() {
        RoomBtn button = new RoomBtn(this);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Gives each image button the shared setup: the theme background, this activity as click
     * listener, CENTER_CROP scaling and ETButton's focus handling. Callers assign id, tag and
     * image afterwards. A listener set here stays unless cleared, as the back-button placeholder
     * does.
     */
    private ImageButton newButton() {
        ImageButton button = new ImageButton(this);
        button.setBackground(ETGlobal.getThemeDrawable(this, R.attr.draw_button_background));
        button.setOnClickListener(this);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ETButton.setButtonFocusChanged(button);
        return button;
    }

}
