/*
 * Runs a UDP listener on a background thread and reacts to comma-separated status packets from
 * peers. init() starts a thread that binds a Netty datagram channel on port 8196 and then parks
 * until that channel closes. Every datagram goes to the single UdpServerHandler in the channel's
 * pipeline. The handler counts low-battery codes inside a 15-second window, and once three have
 * arrived it posts an Android Message on the default EventBus carrying a reply addressed to the
 * sender.
 */
package com.talranex.common.service;

import android.os.Message;

import com.hezb.hplayer.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import org.greenrobot.eventbus.EventBus;

public class Udpserver
{

    //电池电量低
    public static final String STRING_FOR_BATTERY_LOW = "00";
    //屏蔽普通人电池电量低告警
    public static final String STRING_FOR_STOP_BATTERY_WARNNING = "90";
    //收到屏蔽普通人电池电量低告警
    public static final String STRING_FOR_STOP_BATTERY_WARNNING_REPLY = "91";

    /**
     * Returns at once, because binding and waiting happen on the new thread, so bind errors reach
     * only the log and never the caller.
     */
    public static void init()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {


                NioEventLoopGroup group = new NioEventLoopGroup();
                try
                {
                    Bootstrap b = new Bootstrap();
                    b.group(group) // 定义线程组，处理读写和链接事件
                            .channel(NioDatagramChannel.class) // 指定了使用NIO进行UDP传输
                            .option(ChannelOption.SO_BROADCAST, true)
                            .handler(new UdpServerHandler());
                    Log.d("nettyudp", "server");
                    // sync() blocks until the bind finishes and throws if it fails, which lands in
                    // the catch below.
                    ChannelFuture f = b.bind(8196).sync();


                    // The bind future is already complete here, so the listener runs as soon as it
                    // is registered and only logs the outcome.
                    f.addListener(new ChannelFutureListener()
                    {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception
                        {
                            if (future.isSuccess())
                            {
                                Log.i("nettyudp", "isSuccess()");
                            } else
                            {
                                Throwable cause = future.cause();
                                cause.printStackTrace();
                                Log.i("nettyudp", "Bind operation failed: " + cause.getMessage());
                            }
                        }
                    });

                    // Blocks this thread until the channel closes, so the thread lives as long as
                    // the listener does.
                    f.channel().closeFuture().await();

                } catch (Exception e)
                {
                    Log.i("nettyudp", "exception " + e.getLocalizedMessage());
                    e.printStackTrace();
                } finally
                {
                    group.shutdownGracefully();
                }

            }
        }).start();

    }

    /**
     * One instance sits in the pipeline of the single bound channel, so its counter fields are
     * only touched from that channel's event loop thread.
     */
    private static class UdpServerHandler extends SimpleChannelInboundHandler<DatagramPacket>
    {
        //第一次收到电池电量低的时间
        long firstReceiveBatteryLowTime = 0;
        //15秒内收到的电池低电量次数
        int batteryLowCount = 0;

        private void resetReceiveBatteryLow()
        {
            firstReceiveBatteryLowTime = 0;
            batteryLowCount = 0;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception
        {
            // 读取接收到的数据
            String buf = packet.content().toString(CharsetUtil.UTF_8);
            Log.d("nettyudp", "server>>" + buf);
            // Only packets with exactly three fields are handled, and the third field is the
            // status code; anything else is ignored and leaves the counter as it was.
            String[] split = buf.split(",");
            if (split.length == 3)
            {
                if (split[2].contentEquals(STRING_FOR_BATTERY_LOW))
                {
                    // The reply keeps the first two fields and swaps the code, so "A,B,00" becomes
                    // "A,B,90".
                    split[2] = STRING_FOR_STOP_BATTERY_WARNNING;
                    String msg = split[0] + "," + split[1] + "," + split[2];


                    //15秒内收到3次电量低后，给自己发送90，屏蔽电量低告警
                    Message replay = new Message();
                    replay.what = 9166;
                    replay.obj = new java.net.DatagramPacket(msg.getBytes(), msg.getBytes().length, packet.sender());
                    // Window trace: codes at 0 s, 5 s and 10 s give counts 1, 2 and 3, and the
                    // third one posts; any further code before 15 s posts again. A code at 16 s
                    // instead resets to zero without counting itself, so the next code opens a new
                    // window.
                    if (firstReceiveBatteryLowTime == 0)
                    {
                        firstReceiveBatteryLowTime = System.currentTimeMillis();
                        batteryLowCount++;
                    } else
                    {
                        //距第一次收到不超过15秒
                        if (System.currentTimeMillis() - firstReceiveBatteryLowTime < 15 * 1000)
                        {
                            batteryLowCount++;
                            if (batteryLowCount >= 3)
                            {
                                EventBus.getDefault().post(replay);
                            }
                        } else
                        {
                            resetReceiveBatteryLow();
                        }

                    }


                } else if (split[2].contentEquals(STRING_FOR_STOP_BATTERY_WARNNING_REPLY))
                {
                    //给自己发送收到屏蔽普通队友电池电量告警
                    Message replay = new Message();
                    replay.what = 9168;
                    EventBus.getDefault().post(replay);
                    resetReceiveBatteryLow();

                } else
                {
                    // Any other code also clears the window, so the three low-battery codes must
                    // arrive with no different code between them.
                    resetReceiveBatteryLow();
                }
            }
        }

    }
}
