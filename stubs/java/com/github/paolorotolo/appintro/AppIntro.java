/*
 * Stand-in for the AppIntro library's base activity (com.github.paolorotolo.appintro.AppIntro):
 * the served 4.1.0 is built on the old support library, and the app's slides are androidx
 * fragments. A small working pager screen on androidx: the subclass names its layout in
 * getLayoutId(); that layout holds the ids view_pager (a ViewPager), bottom, bottom_separator,
 * indicator_container, skip, back, next and done. Slides are fragments in a FragmentPagerAdapter,
 * and every change of the current slide (the first one included, once its view exists) is
 * reported to onSlideChanged. Only the members the app calls.
 */
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    protected ViewPager pager;
    private final List<Fragment> slides = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private Fragment primarySlide;
    private Fragment reportedSlide;
    private View bottom, separator, skip, back, next, done;
    private ViewGroup indicatorContainer;
    private boolean showSkip = true;
    private boolean progressButtonEnabled = true;
    private boolean vibrate = true;

    /** The layout with the pager and the bottom bar's ids. */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        pager = findViewById(R.id.view_pager);
        bottom = findViewById(R.id.bottom);
        separator = findViewById(R.id.bottom_separator);
        indicatorContainer = findViewById(R.id.indicator_container);
        skip = findViewById(R.id.skip);
        back = findViewById(R.id.back);
        next = findViewById(R.id.next);
        done = findViewById(R.id.done);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                super.setPrimaryItem(container, position, object);
                primarySlide = (Fragment) object;
            }

            @Override
            public void finishUpdate(@NonNull ViewGroup container) {
                // The pending fragment transaction is done here, so the new slide has its view.
                super.finishUpdate(container);
                if (primarySlide != reportedSlide) {
                    Fragment old = reportedSlide;
                    reportedSlide = primarySlide;
                    updateBottomBar();
                    onSlideChanged(old, reportedSlide);
                }
            }
        };
        pager.setAdapter(adapter);

        skip.setOnClickListener(v -> {
            buttonFeedback();
            onDonePressed(reportedSlide);
        });
        done.setOnClickListener(v -> {
            buttonFeedback();
            onDonePressed(reportedSlide);
        });
        next.setOnClickListener(v -> {
            buttonFeedback();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });
        back.setOnClickListener(v -> {
            buttonFeedback();
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        });
        updateBottomBar();
    }

    public ViewPager getPager() {
        return pager;
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateBottomBar();
    }

    public void showSeparator(boolean show) {
        separator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setBarColor(int color) {
        bottom.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        showSkip = show;
        updateBottomBar();
    }

    /** Shows or hides the back, next and done buttons (the progress buttons). */
    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateBottomBar();
    }

    /** Whether a press of the bar's buttons vibrates briefly. */
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** Called after the current slide changed, and once for the first slide. */
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    /** Called when done (or skip) is pressed on the given slide. */
    public void onDonePressed(@Nullable Fragment currentFragment) {
    }

    private void buttonFeedback() {
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(20);
        }
    }

    /** Buttons by position (next before the last slide, done on it) and one dot per slide. */
    private void updateBottomBar() {
        if (pager == null) return;
        int position = pager.getCurrentItem();
        boolean last = position >= slides.size() - 1;
        skip.setVisibility(showSkip && !last ? View.VISIBLE : View.GONE);
        back.setVisibility(progressButtonEnabled && position > 0 ? View.VISIBLE : View.GONE);
        next.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        done.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);

        indicatorContainer.removeAllViews();
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < slides.size(); i++) {
            View dot = new View(this);
            dot.setBackgroundColor(0xFFFFFFFF);
            dot.setAlpha(i == position ? 1f : 0.4f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            indicatorContainer.addView(dot, lp);
        }
    }
}
