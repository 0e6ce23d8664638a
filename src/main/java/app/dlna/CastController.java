/*
 * Keeps the list of discovered cast devices and the listeners that hear about search and
 * connection events, on top of DlnaConnector's search lifecycle. Discovery and removal edit the
 * devices list, while results and errors reach the callbacks through runnables posted to the
 * inherited handler. It also starts and stops a capture service by intent, passing the receiver IP
 * from serverIp or, when that is empty, from saved network preferences.
 */
package app.dlna;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import app.cast.prefs.NetworkPrefs;
import app.text.StringUtils;

import com.selvaro.icastsdk.capture.ConnectResultListener;
import com.selvaro.icastsdk.capture.IDeviceInfoCallBack;
import com.selvaro.icastsdk.data.DeviceInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.teleal.cling.model.meta.RemoteDevice;

public class CastController extends DlnaConnector {
    public static CastController instance;
    public DeviceInfo selectedDevice;
    public List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Insertion-ordered sets: every notifier calls listeners in the order they were added, and
     * adding the same listener twice has no effect.
     */
    public LinkedHashSet<IDeviceInfoCallBack> callbacks = new LinkedHashSet<>();
    public LinkedHashSet<ConnectResultListener> connectListeners = new LinkedHashSet<>();
    public String serverIp = "";

    public CastController(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void removeDevice(RemoteDevice device) {
        if (device == null) {
            return;
        }
        // Matches by IP only and removes at most one entry; breaking right after remove keeps the
        // for-each iterator from advancing over the modified list, which would throw
        // ConcurrentModificationException.
        for (DeviceInfo info : devices) {
            if (info.getDeviceIP().equals(new DeviceInfo(device).getDeviceIP())) {
                devices.remove(info);
                break;
            }
        }
    }

    @Override
    public void onSearchError() {
        handler.post(new SearchErrorNotifier(this));
    }

    public void notifySearchComplete() {
        handler.post(new SearchCompleteNotifier(this));
    }

    public void startService(Context context, Class<? extends Service> serviceClass) {
        // Below Lollipop nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent captureIntent = new Intent(this.context, serviceClass);
            captureIntent.setAction("START");
            captureIntent.putExtra("serverip", TextUtils.isEmpty(serverIp) ?
                    NetworkPrefs.getString(this.context, "CONNECT_DEVICE_IP") : serverIp);
            // On Android O and later startForegroundService is used, which obliges the started
            // service to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(captureIntent);
            } else {
                context.startService(captureIntent);
            }
        }
    }

    public void stopService(Context context, Class<? extends Service> serviceClass) {
        try {
            Intent captureIntent = new Intent(this.context, serviceClass);
            captureIntent.setAction("STOP");
            context.stopService(captureIntent);
        } catch (Exception | Error ex) {
            android.util.Log.e("STOP_SERVICE", StringUtils.newBuilder("stopForegroundScreenCapture: ").append(ex.getMessage()).toString());
        }
    }
}
