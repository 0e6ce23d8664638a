/*
 * Callback for untagged text or byte messages and connection-state changes.
 */
package com.selvaro.dpclientsdk;

public interface ResponseCallback {
	void onCommand(String message);
	void onCommand(byte[] data);
	void onConnectState(ConnectState state);
}
