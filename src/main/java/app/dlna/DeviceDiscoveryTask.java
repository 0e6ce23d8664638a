/*
 * Turns a newly seen UPnP device into a DeviceInfo, adds it to the controller's device list, then
 * posts a DeviceConnectNotifier so the callbacks hear about it.
 */
package app.dlna;

import android.text.TextUtils;

import com.selvaro.icastsdk.data.DeviceInfo;

import org.teleal.cling.model.meta.RemoteDevice;

public class DeviceDiscoveryTask implements Runnable {
        public final CastController controller;
        public final RemoteDevice device;

        public DeviceDiscoveryTask(CastController controller, RemoteDevice device) {
            this.controller = controller;
            this.device = device;
        }

        @Override
        public void run() {
            if (this.device == null) {
                return;
            }
            DeviceInfo dv = new DeviceInfo(this.device);
            // Only devices whose name begins with one of three fixed prefixes are kept; a null or
            // empty name drops the device.
            if (TextUtils.isEmpty(dv.getName()) ||
                    !(dv.getName().startsWith("SolvaRio") || dv.getName().startsWith("都玩投屏") || dv.getName().startsWith("投屏助手"))) {
                return;
            }
            boolean canAdd = true;
            // Skips a device whose IP is already listed; entries with a null IP never count as
            // duplicates.
            for (DeviceInfo temp : controller.devices) {
                if (temp.getDeviceIP() != null && temp.getDeviceIP().equals(dv.getDeviceIP())) {
                    canAdd = false;
                    break;
                }
            }
            if (!canAdd) {
                return;
            }
            controller.devices.add(dv);
            controller.handler.post(new DeviceConnectNotifier(controller, dv));
        }
    }
