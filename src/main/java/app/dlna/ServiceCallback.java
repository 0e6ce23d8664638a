package app.dlna;

import app.cast.render.ScreenCutter;

import com.selvaro.icastsdk.capture.MirClientService;

/**
 * The service's screenshot listener.
 */
public class ServiceCallback implements ScreenCutter.OnCutScreenListener {
    public final MirClientService service;

    public ServiceCallback(MirClientService service) {
        this.service = service;
    }
}
