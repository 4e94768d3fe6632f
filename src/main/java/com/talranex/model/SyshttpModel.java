/*
 * Builds a GET URL from the given URL and parameters and queues it on the shared MJCamera client.
 * The reply then goes back to whichever handler is registered under the request's tag. The
 * tag-to-handler map is shared between the callers and the OkHttp callback thread, so every access
 * takes the object's lock. The handler is looked up only when the reply arrives, so a screen that
 * unregisters before then gets nothing.
 */
package com.talranex.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talranex.common.camera.MJCamera;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends HTTP GET requests for registered screens. A reply goes to the handler registered under the
 * same tag as message 80 with a Bundle holding "url" (the request's URL as given) and "data" (the
 * reply body); a failure goes as message 10.
 */
public class SyshttpModel {
    public static final int MSG_SUCCESS = 80;
    public static final int MSG_FAIL = 10;

    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    public synchronized void register(String tag, Handler handler) {
        handlers.put(tag, handler);
    }

    public synchronized void unregister(String tag) {
        handlers.remove(tag);
    }

    /**
     * Synchronized because the OkHttp callback thread reads the map while screens register and
     * unregister on other threads.
     */
    private synchronized Handler handler(String tag) {
        return handlers.get(tag);
    }

    public void send(final String tag, final String url, List<NameValuePair> parameters) {
        // A URL that does not parse fails at once, on the caller's thread, before any request is
        // made.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            reply(tag, MSG_FAIL, null);
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (parameters != null) {
            for (NameValuePair pair : parameters) {
                builder.addQueryParameter(pair.getName(), pair.getValue());
            }
        }
        Request request = new Request.Builder().url(builder.build()).build();
        MJCamera.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reply(tag, MSG_FAIL, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        reply(tag, MSG_FAIL, null);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    // Reads the whole body into memory; the finally closes the response on every
                    // path.
                    bundle.putString("data", response.body().string());
                    reply(tag, MSG_SUCCESS, bundle);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void reply(String tag, int what, Bundle data) {
        Handler handler = handler(tag);
        // No handler under the tag means the result is dropped silently.
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        if (data != null) {
            message.setData(data);
        }
        handler.sendMessage(message);
    }
}
