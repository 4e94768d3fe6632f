package com.talranex.model;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Screens register a handler under their name and unregister it when they close. (Minimal form;
 * the camera-command issue brings the full one.)
 */
public class SysSetModel {
    private final Map<String, Handler> handlers = new HashMap<>();

    public synchronized void register(String tag, Handler handler) {
        handlers.put(tag, handler);
    }

    public synchronized void unregister(String tag) {
        handlers.remove(tag);
    }
}
