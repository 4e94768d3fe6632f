package com.talranex.model;

/** A phone found by the device search: its address and the name it shows. */
public class DeviceData {
    public String ip;
    public String name;

    public DeviceData(String ip, String name) {
        this.ip = ip;
        this.name = name;
    }
}
