/*
 * Wraps the private "Settings" preferences file around one boolean key, which defaults to off
 * until it is first written.
 */
package com.solvario.droidusbsource.Layout;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the wireless panel's remote control switch across restarts.
 */
public class SettingsHelper {
    private SharedPreferences pref;

    public SettingsHelper(Context context) {
        pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    public boolean isRemoteControlEnabled() {
        return pref.getBoolean("remote_control", false);
    }

    public void setRemoteControlEnabled(boolean enable) {
        // commit writes synchronously, so the value is on disk before this returns.
        pref.edit().putBoolean("remote_control", enable).commit();
    }

    /**
     * After close, any getter or setter here throws, since pref is gone.
     */
    public void close() {
        pref = null;
    }
}
