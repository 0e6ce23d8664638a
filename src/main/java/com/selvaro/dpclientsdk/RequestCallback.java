/*
 * Callback for id-tagged commands, as text or bytes, and connection-state changes.
 */
package com.selvaro.dpclientsdk;

public interface RequestCallback {
	void onCommand(int cmd_id, String data);
	void onCommand(int cmd_id, byte[] data);
	void onConnectState(int state_id, ConnectState state);
}
