/*
 * Provides app-independent device helpers: the telephony device id, the Wi-Fi MAC, a Wi-Fi
 * connectivity check, and a per-app device key. getDeviceKey tries a stored key first, then the
 * device id, then the MAC, then a random UUID. It saves whichever value it picks in
 * SharedPreferences.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * app无关的设备级别的工具方法
 */
public class DeviceUtil {

    public static String getDeviceId(Context applicationContext) {
        TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns "unknown" when no telephony service exists. Otherwise it returns whatever
        // getDeviceId gives, which may be null.
        return tm == null ? "unknown" : tm.getDeviceId();
    }

    public static String getWifiMac(Context context) {
        String wifiMac = "";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // Any failure here, including a missing Wi-Fi service, is swallowed and leaves the
            // empty string, which checkDeviceKey rejects.
            wifiMac = info.getMacAddress();
        } catch (Exception e) {
            // do nothing
        }
        return wifiMac;
    }

    public static String getDeviceKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        String key = sp.getString("device_key", "");
        // A stored value that passes the check is reused without querying the device again.
        if (!checkDeviceKey(key)) {
            key = getDeviceId(context);
            if (!checkDeviceKey(key)) {
                key = getWifiMac(context);
            }
            if (!checkDeviceKey(key)) {
                key = UUID.randomUUID().toString();
            }
            // Saved only when a new key is chosen, so a random UUID stays stable across later
            // calls.
            sp.edit().putString("device_key", key).commit();
        }
        // The package name is prepended to the returned value but not stored, so each app on the
        // device gets a distinct key.
        return context.getPackageName() + key;
    }

    private static boolean checkDeviceKey(String key) {
        // Rejects null or empty values, values shorter than 6 characters, the all-zero MAC and the
        // one fixed MAC that Android 6 and later report to every app.
        return !"00:00:00:00:00:00".equals(key) && !"02:00:00:00:00:00".equals(key) && !TextUtils.isEmpty(key) && !(key.length() < 6);
    }

    /**
     * 判断是否为WIFI网络态
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Reflects only the Wi-Fi network entry; the connection state of other network types is
        // not checked.
        return wifiNetworkInfo.isConnected();
    }
}
