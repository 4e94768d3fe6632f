package com.talranex.common.camera;

import com.hezb.hplayer.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the cameras driven by HTTP CGI commands (CHCamera and its siblings).
 */
public class MJCamera {
    protected static final String TAG = "MJCamera";
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public static String cgiUrl(String ip, String name) {
        return "http://" + ip + "/cgi-bin/" + name;
    }

    /**
     * Asks the camera at ip for its stream resolutions; the callback gets the first (current) entry,
     * or null when the camera does not answer.
     */
    public static void getAllStreamResolution(String ip, Function1<String, Unit> callback) {
        Request request = new Request.Builder().url(cgiUrl(ip, "mainresolution_cgi")).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "getAllStreamResolution failed " + e.getMessage());
                callback.invoke(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.isSuccessful() && response.body() != null ? response.body().string() : null;
                callback.invoke(body == null || body.isEmpty() ? null : body.split(",")[0].trim());
                response.close();
            }
        });
    }
}
