package app.cast.core.dlna;

import app.dlna.CastController;
import app.dlna.DeviceConnectedNotifier;

import com.selvaro.icastsdk.capture.ConnectResultListener;
import com.selvaro.icastsdk.capture.MirClientService;
import com.selvaro.icastsdk.data.DeviceInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that the receiver answers on its command port, off the main thread, then reports the
 * outcome to the controller's connect listeners on the controller's handler.
 */
public class ConnectDeviceTask implements Runnable {
        public final CastController controller;
        public final DeviceInfo device;

        public ConnectDeviceTask(CastController controller, DeviceInfo device) {
            this.controller = controller;
            this.device = device;
        }

        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(device.getDeviceIP(), MirClientService.COMMAND_PORT), 3000);
                    } catch (final IOException e) {
                        controller.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (ConnectResultListener listener : controller.connectListeners) {
                                    listener.onConnectError(e);
                                }
                            }
                        });
                        return;
                    }
                    controller.handler.post(new DeviceConnectedNotifier(controller, device));
                }
            }).start();
        }
    }
