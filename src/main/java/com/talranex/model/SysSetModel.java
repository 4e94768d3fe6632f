package com.talranex.model;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.Map;

/** Screens register a handler under their name to hear setting changes; notify tells them all. */
public class SysSetModel {
    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    public synchronized void register(String tag, Handler handler) {
        handlers.put(tag, handler);
    }

    public synchronized void unregister(String tag) {
        handlers.remove(tag);
    }

    /** Sends a message with what and obj to every registered handler. */
    public synchronized void notify(int what, Object obj) {
        for (Handler handler : handlers.values()) {
            Message message = handler.obtainMessage(what, obj);
            handler.sendMessage(message);
        }
    }
}
