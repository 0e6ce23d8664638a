/*
 * Sender-side callback that reports only connection state changes.
 */
package com.selvaro.dpclientsdk;

public interface StreamSourceCallback {
    void onConnectState(ConnectState state);
}
