package com.selvaro.icastsdk.capture;

import com.selvaro.icastsdk.data.DeviceInfo;

public interface ConnectResultListener {
    void onConnectSuccess(DeviceInfo info);

    void onConnectError(Exception e);
}
