/*
 * Receives RTP over UDP on one socket and hands each packet, split into its header fields and
 * payload (after CSRCs, header extension and padding), to recombinePacket. The receive thread
 * also calls onStreamIdle every getIdlePollIntervalMs(), with or without traffic, and tells the
 * inactivity listener once per UDP_INACTIVITY_TIMEOUT_MS without packets. All calls into the
 * subclass come from that one thread. stop() closes the socket and waits for the thread.
 */
package com.quaverel.rtspclient.RtspClinet.Stream;

import com.hezb.hplayer.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class RtpStream {

    private static final String tag = "RtpStream";

    /** One received RTP packet. data is the payload only. */
    public static class StreamPacks {
        public int pt;
        public byte[] data;
        public int sequenceNumber;
        public long rtpTimestamp;
        public long Ssrc;
        public boolean mark;
    }

    /** Told when no packet has arrived for RtpTiming.UDP_INACTIVITY_TIMEOUT_MS. */
    public interface InactivityListener {
        void onStreamInactive();
    }

    private volatile DatagramSocket socket;
    private volatile Thread receiveThread;
    private volatile boolean running;

    protected abstract void recombinePacket(StreamPacks pack);

    protected long getIdlePollIntervalMs() {
        return 10;
    }

    protected void onStreamIdle() {
    }

    /**
     * Starts the receive thread on an already bound socket. The stream owns the socket from here
     * on and closes it in stop().
     */
    public synchronized void startReceiving(DatagramSocket udpSocket, InactivityListener inactivityListener) {
        if (receiveThread != null) {
            throw new IllegalStateException("already receiving");
        }
        socket = udpSocket;
        running = true;
        receiveThread = new Thread(() -> receiveLoop(udpSocket, inactivityListener), "RtpStream-" + udpSocket.getLocalPort());
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    private void receiveLoop(DatagramSocket udpSocket, InactivityListener inactivityListener) {
        long interval = Math.max(1, getIdlePollIntervalMs());
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        long now = System.nanoTime() / 1_000_000;
        long nextIdle = now + interval;
        long lastPacket = now;
        try {
            udpSocket.setSoTimeout((int) interval);
        } catch (SocketException e) {
            Log.e(tag, "setSoTimeout: " + e);
        }
        while (running) {
            try {
                packet.setLength(buffer.length);
                udpSocket.receive(packet);
                StreamPacks pack = parse(buffer, packet.getLength());
                lastPacket = System.nanoTime() / 1_000_000;
                if (pack != null) {
                    recombinePacket(pack);
                }
            } catch (SocketTimeoutException e) {
                // Nothing arrived within the poll interval.
            } catch (SocketException e) {
                if (!running) break;
                Log.e(tag, "receive: " + e);
                break;
            } catch (Exception e) {
                Log.e(tag, "packet handling: " + e);
            }
            now = System.nanoTime() / 1_000_000;
            if (now >= nextIdle) {
                try {
                    onStreamIdle();
                } catch (RuntimeException e) {
                    Log.e(tag, "idle handling: " + e);
                }
                nextIdle = now + interval;
            }
            if (now - lastPacket >= RtpTiming.UDP_INACTIVITY_TIMEOUT_MS) {
                lastPacket = now;
                if (running && inactivityListener != null) {
                    inactivityListener.onStreamInactive();
                }
            }
        }
    }

    /** Splits an RTP packet (RFC 3550); returns null for anything that is not version 2 or is cut short. */
    static StreamPacks parse(byte[] buffer, int length) {
        if (length < 12 || (buffer[0] & 0xC0) != 0x80) return null;
        int csrcCount = buffer[0] & 0x0F;
        boolean extension = (buffer[0] & 0x10) != 0;
        boolean padding = (buffer[0] & 0x20) != 0;
        int offset = 12 + 4 * csrcCount;
        if (extension) {
            if (offset + 4 > length) return null;
            int words = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
            offset += 4 + 4 * words;
        }
        int end = length;
        if (padding) {
            end -= buffer[length - 1] & 0xFF;
        }
        if (offset > end) return null;
        StreamPacks pack = new StreamPacks();
        pack.mark = (buffer[1] & 0x80) != 0;
        pack.pt = buffer[1] & 0x7F;
        pack.sequenceNumber = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        pack.rtpTimestamp = readUnsigned32(buffer, 4);
        pack.Ssrc = readUnsigned32(buffer, 8);
        pack.data = new byte[end - offset];
        System.arraycopy(buffer, offset, pack.data, 0, pack.data.length);
        return pack;
    }

    private static long readUnsigned32(byte[] b, int off) {
        return ((long) (b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** Closes the socket and waits up to 1 s for the receive thread; safe to call more than once. */
    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            if (socket != null) socket.close();
            t = receiveThread;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
