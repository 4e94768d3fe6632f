/*
 * Stand-in motor stage (a device): not part of the app. The camera device's motor drive (XY
 * table, focus, zoom) as MotorHelper talks to it: TCP 8198 on the camera's loopback address, one
 * text line per command (a MotorHelper.MotorCMD name). It keeps every command it gets, in order,
 * and answers nothing.
 */
package standin.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MotorStage {
    /** Port of the app's motor link (MotorHelper.MOTOR_PORT). */
    public static final int PORT = 8198;

    private final ServerSocket server;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();

    private MotorStage(InetAddress address) throws IOException {
        server = RtspServer.bind(new InetSocketAddress(address, PORT));
    }

    /** Listens on the given (loopback) address until stop(). */
    public static MotorStage start(InetAddress address) throws IOException {
        MotorStage stage = new MotorStage(address);
        Thread t = new Thread(stage::acceptLoop, "standin-motor@" + address.getHostAddress());
        t.setDaemon(true);
        t.start();
        return stage;
    }

    /** The commands received so far, oldest first. */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    public void clearCommands() {
        commands.clear();
    }

    /** Number of connections accepted so far. */
    public int connections() {
        return connections.get();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignore) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                if (!client.getInetAddress().isLoopbackAddress()) {
                    client.close();
                    continue;
                }
                clients.add(client);
                connections.incrementAndGet();
                Thread t = new Thread(() -> readLoop(client), "standin-motor-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
                System.err.println("standin motor: " + e);
            }
        }
    }

    private void readLoop(Socket client) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) commands.add(line);
            }
        } catch (IOException ignore) {
            // the app closed the link, or stop()
        } finally {
            clients.remove(client);
        }
    }
}
