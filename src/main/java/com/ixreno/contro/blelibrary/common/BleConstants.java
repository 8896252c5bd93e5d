/*
 * Shared constants for the BLE link: GATT service and characteristic UUIDs, plus single-byte
 * markers and command codes for a firmware upgrade exchange.
 */
package com.ixreno.contro.blelibrary.common;

import java.util.UUID;

public class BleConstants {

    public static final UUID RX_SERVICE_UUID = UUID.fromString("19200d0c-0b0a-0908-0706-050403020100");
    public static final UUID RX_CHAR_UUID = UUID.fromString("19210d0c-0b0a-0908-0706-050403020100");
    public static final UUID TX_CHAR_UUID = UUID.fromString("19210d0c-0b0a-0908-0706-050403020100");

    /**
     * This UUID and the two below follow the Bluetooth base UUID form, so only their first 32 bits
     * differ from one another.
     */
    public static final UUID DEVICE_UUID = UUID.fromString("00000fb0-0000-1000-8000-00805f9b34fb");

    public static final UUID BLE_YDS_UUID = UUID.fromString("0000fbc0-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_YDS_UUID_HUAJING = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

    /**
     * The (byte) casts matter for values above 0x7F, because Java's byte is signed: 0xCB is stored
     * as -53, which equals a received byte 0xCB but not the int literal 0xCB.
     */
    public static final byte PROTOCOL_MARK = (byte) 0xCB; // 协议标记
    public static final byte FIRMWARE_UPGRADE_COMMAND = (byte) 0x01; // 命令控制
    public static final byte FIRMWARE_UPGRADE_START = (byte) 0x10; // 升级启动
    public static final byte FIRMWARE_UPGRADE_ECHO = (byte) 0x11; // 收到数据回显应答，表示发送数据成功
    public static final byte FIRMWARE_UPGRADE_REQUST = (byte) 0x12;//请求指令
    public static final byte FIRMWARE_UPGRADE_REQURN = (byte) 0x13;//回复指令

}
