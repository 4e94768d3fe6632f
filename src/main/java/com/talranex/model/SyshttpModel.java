package com.talranex.model;

import android.os.Bundle;
import android.os.Handler;

import com.talranex.common.tools.ThreadManager;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP GET requests for registered screens: the reply goes to the handler registered under the
 * request's tag as message 80 with a Bundle of "url" (as given) and "data" (the body), a failure as
 * message 10. (Minimal form; the camera-command issue brings the full one.)
 */
public class SyshttpModel {
    private final Map<String, Handler> handlers = new HashMap<>();

    public synchronized void register(String tag, Handler handler) {
        handlers.put(tag, handler);
    }

    public synchronized void unregister(String tag) {
        handlers.remove(tag);
    }

    private synchronized Handler handler(String tag) {
        return handlers.get(tag);
    }

    public void send(final String tag, final String url, final List<NameValuePair> parameters) {
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                Handler handler = handler(tag);
                try {
                    StringBuilder full = new StringBuilder(url);
                    if (parameters != null) {
                        for (NameValuePair pair : parameters) {
                            full.append(full.indexOf("?") < 0 ? '?' : '&')
                                    .append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(full.toString()).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            body.write(buffer, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    if (handler != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("data", body.toString("UTF-8"));
                        android.os.Message message = handler.obtainMessage(80);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(10);
                    }
                }
            }
        });
    }
}
