package com.solvario.droidusbsource.Utils;

import com.selvaro.icastsdk.capture.MirClientService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's capture service: casts through MirClientService and tells the registered listeners
 * when the wireless display comes up (WIRELESS_DISPLAY_CREATE) or ends (0).
 */
public class DefaultScreenCaptureService extends MirClientService {
    public static final int WIRELESS_DISPLAY_CREATE = 1;

    public static List<WirelessDisplayListener> listeners = new ArrayList<>();

    public interface WirelessDisplayListener {
        void WirelessDisplayListener(int status);
    }

    public static void registerWirelessDisplayListener(WirelessDisplayListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onDisplayStateChanged(int state) {
        for (WirelessDisplayListener listener : listeners) {
            listener.WirelessDisplayListener(state);
        }
    }
}
