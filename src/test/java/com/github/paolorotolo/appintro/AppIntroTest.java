package com.github.paolorotolo.appintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The AppIntro stand-in tells its subclass of each slide change, once the new slide has its view. */
@RunWith(RobolectricTestRunner.class)
public class AppIntroTest {
    public static class Slide extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }
    }

    public static class Intro extends AppIntro {
        final Slide[] slides = {new Slide(), new Slide(), new Slide()};
        final List<Fragment[]> changes = new ArrayList<>();

        @Override
        protected int getLayoutId() {
            return 0;
        }

        /** The views AppIntro looks up, made here rather than from a layout of the app. */
        @Override
        public void setContentView(int layoutResID) {
            FrameLayout root = new FrameLayout(this);
            ViewPager pager = new ViewPager(this);
            pager.setId(R.id.view_pager);
            root.addView(pager);
            FrameLayout bottom = new FrameLayout(this);
            bottom.setId(R.id.bottom);
            View separator = new View(this);
            separator.setId(R.id.bottom_separator);
            bottom.addView(separator);
            LinearLayout indicators = new LinearLayout(this);
            indicators.setId(R.id.indicator_container);
            bottom.addView(indicators);
            for (int id : new int[]{R.id.skip, R.id.back, R.id.next, R.id.done}) {
                Button button = new Button(this);
                button.setId(id);
                bottom.addView(button);
            }
            root.addView(bottom);
            setContentView(root);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.rendaren.ipc.R.style.AppTheme);
            super.onCreate(savedInstanceState);
            for (Slide slide : slides) addSlide(slide);
        }

        @Override
        public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
            assertNotNull(newFragment.getView());
            changes.add(new Fragment[]{oldFragment, newFragment});
        }
    }

    @Test
    public void slideChangesAreReportedWithTheOldAndNewSlide() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, intro.changes.size());
        assertNull(intro.changes.get(0)[0]);
        assertSame(intro.slides[0], intro.changes.get(0)[1]);

        intro.getPager().setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, intro.changes.size());
        assertSame(intro.slides[0], intro.changes.get(1)[0]);
        assertSame(intro.slides[2], intro.changes.get(1)[1]);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.done).getVisibility());
        intro.setProgressButtonEnabled(false);
        assertEquals(View.GONE, intro.findViewById(R.id.done).getVisibility());
    }
}
