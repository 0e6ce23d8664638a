/*
 * Runnable that calls onSearchDeviceError on every callback in the controller's set; unlike the
 * completion notifier, it leaves the services bound.
 */
package app.dlna;

import com.selvaro.icastsdk.capture.IDeviceInfoCallBack;

public class SearchErrorNotifier implements Runnable {
        public final CastController controller;

        public SearchErrorNotifier(CastController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            for(IDeviceInfoCallBack callback : controller.callbacks) {
                callback.onSearchDeviceError();
            }
        }
    }
