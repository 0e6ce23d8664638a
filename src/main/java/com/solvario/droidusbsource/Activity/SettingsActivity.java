/*
 * Settings menu with two entries that each open CastSettingsActivity. The wired entry passes
 * WIRED_SETTINGS and the wireless entry passes WIRELESS_SETTINGS as the "type" extra, and that
 * activity uses the extra to pick its title and its stored values. The exit button closes the
 * screen.
 */
package com.solvario.droidusbsource.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvario.droidusbsource.R;

public class SettingsActivity extends Activity implements View.OnClickListener {
    Context mContext;
    ImageView exitBtn;

    LinearLayout settingsWired;
    LinearLayout settingsWireless;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mContext = this;

        // setStatusBarColor needs API 21, and the flag lets content draw under the transparent
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = SettingsActivity.this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);

        }

        exitBtn = findViewById(R.id.exit_btn);
        exitBtn.setOnClickListener(this);

        settingsWired = findViewById(R.id.settings_wired);
        settingsWireless = findViewById(R.id.settings_wireless);
        settingsWired.setOnClickListener(this);
        settingsWireless.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.exit_btn:
                finish();
                break;
            case R.id.settings_wired:
                Intent intentWired = new Intent();
                // The "type" extra is the key CastSettingsActivity reads; without it that screen
                // falls back to wired.
                intentWired.putExtra("type", CastSettingsActivity.WIRED_SETTINGS);
                intentWired.setClass(mContext, CastSettingsActivity.class);
                mContext.startActivity(intentWired);
                break;
            case R.id.settings_wireless:
                Intent intentWireless = new Intent();
                // WIRELESS_SETTINGS makes CastSettingsActivity read and write keys ending in "1".
                intentWireless.putExtra("type", CastSettingsActivity.WIRELESS_SETTINGS);
                intentWireless.setClass(mContext, CastSettingsActivity.class);
                mContext.startActivity(intentWireless);
                break;
            default:
                break;
        }
    }
}
