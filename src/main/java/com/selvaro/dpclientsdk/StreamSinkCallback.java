/*
 * Receiver-side callback for connection state and incoming data chunks.
 */
package com.selvaro.dpclientsdk;

public interface StreamSinkCallback {
    void onConnectState(ConnectState state);
    void onData(int len, byte[] data);
}
