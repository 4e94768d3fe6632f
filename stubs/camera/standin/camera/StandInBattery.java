/*
 * Stand-in camera part (a device): not part of the app. The camera's battery board, which answers
 * the app's battery client (BatteryHelper) on the camera's UDP command port. Written from the
 * app's own client code (BatteryHelper.channelRead0, fetchMCUVersion).
 */
package standin.camera;

import java.nio.charset.StandardCharsets;

/**
 * Answers {@code battery} with its level, as code {@code 10} while charging and {@code 2A}
 * otherwise ({@code battery,0,10,<level>}), and {@code battery,<x>,30} with its MCU version as
 * code {@code 31} ({@code battery,<x>,31,a,b,c,d,e}). Other texts get no answer.
 */
public class StandInBattery {
    private volatile int level = 80;
    private volatile boolean charging = false;
    private volatile String[] mcuVersion = {"1", "0", "0", "0", "1"};

    public StandInBattery setLevel(int v) { level = v; return this; }
    public StandInBattery setCharging(boolean v) { charging = v; return this; }

    /** Five parts, e.g. "1.2.0.3.7"; the app joins them with dots again. */
    public StandInBattery setMcuVersion(String v) {
        String[] parts = v.split("\\.");
        if (parts.length != 5) throw new IllegalArgumentException("MCU version must have five parts");
        mcuVersion = parts;
        return this;
    }

    /** The reply to one datagram's text, or null to stay silent. */
    public byte[] answer(String text) {
        String[] fields = text.split(",");
        String reply = null;
        if (text.equals("battery")) {
            reply = "battery,0," + (charging ? "10" : "2A") + "," + level;
        } else if (fields.length == 3 && fields[0].equals("battery") && fields[2].equals("30")) {
            reply = "battery," + fields[1] + ",31," + String.join(",", mcuVersion);
        }
        return reply == null ? null : reply.getBytes(StandardCharsets.US_ASCII);
    }
}
