/*
 * Keeps the app's process network traffic bound to the camera's Wi-Fi network on Android 10 and
 * later. The first resume() records the SSID the device is connected to. The session then watches
 * Wi-Fi networks and binds the process to the one whose link address matches the current Wi-Fi IP.
 * When that network disappears it retries on a fixed schedule, and finally shows a dialog that
 * leads to Wi-Fi settings. A successful rebind after a loss runs the `restored` callback so
 * playback sockets can be rebuilt; pause() and close() undo the binding and the observation.
 */
package com.talranex.common.network.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.rendaren.ipc.R;

/** Owns the Android 10+ process network binding for one camera Wi-Fi SSID. */
public final class CameraWifiSession {
    /**
     * Delays in milliseconds between checks after the camera network is lost. The retry counter
     * indexes this array, so there are three retries before the reconnect dialog appears.
     */
    private static final long[] RETRY_DELAYS = {2_000L, 5_000L, 10_000L};
    /**
     * Set while some session is resumed and observing, and cleared only by that same session's
     * pause(). It is volatile because other threads may ask managesWifiBinding().
     */
    private static volatile CameraWifiSession foregroundSession;

    public static boolean managesWifiBinding() {
        return foregroundSession != null;
    }
    private final Activity activity;
    private final Runnable restored;
    private final ConnectivityManager connectivity;
    private final WifiManager wifi;
    /**
     * Network callbacks arrive off the main thread and are re-posted here, so checkNetwork and the
     * retries run on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback callback;
    private Network bound;
    private AlertDialog dialog;
    private String ssid;
    /**
     * Set by the first resume() even when no SSID could be captured; after that the capture is
     * never tried again for this instance.
     */
    private boolean initialized;
    private boolean active;
    private boolean lost;
    /**
     * Never reset in this class, so the reconnect dialog appears at most once per session.
     */
    private boolean prompted;
    private int retries;
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // Trace after a loss detected at time 0: checks run at 2 s, then 7 s, then 17 s, and
            // then scheduleRetry finds retries equal to 3 and shows the dialog. Each new delay is
            // scheduled only while the network is still lost.
            if (active && lost) {
                boolean failed = lost;
                checkNetwork();
                if (failed && lost) scheduleRetry();
            }
        }
    };

    public CameraWifiSession(Activity activity, Runnable restored) {
        this.activity = activity;
        this.restored = restored;
        this.connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void resume() {
        // Does nothing below Android 10, when already active, or when either system service is
        // missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || active || connectivity == null || wifi == null) return;
        try {
            if (!initialized) {
                initialized = true;
                Network current = connectivity.getBoundNetworkForProcess();
                NetworkCapabilities capabilities = current == null
                        ? null : connectivity.getNetworkCapabilities(current);
                // If the process is already bound to a network that is not Wi-Fi, the session
                // leaves it alone and never becomes active.
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return;
                WifiInfo info = wifi.getConnectionInfo();
                // A zero IP address or an unknown SSID means there is no usable Wi-Fi connection
                // to remember.
                if (info == null || info.getIpAddress() == 0 || info.getSSID() == null
                        || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
                    return;
                }
                ssid = info.getSSID();
            }
            if (ssid == null) return;
            active = true;
            foregroundSession = this;
            // A fresh callback is made on each resume. The identity check in changed() drops
            // events still queued from a callback that pause() has since unregistered.
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { changed(); }
                @Override public void onLost(Network network) { changed(); }
                @Override public void onLinkPropertiesChanged(
                        Network network, LinkProperties properties) { changed(); }

                private void changed() {
                    final ConnectivityManager.NetworkCallback source = this;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ignore events from a callback that has since been replaced
                            if (active && source == callback) checkNetwork();
                        }
                    });
                }
            };
            // Removing the INTERNET capability lets the request also match Wi-Fi networks that
            // have no internet access.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivity.registerNetworkCallback(request, callback);
            // If the session was paused while lost, checkNetwork will not start a new retry chain
            // because `lost` is already true. This starts it instead, continuing from the retry
            // count left before the pause.
            boolean reconnecting = lost;
            checkNetwork();
            if (reconnecting && lost) scheduleRetry();
        } catch (RuntimeException e) {
            // Undoes any partial registration, so a later resume() can try again.
            Log.w("CameraWifiSession", "Cannot observe camera Wi-Fi", e);
            pause();
        }
    }

    /**
     * Returns the network only when the device is on the remembered SSID with a nonzero IP. It
     * then searches all Wi-Fi networks for one whose link addresses include that IP in dotted
     * form, as produced by Formatter.formatIpAddress.
     */
    private Network findTarget() {
        WifiInfo current = wifi.getConnectionInfo();
        if (current == null || !ssid.equals(current.getSSID()) || current.getIpAddress() == 0) return null;
        String address = Formatter.formatIpAddress(current.getIpAddress());
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            LinkProperties properties = connectivity.getLinkProperties(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || properties == null) continue;
            for (LinkAddress link : properties.getLinkAddresses()) {
                if (address.equals(link.getAddress().getHostAddress())) return network;
            }
        }
        return null;
    }

    /**
     * A failed match or a failed bind counts as lost. Only the first failure starts the retry
     * chain, with the counter reset to zero.
     */
    private void checkNetwork() {
        if (!active || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Network target = findTarget();
            if (target != null && connectivity.bindProcessToNetwork(target)) {
                // `restored` fires only when recovering from a loss or when moving to a different
                // network. The first bind of a session, with `bound` null and not lost, does not
                // fire it.
                boolean changed = lost || bound != null && !bound.equals(target);
                bound = target;
                lost = false;
                handler.removeCallbacks(retry);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (changed) {
                    Log.i("CameraWifiSession", "Camera network restored; recreate playback sockets");
                    restored.run();
                }
                return;
            }
            if (!lost) {
                lost = true;
                retries = 0;
                scheduleRetry();
            }
        } catch (SecurityException e) {
            // Missing permission skips the retries and goes straight to the reconnect dialog.
            Log.w("CameraWifiSession", "Wi-Fi permission unavailable", e);
            showReconnect();
        }
    }

    private void scheduleRetry() {
        // Clearing first keeps at most one pending retry.
        handler.removeCallbacks(retry);
        if (retries >= RETRY_DELAYS.length) {
            showReconnect();
            return;
        }
        handler.postDelayed(retry, RETRY_DELAYS[retries++]);
    }

    /**
     * The dialog is kept in `dialog` so that a later successful bind or pause() can dismiss it.
     * Cancel only closes it.
     */
    private void showReconnect() {
        if (!active || prompted || activity.isFinishing() || activity.isDestroyed()) return;
        prompted = true;
        dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.camera_wifi_reconnect_message, ssid))
                .setPositiveButton(R.string.camera_wifi_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface ignored, int which) {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (RuntimeException e) {
                            Toast.makeText(activity, R.string.camera_wifi_settings_unavailable,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Unbinds only when the process is still bound to this session's network, so a binding made
     * elsewhere is not cleared. `bound` and `lost` are kept, letting the next resume() detect a
     * changed or still-missing network.
     */
    public void pause() {
        active = false;
        if (foregroundSession == this) foregroundSession = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && bound != null
                && bound.equals(connectivity.getBoundNetworkForProcess())) {
            connectivity.bindProcessToNetwork(null);
        }
        // Drops pending retries and any callback events already posted to the handler.
        handler.removeCallbacksAndMessages(null);
        if (callback != null) {
            try { connectivity.unregisterNetworkCallback(callback); }
            catch (IllegalArgumentException ignored) {}
            callback = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Also forgets the bound network, so a later bind is not compared against it.
     */
    public void close() {
        pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && bound != null
                && bound.equals(connectivity.getBoundNetworkForProcess())) {
            connectivity.bindProcessToNetwork(null);
        }
        bound = null;
    }
}
