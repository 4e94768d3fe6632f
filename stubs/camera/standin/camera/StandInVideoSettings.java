/*
 * Stand-in camera part (a device): not part of the app. The camera's video settings on its UDP
 * command port, which answer the app's JSON commands (NetWorkActivity.cmdR with Protocol's
 * CWJSONGetVideo / CWJSONSetVideo, read-modify-written by MoreActivity's defog and strong-light
 * toggles). Written from the app's own client code (Protocol, BaseParam, CWJSONSetVideo).
 */
package standin.camera;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * {@code {"Cmd":"GetVideo","Channel":c}} is answered with the envelope and the current settings in
 * {@code body}; {@code {"Cmd":"SetVideo","Channel":c,"body":{...}}} takes the body's known fields
 * and answers like GetVideo. Other JSON gets no answer.
 */
public class StandInVideoSettings {
    private volatile int dayToNightModel = 0;
    private volatile int hlcStrength = 0;
    private volatile int defogStrength = 0;
    private volatile int setCount = 0;

    public StandInVideoSettings setHlcStrength(int v) { hlcStrength = v; return this; }
    public StandInVideoSettings setDefogStrength(int v) { defogStrength = v; return this; }
    public int hlcStrength() { return hlcStrength; }
    public int defogStrength() { return defogStrength; }
    /** Number of SetVideo commands taken. */
    public int setCount() { return setCount; }

    /** The reply to one datagram's text, or null to stay silent. */
    public synchronized byte[] answer(String text) {
        JsonObject command;
        try {
            command = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        String cmd = command.has("Cmd") ? command.get("Cmd").getAsString() : "";
        if (cmd.equals("SetVideo") && command.has("body") && command.get("body").isJsonObject()) {
            JsonObject body = command.getAsJsonObject("body");
            dayToNightModel = intOr(body.get("DayToNightModel"), dayToNightModel);
            hlcStrength = intOr(body.get("HlcStrength"), hlcStrength);
            defogStrength = intOr(body.get("DefogStrength"), defogStrength);
            setCount++;
        } else if (!cmd.equals("GetVideo")) {
            return null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("DayToNightModel", dayToNightModel);
        body.addProperty("HlcStrength", hlcStrength);
        body.addProperty("DefogStrength", defogStrength);
        JsonObject reply = new JsonObject();
        reply.addProperty("Cmd", cmd);
        reply.add("Channel", command.get("Channel"));
        reply.add("body", body);
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int intOr(JsonElement e, int fallback) {
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : fallback;
    }
}
