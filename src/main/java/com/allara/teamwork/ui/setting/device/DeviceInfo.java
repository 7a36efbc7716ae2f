package com.allara.teamwork.ui.setting.device;

/**
 * One device signed in to the user's account, as listed by "api/device/list".
 */
public class DeviceInfo {
    private final int deviceId;
    private final String deviceName;
    private final String deviceModel;
    private final String udId;
    private final long createDate;
    private final long lastActivity;
    private final String clientType;
    private final int clientTypeInt;
    private final String os;
    private final String version;
    private final String appVersion;
    private final String lang;
    private final boolean online;
    private final boolean authorized;
    private final boolean block;
    private final boolean wiped;

    public DeviceInfo(int deviceId, String deviceName, String deviceModel, String udId, long createDate,
                      long lastActivity, String clientType, int clientTypeInt, String os, String version,
                      String appVersion, String lang, boolean online, boolean authorized, boolean block,
                      boolean wiped) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
        this.udId = udId;
        this.createDate = createDate;
        this.lastActivity = lastActivity;
        this.clientType = clientType;
        this.clientTypeInt = clientTypeInt;
        this.os = os;
        this.version = version;
        this.appVersion = appVersion;
        this.lang = lang;
        this.online = online;
        this.authorized = authorized;
        this.block = block;
        this.wiped = wiped;
    }
}
