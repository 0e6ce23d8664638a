/*
 * Hands the controller's current device list to each callback's onSearchDeviceComplete, then
 * unbinds both services, so a later restartSearch finds no binder and reports an error.
 */
package app.dlna;

import com.selvaro.icastsdk.capture.IDeviceInfoCallBack;

public class SearchCompleteNotifier implements Runnable {
        public final CastController controller;

        public SearchCompleteNotifier(CastController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            for (IDeviceInfoCallBack callback : controller.callbacks) {
                callback.onSearchDeviceComplete(controller.devices);
            }
            controller.unbindServices();
        }
    }
