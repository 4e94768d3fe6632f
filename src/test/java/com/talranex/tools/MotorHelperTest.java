/*
 * Starts a StandInCamera on a loopback address and points the app at it through the kopa.device.ip
 * system property. It then drives the shared MotorHelper.INSTANCE: connect, send two commands,
 * disconnect, and connect again. It watches the result through EventBus messages and the camera's
 * motor stage. The singleton, the default EventBus and the system property all outlive the test,
 * so the finally block disconnects, unregisters and restores the property's earlier value or
 * absence.
 */
package com.talranex.tools;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.talranex.Waits;
import com.talranex.common.tools.MotorHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.MotorStage;
import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class MotorHelperTest {
    /**
     * Collects the what code of each posted Message; CopyOnWriteArrayList lets the test thread
     * poll the list while the posting thread adds to it.
     */
    public static class Messages {
        final List<Integer> what = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Message message) {
            what.add(message.what);
        }
    }

    @Test
    public void commandsReachTheMotorStageAtTheCameraAddress() throws Exception {
        StandInCamera camera = new StandInCamera("127.0.0.10", false);
        camera.start();
        // Saved so the finally block can restore it.
        String ip = System.getProperty("kopa.device.ip");
        System.setProperty("kopa.device.ip", "127.0.0.10");
        Messages messages = new Messages();
        EventBus.getDefault().register(messages);
        MotorHelper motor = MotorHelper.INSTANCE;
        try {
            MotorStage stage = camera.motorStage();
            motor.connect();
            // connected: the screens may show their motor panel
            Waits.until(() -> motor.isActive() && messages.what.contains(MotorHelper.MOTOR_CONNECTED_MESSAGE), 5000);
            motor.send(MotorHelper.MotorCMD.zoomPlus);
            motor.send(MotorHelper.MotorCMD.stop);
            // The stage records commands in the order it receives them, and the test expects the
            // order they were sent.
            Waits.until(() -> stage.commands().size() == 2, 5000);
            assertEquals(Arrays.asList("zoomPlus", "stop"), stage.commands());

            motor.disconnect();
            Waits.until(() -> !motor.isActive(), 5000);
            motor.connect(); // a screen opened again gets a new link
            // A count of 2 connections shows that a new link was opened rather than the old one
            // reused.
            Waits.until(() -> motor.isActive() && stage.connections() == 2, 5000);
        } finally {
            motor.disconnect();
            EventBus.getDefault().unregister(messages);
            if (ip == null) System.clearProperty("kopa.device.ip"); else System.setProperty("kopa.device.ip", ip);
            camera.stop();
        }
    }
}
