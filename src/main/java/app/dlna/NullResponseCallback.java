/*
 * ResponseCallback that ignores connection state changes and both text and byte commands; the
 * MirClientService passed in is not stored.
 */
package app.dlna;

import com.selvaro.dpclientsdk.ConnectState;
import com.selvaro.dpclientsdk.ResponseCallback;
import com.selvaro.icastsdk.capture.MirClientService;

public class NullResponseCallback implements ResponseCallback {

    public NullResponseCallback(MirClientService service) {
    }

    @Override
    public void onConnectState(ConnectState connectState) {
    }

    @Override
    public void onCommand(String message) {
    }

    @Override
    public void onCommand(byte[] data) {
    }
}
