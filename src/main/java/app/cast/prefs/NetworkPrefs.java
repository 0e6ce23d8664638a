/*
 * Stores and reads string settings in one private SharedPreferences file, opened on first use and
 * cached in a static field, and reports the current Wi-Fi network name. Both saveString and
 * getString go through getPrefs, so they share the one cached instance.
 */
package app.cast.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class NetworkPrefs {
    public static SharedPreferences prefs;

    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString(key, value);
        // commit writes synchronously, so the value is stored before the method returns.
        edit.commit();
    }

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("SP_SFICAST_SDK", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getString(Context context, String key) {
        // A missing key yields the empty-string default.
        return getPrefs(context).getString(key, "");
    }

    public static String getWifiSsid(Context context) {
        WifiInfo connectionInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // A null or empty SSID is replaced by a fixed fallback string.
        if (TextUtils.isEmpty(connectionInfo.getSSID())) {
            return "\u672a\u77e5";
        }
        return connectionInfo.getSSID();
    }
}
