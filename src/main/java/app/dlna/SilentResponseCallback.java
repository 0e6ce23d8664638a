/*
 * Receives connection state and text or byte commands from the client SDK and discards every one;
 * the MirClientService argument is not kept.
 */
package app.dlna;

import com.selvaro.dpclientsdk.ConnectState;
import com.selvaro.dpclientsdk.ResponseCallback;
import com.selvaro.icastsdk.capture.MirClientService;

public class SilentResponseCallback implements ResponseCallback {
    public SilentResponseCallback(MirClientService service) {
    }

    @Override
    public void onCommand(byte[] data) {

    }

    @Override
    public void onCommand(String message) {

    }

    @Override
    public void onConnectState(ConnectState connectState) {
    }
}
