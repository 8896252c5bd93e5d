/*
 * Describes one remote device as a mutable bean: identifiers, name, battery level, role, audio
 * channel, firmware version, connection preferences and scan time. Each sits in a field reached
 * through a plain getter and setter with no checks. Gson annotations fix the JSON key of each
 * field, and Serializable lets instances travel as Java-serialized objects. Identity rests on the
 * MAC alone: equals and hashCode read only deviceMAC, so two instances that differ in every other
 * field still count as the same device.
 */
package com.lorvevel.sdk.api.device;

import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class LorvevelDevice implements Serializable {

    public void setTargetAddr(String BleAddr)
    {
        TargetAddr = BleAddr;
    }
    public String getTargetAddr()
    {
        return this.TargetAddr;
    }

    public void setDeviceVid(String vid) {
        this.deviceVid = vid;
    }
    public void setDevicePid(String pid) {
        this.devicePid = pid;
    }
    public void setDeviceMid(String mid) {
        this.deviceMid = mid;
    }
    public void setDeviceMAC(String mac) {
        this.deviceMAC = mac;
    }
    public void setDeviceName(String name) {
        this.deviceName = name;
    }
    /**
     * Stored as given with no range check, so getBatteryInfo returns whatever int the caller
     * passed, negative or not.
     */
    public void setBatteryInfo(int batteryInfo) {
        this.batteryInfo = batteryInfo;
    }
    public void setRole(DeviceRole role) {
        this.role = role;
    }
    public void setConnectable(boolean connectable) {
        this.isConnectable = connectable;
    }
    public void setScannedTimestamp(long timestamp) {
        this.scannedTimestamp = timestamp;
    }
    public void setCrc(String crc) {
        this.crc = crc;
    }
    public void setPreferredProtocol(ConnectionProtocol preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }
    public void setApiStrategy(ApiStrategy strategy) {
        this.apiStrategy = strategy;
    }
    public void setDeviceUid(String uid) {
        this.deviceUid = uid;
    }

    public String getDeviceVid() {
        return this.deviceVid;
    }
    public String getDevicePid() {
        return this.devicePid;
    }
    public String getDeviceMid() {
        return this.deviceMid;
    }
    public String getDeviceMAC() {
        return this.deviceMAC;
    }
    public String getDeviceName() {
        return this.deviceName;
    }
    public int getBatteryInfo() {
        return this.batteryInfo;
    }
    public DeviceRole getRole() {
        return this.role;
    }
    public boolean isConnectable() {
        return this.isConnectable;
    }
    public long getScannedTimestamp() {
        return this.scannedTimestamp;
    }
    public String getCrc() {
        return this.crc;
    }
    public ConnectionProtocol getPreferredProtocol() {
        return this.preferredProtocol;
    }
    public ApiStrategy getApiStrategy() {
        return this.apiStrategy;
    }
    public String getDeviceUid() {
        return this.deviceUid;
    }
    public String getFirmwareVer(){
        return this.firmwareVer;
    }
    public void setFirmwareVer(String firmwareVer){
        this.firmwareVer = firmwareVer;
    }
    public AudioChannel getChannel(){
        return this.channel;
    }

    public void setChannel(AudioChannel channel){
        this.channel = channel;
    }

    /**
     * Two devices are equal when their MAC strings are equal, or both null, so a record rebuilt
     * from a later scan with a new name or battery level matches the stored one.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        // Classes must match exactly, so a subclass instance is never equal to a plain
        // LorvevelDevice with the same MAC.
        if (o == null || getClass() != o.getClass()) return false;

        LorvevelDevice that = (LorvevelDevice) o;
        return Objects.equals(deviceMAC, that.deviceMAC);
    }

    /**
     * Hashes only deviceMAC to stay consistent with equals, and a null MAC hashes to 31. Changing
     * the MAC of an instance held in a HashSet or used as a HashMap key leaves it in the wrong
     * bucket, so set the MAC before inserting.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deviceMAC);
    }

    /**
     * Prints only MAC, name, role and channel, so identifiers, battery and protocol fields do not
     * appear in the text.
     */
    @Override
    public String toString(){
        return "LorvevelDevice{deviceMAC='" + deviceMAC + "', deviceName='" + deviceName + "', role=" + role + ", channel=" + channel + "}";
    }

    @SerializedName("isConnectable")private boolean isConnectable;
    @SerializedName("deviceMAC")private String deviceMAC;
    @SerializedName("deviceName")private String deviceName;
    @SerializedName("batteryInfo")private int batteryInfo;
    @SerializedName("role")private DeviceRole role;
    @SerializedName("deviceVid")private String deviceVid;
    @SerializedName("devicePid")private String devicePid;
    @SerializedName("deviceMid")private String deviceMid;
    @SerializedName("deviceUid")private String deviceUid;
    @SerializedName("firmwareVer")private String firmwareVer;
    @SerializedName("crc")private String crc;
    @SerializedName("channel")private AudioChannel channel;
    @SerializedName("scannedTimestamp")private long scannedTimestamp;
    @SerializedName("preferredProtocol")private ConnectionProtocol preferredProtocol;
    @SerializedName("apiStrategy")private ApiStrategy apiStrategy;
    /**
     * Starts as an empty string, so getTargetAddr returns null only if null was passed to
     * setTargetAddr.
     */
    private String TargetAddr = "";

}
