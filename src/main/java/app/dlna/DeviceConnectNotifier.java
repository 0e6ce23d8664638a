/*
 * Runnable that tells every registered IDeviceInfoCallBack about one newly found device;
 * DeviceDiscoveryTask posts it to the controller's handler so the callbacks run on that handler's
 * thread.
 */
package app.dlna;

import com.selvaro.icastsdk.capture.IDeviceInfoCallBack;
import com.selvaro.icastsdk.data.DeviceInfo;

public class DeviceConnectNotifier implements Runnable {
        public final CastController controller;
        public final DeviceInfo device;

        public DeviceConnectNotifier(CastController controller, DeviceInfo device) {
            this.controller = controller;
            this.device = device;
        }

        @Override
        public void run() {
            for(IDeviceInfoCallBack callback : controller.callbacks) {
                callback.onDeviceConnectResult(this.device);
            }
        }
    }
