/*
 * Runs a UDP client on port 8196 that broadcasts battery queries and turns the comma-separated
 * replies into EventBus messages and cached battery state. init_ starts a background thread that
 * binds a Netty datagram channel, schedules a timer to broadcast "battery" every CheckDelay and
 * then blocks until the channel closes. Incoming packets go to UdpServerHandler, whose fields back
 * the static getters. stop_ cancels the timer, closes the channel and swaps in a fresh handler,
 * which resets all cached values to their defaults. Everything goes through the single static
 * instance, so init, stop and restartIfNeeded all act on shared state.
 */
package com.talranex.common.network.wifi;

import android.os.Environment;
import android.os.Message;

import com.hezb.hplayer.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * UDP battery-status client.
 *
 * <p>Binds UDP port 8196, periodically broadcasts a {@code "battery"} request and parses the
 * comma-separated replies. Posts a {@link Message} on the {@link EventBus} for each state change
 * (low battery, charging, battery level, warning reply). Posts a {@code 9171} message if binding
 * the UDP socket fails.</p>
 */
public class BatteryHelper {
    private static final String TAG = "BatteryHelper";
    private static final int PORT = 8196;

    /**
     * Field 2 of a reply carries one of these codes; outgoing requests use the same comma layout,
     * for example "battery,<version>,30".
     */
    public static final String STRING_FOR_BATTERY_LOW = "00";
    public static final String STRING_FOR_BATTERY_CHARGING = "10";
    public static final String STRING_FOR_BATTERY_EXTENT = "2A";
    public static final String STRING_FOR_STOP_BATTERY_WARNNING = "90";
    public static final String STRING_FOR_STOP_BATTERY_WARNNING_REPLY = "91";
    public static final String STRING_FOR_BATTERY_GET_MCU_VERSION = "30";
    public static final String STRING_FOR_BATTERY_GET_MCU_VERSION_RESULT = "31";

    /**
     * Created when the class loads; every static method delegates to it, so there is one channel
     * and one handler per process.
     */
    private static BatteryHelper instance = new BatteryHelper();

    /**
     * Reads whichever handler is current. After stop, or after the server thread ends, the handler
     * is replaced, so this returns 0 until a new level reply arrives.
     */
    public static int getBattery() {
        return instance.handler.battery;
    }

    public static boolean isCharging() {
        return instance.handler.isCharging;
    }

    public static String getBatteryString() {
        return instance.handler.fullMessage;
    }

    private EventLoopGroup loopGroup;
    private Channel channel;
    private DatagramSocket sendSocket;
    /**
     * Reassigned on stop and when the server thread ends, but a running Bootstrap keeps the
     * handler it was given; only a later init wires the new handler into a channel.
     */
    private UdpServerHandler handler = new UdpServerHandler();
    private Timer timer;
    private File file;
    private String mcuVersion;

    /**
     * Period between broadcasts in milliseconds; the first broadcast goes out 3000 ms after
     * binding.
     */
    private long CheckDelay = 60 * 1000L;

    /**
     * While this is false, write() does nothing and no log file is created.
     */
    private boolean log = false;
    /**
     * Set before the thread starts, so a second init_ does nothing while a server is binding or
     * running; it is cleared by stop_ or when the thread fails.
     */
    private boolean isInit = false;
    private boolean supportBattery = false;

    private BatteryHelper() {
    }

    public static boolean isReady() {
        return instance.handler.isReady;
    }

    /**
     * The flag is stored even when false, and the no-argument init reuses the stored value; with
     * false, nothing is started.
     */
    public static void init(boolean supportBattery) {
        instance.init_(supportBattery);
    }

    public static void init() {
        instance.init_();
    }

    private void init_() {
        init_(supportBattery);
    }

