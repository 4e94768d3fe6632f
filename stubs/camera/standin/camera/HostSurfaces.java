/*
 * Host setting, not app code: the phone's window system gives each SurfaceView of a shown window
 * its surface, telling the view's SurfaceHolder callbacks (surfaceCreated, surfaceChanged with the
 * view's size, or the window's before the first layout) as the activity resumes and after each
 * layout, and surfaceDestroyed when the view leaves the window.
 * Robolectric's SurfaceView does not do this by itself; its FakeSurfaceHolder keeps the
 * callbacks and has no Surface. Holder (robolectric.properties) gives the holder the view's own
 * Surface, as on a phone: there from the start, valid from surfaceCreated (here over an
 * ImageReader's, which Robolectric's native graphics can make) until surfaceDestroyed.
 * Robolectric makes a new application for each test, so call register() in each test (and the
 * start), before the activity is built.
 */
package standin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class HostSurfaces {
    private static final Set<SurfaceView> CREATED = Collections.newSetFromMap(new WeakHashMap<>());

    private HostSurfaces() {
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                View decor = activity.getWindow().getDecorView();
                decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> create(decor));
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                create(activity.getWindow().getDecorView());
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Gives the surface views under view that are shown and have none yet their surface. */
    private static void create(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof SurfaceView && !CREATED.contains(view)) {
            SurfaceView surfaceView = (SurfaceView) view;
            CREATED.add(surfaceView);
            SurfaceHolder holder = surfaceView.getHolder();
            int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
            int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
            ReflectionHelpers.callInstanceMethod(holder.getSurface(), "transferFrom", ReflectionHelpers.ClassParameter.from(
                    Surface.class, ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface()));
            for (SurfaceHolder.Callback callback : callbacks(surfaceView)) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    CREATED.remove(surfaceView);
                    for (SurfaceHolder.Callback callback : callbacks(surfaceView)) {
                        callback.surfaceDestroyed(holder);
                    }
                    holder.getSurface().release();
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                create(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static ArrayList<SurfaceHolder.Callback> callbacks(SurfaceView view) {
        return new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
    }

    /** SurfaceView's shadow whose holder hands out the view's Surface. */
    @Implements(SurfaceView.class)
    public static class Holder extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return ReflectionHelpers.getField(realView, "mSurface");
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }
}
