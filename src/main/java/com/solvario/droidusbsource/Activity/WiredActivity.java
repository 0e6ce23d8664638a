package com.solvario.droidusbsource.Activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selvaro.droidusbsource.Logger;
import com.selvaro.droidusbsource.PhoneSourceService;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by the accessory attach. Binds PhoneSourceService and starts it with the wired phone
 * number and group, asks for the capture consent once the accessory is connected (status 0),
 * hands the answer to the service, and passes every service status on to the WireListeners.
 */
public class WiredActivity extends Activity {
    private static final String TAG = "WiredActivity";

    public interface WireListener {
        void WireListener(int status);
    }

    static final List<WireListener> wireListeners = new ArrayList<>();

    public static void registerWireListener(WireListener listener) {
        wireListeners.add(listener);
    }

    PhoneSourceService mService;

    private final Logger mLogger = new Logger() {
        @Override
        public void log(String message) {
            Log.d(TAG, message);
        }

        @Override
        public void logError(String message) {
            Log.e(TAG, message);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((PhoneSourceService.LocalBinder) service).getService();
            SharedPreferences pref = getSharedPreferences("CastSettings", Context.MODE_PRIVATE);
            mService.setPhoneNumberGroup(
                    pref.getInt(CastSettingsActivity.MOBILE_NUMBER_ITEM + CastSettingsActivity.WIRED_SETTINGS, 0),
                    pref.getInt(CastSettingsActivity.MOBILE_GROUP_ITEM + CastSettingsActivity.WIRED_SETTINGS, 0));
            mService.sigPhoneServiceNotify.connect(WiredActivity.this, "onPhoneServiceNotify");
            mService.start(mLogger);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, PhoneSourceService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Slot of sigPhoneServiceNotify.
     */
    public void onPhoneServiceNotify(int status) {
        if (status == 0) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), PhoneSourceService.RECORD_REQUEST_CODE);
        }
        for (WireListener listener : wireListeners) {
            listener.WireListener(status);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PhoneSourceService.RECORD_REQUEST_CODE && mService != null) {
            mService.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            mService.sigPhoneServiceNotify.disconnectReceiver(this);
        }
        unbindService(mConnection);
        super.onDestroy();
    }
}
