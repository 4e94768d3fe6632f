package com.talranex.common.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.talranex.Waits;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class BatteryHelperTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInCamera camera;

    @Subscribe
    public void onMessage(Message message) {
        events.add(message.what + "," + message.arg1 + "," + message.arg2);
    }

    @After
    public void stopCamera() {
        EventBus.getDefault().unregister(this);
        camera.stop();
    }

    @Test
    public void theAppsBatteryClientGetsLevelChargingAndMcuVersionFromTheCamera() throws Exception {
        camera = new StandInCamera("127.0.0.1", false);
        camera.battery().setLevel(63).setCharging(true).setMcuVersion("1.2.0.3.7");
        camera.start();
        EventBus.getDefault().register(this);
        // Started by the app: it holds the battery port.
        Waits.until(() -> !canBind(8196), 5000);

        poll();
        events.clear(); // a reply to the client of an earlier test's application may have come in
        Waits.until(() -> events.contains("9169,63,1"), 10000);
        assertEquals(63, BatteryHelper.getBattery());
        assertTrue(BatteryHelper.isCharging());

        camera.battery().setLevel(40).setCharging(false);
        poll();
        Waits.until(() -> events.contains("9170,40,0"), 10000);
        assertEquals(40, BatteryHelper.getBattery());
        assertFalse(BatteryHelper.isCharging());

        BatteryHelper.fetchMCUVersion("KoPa5_STANDIN");
        Waits.until(() -> "1.2.0.3.7".equals(BatteryHelper.getMCUVersion()), 5000);
    }

    /** Restarts the client, which asks 3 s after binding (then once a minute). */
    private static void poll() throws InterruptedException {
        Thread.sleep(300); // a client that has just bound sets its timer (stop() needs it)
        BatteryHelper.stop();
        Waits.until(() -> canBind(8196), 5000);
        Thread.sleep(300); // the old server thread ends and swaps its handler
        BatteryHelper.init(true);
    }

    private static boolean canBind(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
