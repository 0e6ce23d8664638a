/*
 * Runnable that reports a successful connection to one device to each ConnectResultListener in the
 * controller's connectListeners, in registration order, on whatever thread runs it.
 */
package app.dlna;

import com.selvaro.icastsdk.capture.ConnectResultListener;
import com.selvaro.icastsdk.data.DeviceInfo;

public class DeviceConnectedNotifier implements Runnable {
        public final CastController controller;
        public final DeviceInfo device;

        public DeviceConnectedNotifier(CastController controller, DeviceInfo device) {
            this.controller = controller;
            this.device = device;
        }

        @Override
        public void run() {
            for (ConnectResultListener listener : controller.connectListeners) {
                listener .onConnectSuccess(this.device);
            }
        }
    }
