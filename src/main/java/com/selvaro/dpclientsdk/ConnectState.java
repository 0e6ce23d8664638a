/*
 * Connection states passed to the request and response channel callbacks.
 */
package com.selvaro.dpclientsdk;

public enum ConnectState {
	ERROR,
	CONNECT,
	DISCONNECT
}
