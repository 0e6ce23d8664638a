/*
 * Holds what the cast screens show for one found UPnP device: its friendly name and the host of
 * its descriptor URL. It also carries a mutable status, where 1 marks the connected device, and an
 * audio port that defaults to 8080.
 */
package com.selvaro.icastsdk.data;

import org.teleal.cling.model.meta.RemoteDevice;

public class DeviceInfo {
    private String name;
    private String deviceIP;
    private int status;
    /**
     * Stays 8080 unless setAudioPort changes it.
     */
    private int audioPort = 8080;

    public DeviceInfo(RemoteDevice device) {
        this.name = device.getDetails().getFriendlyName();
        // Only the host is kept, so two devices on the same host compare equal by IP.
        this.deviceIP = device.getIdentity().getDescriptorURL().getHost();
    }

    public String getName() {
        return name;
    }

    public String getDeviceIP() {
        return deviceIP;
    }

    public int getStatus() {
        return status;
    }

    /**
     * DeviceAdapter.setConnectDevice writes 1 for the device matching by IP and 0 for all others.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }
}
