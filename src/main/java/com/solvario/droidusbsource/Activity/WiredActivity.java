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
import com.selvaro.droidusbsource.MediaControlBrocastFactory;
import com.selvaro.droidusbsource.PhoneSourceService;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by the accessory attach. Binds PhoneSourceService and starts it with the wired phone
 * number and group, asks for the capture consent once the accessory is connected (status 0),
 * hands a granted consent to the service (started, so the cast outlives this screen) or ends the
 * link on a refusal, then finishes. It stays the service's listener until the next attach: every
 * status goes on to the WireListeners, and a sink that stops answering (3, 5) ends the cast.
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
            // One listener at a time: the one a finished WiredActivity left is replaced.
            mService.sigPhoneServiceNotify.disconnectAll();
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
        if (status == MediaControlBrocastFactory.EVENT_ID_DEVICE_START) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), PhoneSourceService.RECORD_REQUEST_CODE);
        }
        for (WireListener listener : wireListeners) {
            listener.WireListener(status);
        }
        if (status == MediaControlBrocastFactory.EVENT_ID_DEVICE_DISCONNECTED || status == MediaControlBrocastFactory.EVENT_ID_DEVICE_IO_ERROR) {
            mService.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PhoneSourceService.RECORD_REQUEST_CODE && mService != null) {
            if (resultCode == RESULT_OK) {
                startService(new Intent(this, PhoneSourceService.class));
                mService.onActivityResult(requestCode, resultCode, data);
            } else {
                mService.disconnect();
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }
}
