package com.talranex.common.network.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The phone's Wi-Fi: its IP address and the SSID it is connected to. */
public class WifiUtils {
    private final Context context;

    public WifiUtils(Context context) {
        this.context = context;
    }

    /** The first non-loopback address of the wanted family, or "" when there is none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String text = address.getHostAddress();
                        int scope = text.indexOf('%');
                        return scope < 0 ? text : text.substring(0, scope);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** The SSID without its quotes, or "" when Wi-Fi is off or the SSID is hidden from the app. */
    public static String getCurrentWiFiSSID(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    public static String getCurrentWiFiSSIDFromAppContext(Context context) {
        return getCurrentWiFiSSID(context);
    }
}
