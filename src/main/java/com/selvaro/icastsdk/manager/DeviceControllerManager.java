/*
 * Wraps one shared CastController and exposes device discovery, connection and screen-capture
 * calls on it. init must run before the other instance methods, since each of them reads the
 * manager field that init sets. findDevice either restarts the search, when both the search and
 * DLNA services are bound, or binds whichever is missing. setConnectDevice records the chosen
 * device, posts a ConnectDeviceTask on the controller's handler and saves the device IP and
 * current Wi-Fi SSID. getConnectDevice reads those saved values back to restore the selection, but
 * only while the phone is on the same network.
 */
package com.selvaro.icastsdk.manager;

import app.dlna.CastController;
import app.cast.core.dlna.ConnectDeviceTask;
import app.cast.prefs.NetworkPrefs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selvaro.icastsdk.capture.ConnectResultListener;
import com.selvaro.icastsdk.capture.IDeviceInfoCallBack;
import com.selvaro.icastsdk.data.DeviceInfo;
import com.selvaro.icastsdk.search.DLNAService;
import com.selvaro.icastsdk.search.DeviceSearchService;

import java.util.List;

/**
 * <pre>
 *     desc   : 设备投屏控制类
 * </pre>
 */
public class DeviceControllerManager {

    /**
     * Stays null until init runs, so calling any other instance method first fails with a
     * NullPointerException.
     */
    public CastController manager;

    public DeviceControllerManager() {}

    /**
     * Returns the instance built when InstanceHolder is first loaded; the public constructor can
     * still create others, and after init they all share the same CastController.
     */
    public static DeviceControllerManager getInstance() {
        return DeviceControllerManager.InstanceHolder.instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Only the first init builds the controller, with the context given then; later calls with
        // a different context keep the first controller and its context.
        if (CastController.instance == null) {
            CastController.instance = new CastController(context);
        }
        manager = CastController.instance;
    }

    /**
     * 添加连接结果回调
     */
    public void addDeviceConnectCallBack(ConnectResultListener connectResultListener) {
        manager.connectListeners.add(connectResultListener);
    }

    /**
     * 添加设备信息回调
     */
    public void addDeviceInfoCallBack(IDeviceInfoCallBack callback) {
        manager.callbacks.add(callback);
    }

    /**
     * 清除，释放资源
     */
    public void destory() {
        // A null token makes the handler drop every pending callback and message; the manager
        // field is not cleared, so later calls still reach the same controller.
        CastController manager = this.manager;
        manager.handler.removeCallbacksAndMessages(null);
        manager.devices.clear();
        manager.callbacks.clear();
        manager.connectListeners.clear();
        manager.unbindServices();
    }

    /**
     * 查找设备
     */
    public void findDevice() {
        CastController manager = this.manager;
        // The list is cleared before either path, so it only fills with devices found by this new
        // search.
        manager.devices.clear();
        if (manager.searchBinder != null && manager.dlnaService != null) {
            // Drops any already scheduled searchRunnable so the restart does not stack a second
            // run on top of it.
            manager.handler.removeCallbacks(manager.searchRunnable);
            manager.restartSearch();
        } else if (manager.context != null) {
            // bind whichever of the two services is not bound yet
            if (manager.searchBinder == null) {
                // When the controller has no context, neither service is bound and the call does
                // nothing beyond clearing the list.
                manager.context.bindService(new Intent(manager.context, DeviceSearchService.class), manager.searchConnection, Context.BIND_AUTO_CREATE);
            }
            if (manager.dlnaService == null) {
                manager.context.bindService(new Intent(manager.context, DLNAService.class), manager.dlnaConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * 查询连接设备
     */
    public DeviceInfo getConnectDevice() {
        CastController manager = this.manager;
        // Returns null unless the saved Wi-Fi name equals the current SSID; for example, a device
        // saved on "HomeNet" is not reported while connected to "Office".
        String connectWifi = NetworkPrefs.getString(manager.context, "CONNECT_DEVICE_WIFI");
        if (connectWifi == null || !connectWifi.equals(NetworkPrefs.getWifiSsid(manager.context))) {
            return null;
        }
        // A cached selection is returned as is; only when it is null is the saved IP matched
        // against the found devices, first match wins, and no match leaves the result null.
        if (manager.selectedDevice == null) {
            String ip = NetworkPrefs.getString(manager.context, "CONNECT_DEVICE_IP");
            if (ip == null) {
                return manager.selectedDevice;
            }
            List<DeviceInfo> devices = manager.devices;
            if (devices != null) {
                for (DeviceInfo device : devices) {
                    if (device.getDeviceIP().equals(ip)) {
                        manager.selectedDevice = device;
                        break;
                    }
                }
            }
        }
        return manager.selectedDevice;
    }

    /**
     * 获取查找设备列表
     */
    public java.util.List<DeviceInfo> getDeviceList() {
        // Returns the controller's own list reference, so callers see it emptied by findDevice and
        // destory.
        return manager.devices;
    }

    /**
     * 开始nfc投屏
     */
    public void startNfcScreenCapture(Context context, DeviceInfo deviceInfo, Class<? extends Service> serviceCls) {
        CastController manager = this.manager;
        // The service is stopped through the caller's context, but the new start below goes
        // through the controller's context.
        manager.stopService(context, serviceCls);
        String deviceIP = deviceInfo.getDeviceIP();
        // Below API 21 the service is only stopped and never restarted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(manager.context, serviceCls);
            intent.setAction("START");
            // The target device IP reaches the service as the "serverip" extra on a "START"
            // action.
            intent.putExtra("serverip", deviceIP);
            // From API 26 a background start must use startForegroundService, and the started
            // service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.context.startForegroundService(intent);
            } else {
                manager.context.startService(intent);
            }
        }
    }

    /**
     * 开始投屏
     */
    public void startScreenCapture(Context context, Class<? extends Service> cls) {
        manager.startService(context,cls);
    }

    /**
     * 停止查找
     */
    public void stopFindDevice() {
        manager.stopFindDevice();
    }

    /**
     * 停止投屏
     */
    public void stopScreenCapture(Context context,Class<? extends Service> cls) {
        manager.stopService(context,cls);
    }

    /**
     * 连接设备
     * @param deviceInfo 连接设备
     */
    public void setConnectDevice(DeviceInfo deviceInfo) {
        CastController manager = this.manager;
        manager.selectedDevice = deviceInfo;
        manager.serverIp = deviceInfo.getDeviceIP();
        // The connect task runs later on the handler, but selectedDevice is set right away.
        manager.handler.post(new ConnectDeviceTask(manager, deviceInfo));
        // These two keys are the ones getConnectDevice reads back; without a context nothing is
        // saved, so the selection is not restored after restart.
        if (manager.context != null) {
            NetworkPrefs.saveString(manager.context, "CONNECT_DEVICE_IP", deviceInfo.getDeviceIP());
            NetworkPrefs.saveString(manager.context, "CONNECT_DEVICE_WIFI", NetworkPrefs.getWifiSsid(manager.context.getApplicationContext()));
        }
    }




    /**
     * The JVM creates the instance lazily, the first time getInstance touches this holder class.
     */
    public static class InstanceHolder {
        public static DeviceControllerManager instance = new DeviceControllerManager();
    }


}
