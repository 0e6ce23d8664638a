package com.selvaro.icastsdk.capture;

import com.selvaro.icastsdk.data.DeviceInfo;

import java.util.List;

public interface IDeviceInfoCallBack {
    void onDeviceConnectResult(DeviceInfo deviceInfo);

    void onSearchDeviceError();

    void onSearchDeviceComplete(List<DeviceInfo> list);
}
