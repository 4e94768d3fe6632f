/*
 * Runs CameraSearcher.INSTANCE's discovery against a StandInCamera on loopback and returns the
 * first camera it lists. search starts the device, points the device-address system property at
 * loopback, empties the shared list, starts a search and polls up to 15 s for an entry. The camera
 * field lets the @After method stop whichever device the test started.
 */
package com.talranex.common.camera;

import static org.junit.Assert.assertEquals;

import com.talranex.Waits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraSearcherTest {
    private StandInCamera camera;

    @After
    public void stopCamera() {
        // camera is assigned only inside search, so every test must reach search before this runs.
        camera.stop();
    }

    private CameraSearcher.Camera search(boolean httpType) throws Exception {
        return search(new StandInCamera("127.0.0.1", httpType));
    }

    private CameraSearcher.Camera search(StandInCamera standIn) throws Exception {
        camera = standIn;
        camera.start();
        System.setProperty("kopa.device.ip", "127.0.0.1");
        // Empties the singleton's list so that a camera left from an earlier test cannot satisfy
        // the wait.
        CameraSearcher.INSTANCE.getCameraListLiveData().setValue(new ArrayList<>());
        CameraSearcher.INSTANCE.search(10000);
        Waits.until(() -> {
            ArrayList<CameraSearcher.Camera> list = CameraSearcher.INSTANCE.getCameraListLiveData().getValue();
            return list != null && !list.isEmpty();
        }, 15000);
        return CameraSearcher.INSTANCE.getCameraListLiveData().getValue().get(0);
    }

    @Test
    public void findsTheHttpCameraByOstecAndSelectsIt() throws Exception {
        CameraSearcher.Camera found = search(true);
        assertEquals("KoPa5_STANDIN", found.getCameraName());
        assertEquals(CameraType.HTTP_5mp_8mp_12mp_std, found.getCameraType());
        // Selection is checked in its own wait, because it may come after the camera is listed.
        Waits.until(() -> found.equals(CameraSearcher.INSTANCE.getSelectedCamera()), 5000);
    }

    /** A reply with the version that discovery filters out is skipped; the next replies are still read. */
    @Test
    public void aFilteredReplyIsSkippedAndLaterRepliesRead() throws Exception {
        // The device first answers with a version that discovery skips. Another thread switches to
        // a normal version once two replies have gone out, so search finishes only if discovery
        // keeps reading after skipped replies.
        StandInCamera standIn = new StandInCamera("127.0.0.1", false).setVersion(StandInCamera.SKIPPED_VERSION_PREFIX);
        Thread later = new Thread(() -> {
            while (standIn.repliesSent() < 2) Thread.onSpinWait();
            standIn.setVersion("1.0.0_STANDIN");
        });
        later.setDaemon(true);
        later.start();
        search(standIn);
    }
}
