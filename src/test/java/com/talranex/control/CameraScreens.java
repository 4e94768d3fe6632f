/*
 * Shared helpers for the camera-screen tests. They launch UcamActivity either directly or through
 * MainMenu's open button, wait until the stream plays, and look up views, fields and files. host
 * prepares the Robolectric process first: it registers the decoder and surfaces, points the
 * device-address property at loopback, mounts external storage, and clears the static ETGlobal
 * lists. playing subscribes a Sizes listener on the default EventBus around the launch and returns
 * the controller once message 9019 has been seen.
 */
package com.talranex.control;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.view.dialog.RenameDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.Supplier;

import standin.camera.HostAvcDecoder;
import standin.camera.HostSurfaces;

/** Test helper: the camera screen on the running stand-in camera (loopback), and lookups its tests share. */
public final class CameraScreens {
    /**
     * Only static helpers; no instances.
     */
    private CameraScreens() {
    }

    private static void host() {
        HostAvcDecoder.register();
        HostSurfaces.register(RuntimeEnvironment.getApplication());
        System.setProperty("kopa.device.ip", "127.0.0.1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the lists stops one test's parameters from carrying into the next screen.
        ETGlobal.items.clear();
        ETGlobal.mDips.clear();
    }

    /** The camera screen for this type, with the extras MainMenu gives it. */
    static ActivityController<UcamActivity> open(CameraType type) {
        host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class)
                .putExtra("CAMERA_TYPE", type).putExtra("RTSPIP", "127.0.0.1");
        return Robolectric.buildActivity(UcamActivity.class, intent).setup();
    }

    /** The camera screen for this type once its stream plays (the first decoded size, 9019). */
    static ActivityController<UcamActivity> playing(CameraType type) throws Exception {
        return playing(() -> open(type));
    }

    /** The camera screen as MainMenu's open button starts it, on the first camera found, once its stream plays. */
    static ActivityController<UcamActivity> fromMainMenu() throws Exception {
        host();
        // The list is emptied so that the wait sees only cameras found by this MainMenu's search.
        CameraSearcher.INSTANCE.getCameraListLiveData().setValue(new ArrayList<>());
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Waits.until(() -> !CameraSearcher.INSTANCE.getCameraListLiveData().getValue().isEmpty(), 15000);
        // The camera is selected before the click.
        CameraSearcher.INSTANCE.setSelectedCamera(CameraSearcher.INSTANCE.getCameraListLiveData().getValue().get(0));
        menu.findViewById(R.id.main_open_camera).performClick();
        // Robolectric records the started intent instead of launching it, so the helper takes the
        // intent and builds the screen from it.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return playing(() -> Robolectric.buildActivity(UcamActivity.class, intent).setup());
    }

    private static ActivityController<UcamActivity> playing(Supplier<ActivityController<UcamActivity>> start) throws Exception {
        Sizes sizes = new Sizes();
        // The listener is registered before the launch, so a 9019 posted during setup is not
        // missed.
        EventBus.getDefault().register(sizes);
        try {
            ActivityController<UcamActivity> controller = start.get();
            Waits.until(() -> sizes.seen, 20000);
            ShadowLooper.idleMainLooper(); // the screen's own handling of the same message
            return controller;
        } finally {
            // Unregistering in finally, even after a timeout, keeps the listener off the default
            // bus in later tests.
            EventBus.getDefault().unregister(sizes);
        }
    }

    public static class Sizes {
        /**
         * Written by the subscriber and read by the wait loop.
         */
        volatile boolean seen;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(Message message) {
            if (message.what == 9019) seen = true;
        }
    }

    /**
     * Reads a field, including a private one, by reflection. Failures become AssertionError, so
     * callers need no checked exceptions.
     */
    static Object field(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static File[] files(String folder, String suffix) {
        // listFiles returns null when the folder is missing or unreadable; the helper returns an
        // empty array instead.
        File[] found = new File(folder).listFiles((dir, name) -> name.endsWith(suffix));
        return found == null ? new File[0] : found;
    }

    /** The snapshot as a user takes it: button 5, then OK in the naming dialog that follows the picture. */
    static void snapshot(UcamActivity screen) throws Exception {
        // Clicks the view with id 5, then waits for the naming dialog to be both current and
        // showing.
        screen.findViewById(5).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof RenameDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        // The OK button is found by its localized text in the dialog's window, not by id.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.ok)).performClick();
    }

    /** The button with this text in a dialog's or screen's views. */
    static View button(View view, String text) {
        // Searches depth first and returns the first match in child order, or null when no button
        // has this text.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