    private void init_(boolean supportBattery) {
        Log.d(TAG, "will init server");
        this.supportBattery = supportBattery;
        if (supportBattery && !isInit) {
            isInit = true;
            if (log) {
                file = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "battery.txt");
            }
            final EventLoopGroup group = new NioEventLoopGroup();
            loopGroup = group;
            final UdpServerHandler serverHandler = handler;
            // Binding and waiting happen off the caller's thread because sync() and
            // closeFuture().await() both block; the thread lives as long as the channel.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Bootstrap b = new Bootstrap();
                        b.group(group)
                                .channel(NioDatagramChannel.class)
                                .option(ChannelOption.SO_BROADCAST, true)
                                .handler(serverHandler);

                        Log.d(TAG, "init server");
                        // sync() rethrows a failed bind as an exception, so a busy port ends up in
                        // the catch block rather than in the listener.
                        ChannelFuture f = b.bind(PORT).sync();
                        f.addListener(new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture future) throws Exception {
                                if (future.isSuccess()) {
                                    Log.i(TAG, "isSuccess()");
                                } else {
                                    Throwable cause = future.cause();
                                    cause.printStackTrace();
                                    Log.i(TAG, "Bind operation failed: " + cause.getMessage());
                                }
                            }
                        });
                        channel = f.channel();

                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    Log.i(TAG, "send battery");
                                    channel.writeAndFlush(new DatagramPacket(
                                            channel.alloc().buffer().writeBytes("battery".getBytes()),
                                            new InetSocketAddress(System.getProperty("kopa.device.ip", "255.255.255.255"), Integer.getInteger("kopa.device.udp.port", PORT))));
                                } catch (Exception e) {
                                    Log.i(TAG, "send battery exception " + e.getLocalizedMessage());
                                    e.printStackTrace();
                                }
                            }
                        }, 3000, CheckDelay);

                        // Blocks until the channel is closed, for example by stop_, after which
                        // finally releases the event loop.
                        channel.closeFuture().await();
                    } catch (Exception e) {
                        Log.i(TAG, "exception " + e);
                        // Only a bind failure posts 9171; other failures just clear isInit so that
                        // a later init can retry.
                        if (e instanceof BindException) {
                            Message message = new Message();
                            message.what = 9171; //bind port failed
                            EventBus.getDefault().post(message);
                        }
                        isInit = false;
                    } finally {
                        // Runs on every exit, normal or failed, so cached battery values reset
                        // whenever the server thread ends, unless a newer server uses the handler.
                        if (handler == serverHandler) {
                            handler = new UdpServerHandler();
                        }
                        // Shut down all event loops to terminate all threads.
                        group.shutdownGracefully();
                    }
                }
            }.start();
        }
    }

    /**
     * Needs a running channel; before init or after stop, instance.channel is null and the
     * resulting exception is caught and only logged. The answer arrives later as a code 31 reply
     * and is read through getMCUVersion.
     */
    public static void fetchMCUVersion(String deviceVersion) {
        try {
            String wifiMsg = "battery," + deviceVersion + ",30";//get mcu version
            Log.i(TAG, "send fetchMCUVersion " + wifiMsg);
            instance.channel.writeAndFlush(new DatagramPacket(
                    instance.channel.alloc().buffer().writeBytes(wifiMsg.getBytes()),
                    new InetSocketAddress(System.getProperty("kopa.device.ip", "255.255.255.255"), Integer.getInteger("kopa.device.udp.port", PORT))));
        } catch (Exception e) {
            Log.i(TAG, "send fetchMCUVersion exception " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public static String getMCUVersion() {
        return instance.mcuVersion;
    }

    public static void stop() {
        instance.stop_();
    }

    /**
     * Does nothing unless init_ started a server. Closing the channel also releases the server
     * thread waiting on closeFuture, which then runs its own finally block.
     */
    private void stop_() {
        if (isInit) {
            Log.d(TAG, "stop");
            isInit = false;
            handler = new UdpServerHandler();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (channel != null) {
                channel.close();
            }
            loopGroup.shutdownGracefully();
            loopGroup = null;
            channel = null;
        }
    }

    /**
     * Restarts only a server that is running with an open channel; init_() reuses the stored
     * supportBattery flag.
     */
    public static void restartIfNeeded() {
        if (instance.isInit && instance.channel != null && instance.channel.isOpen()) {
            instance.stop_();
            instance.init_();
        }
    }

    private static class UdpServerHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        int battery = 0;
        boolean isCharging = false;
        boolean isReady = false;
        String fullMessage = "";
        /**
         * Together these two fields debounce low-battery packets that carry no level; see the
         * counting branch below.
         */
        long firstReceiveBatteryLowTime = 0;
        int batteryLowCount = 0;

        private void resetReceiveBatteryLow() {
            firstReceiveBatteryLowTime = 0;
            batteryLowCount = 0;
        }

        /**
         * Appends the message to battery.txt with a timestamp, but only while logging is on.
         */
        private void write(String message) {
            try {
                if (instance.log) {
                    message = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss: ").format(new Date()) + message + "\n";
                    FileOutputStream out = new FileOutputStream(instance.file, true);
                    out.write(message.getBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
            String response = packet.content().toString(CharsetUtil.UTF_8);
            Log.d(TAG, "server>> " + response);
            String timeMessage = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss: ").format(new Date()) + response + "\n";
            // Replies are split on commas; packets with fewer than three fields are ignored and
            // leave every field unchanged.
            String[] res = response.split(",");
            Log.d(TAG, "res: " + res + " " + res.length);
            if (res.length >= 3) {
                // Keeps the raw text of the latest reply, whatever its code.
                fullMessage = response;
                if (res[2].contentEquals(STRING_FOR_BATTERY_LOW)) {
                    write(response);
                    // Builds the acknowledgement by replacing code 00 with 90 in the first three
                    // fields. Example: "A,B,00,45" gives reply "A,B,90", posted at once as 9166
                    // with a packet addressed to the sender, then 9170 with arg1 45 and arg2 0.
                    res[2] = STRING_FOR_STOP_BATTERY_WARNNING;
                    String replyMessage = res[0] + "," + res[1] + "," + res[2];
                    Message message = new Message();
                    message.what = 9166;
                    byte[] replyData = replyMessage.getBytes();
                    message.obj = new java.net.DatagramPacket(replyData, replyData.length, packet.sender());
                    if (res.length > 3) {
                        EventBus.getDefault().post(message);
                        message = new Message();
                        message.what = 9170;

                        // A non-numeric level makes parseInt throw out of channelRead0 after the
                        // 9166 post has already gone out.
                        battery = Integer.parseInt(res[3]);
                        Log.d(TAG, "battery extent " + battery);
                        isCharging = false;
                        isReady = true;
                        message.arg1 = battery;
                        message.arg2 = 0; //not charging
                        EventBus.getDefault().post(message);
                    } else {
                        // Without a level, 9166 is posted only from the third packet that arrives
                        // within 15 s of the first. Example: packets at 0 s, 5 s and 10 s post on
                        // the third, and every further one before 15 s posts again. Later packets
                        // are not counted, and the counters clear only when another code arrives.
                        if (firstReceiveBatteryLowTime == 0) {
                            firstReceiveBatteryLowTime = System.currentTimeMillis();
                            batteryLowCount++;
                        } else {
                            if (System.currentTimeMillis() - firstReceiveBatteryLowTime < 15 * 1000) {
                                batteryLowCount++;
                                if (batteryLowCount >= 3) {
                                    EventBus.getDefault().post(message);
                                }
                            }
                        }
                    }
                } else if (res[2].contentEquals(STRING_FOR_STOP_BATTERY_WARNNING_REPLY)) {
                    // Code 91 answers the 90 acknowledgement; like every code other than 00, it
                    // clears the low-battery counters.
                    resetReceiveBatteryLow();
                    write(response);
                    Message message = new Message();
                    message.what = 9168;
                    EventBus.getDefault().post(message);
                } else if (res.length > 3 && res[2].contentEquals(STRING_FOR_BATTERY_CHARGING)) {
                    resetReceiveBatteryLow();
                    write(response);
                    //show battery charging
                    Message message = new Message();
                    message.what = 9169;
                    // Charging and level replies both need a fourth field holding the level; a
                    // shorter 10 or 2A packet falls through to the last branch and only resets the
                    // counters.
                    battery = Integer.parseInt(res[3]);
                    isCharging = true;
                    isReady = true;
                    message.arg1 = battery;
                    message.arg2 = 1; //charging
                    EventBus.getDefault().post(message);
                } else if (res.length > 3 && res[2].contentEquals(STRING_FOR_BATTERY_EXTENT)) {
                    resetReceiveBatteryLow();
                    write(response);
                    Message message = new Message();
                    message.what = 9170;
                    battery = Integer.parseInt(res[3]);
                    Log.d(TAG, "battery extent " + battery);
                    isCharging = false;
                    isReady = true;
                    message.arg1 = battery;
                    message.arg2 = 0; //not charging
                    EventBus.getDefault().post(message);
                } else if (res.length > 7 && res[2].contentEquals(STRING_FOR_BATTERY_GET_MCU_VERSION_RESULT)) {
                    resetReceiveBatteryLow();
                    // Example: "A,B,31,1,2,0,3,7" gives mcuVersion "1.2.0.3.7"; fields after the
                    // eighth are ignored and nothing is posted.
                    String version = res[3] + "." + res[4] + "." + res[5] + "." + res[6] + "." + res[7];
                    instance.mcuVersion = version;
                } else {
                    // Unknown codes are kept in fullMessage but otherwise only reset the debounce
                    // counters.
                    resetReceiveBatteryLow();
                }
            }
        }
    }
}
