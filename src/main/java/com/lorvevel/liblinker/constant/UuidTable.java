package com.lorvevel.liblinker.constant;

import java.util.UUID;

/**
 * Default UUIDs of the links. The SPP one is the RACE service the app opens; the GATT service and
 * characteristic UUIDs are not named anywhere in the project (the app never links over GATT), so
 * these defaults are the same family as the SPP one. The descriptor is the standard Client
 * Characteristic Configuration descriptor.
 */
public class UuidTable {
    public static final UUID LORVEVEL_SPP_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF");
    public static final UUID LORVEVEL_GATT_SERVICE_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEE00");
    public static final UUID LORVEVEL_GATT_TX_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEE01");
    public static final UUID LORVEVEL_GATT_RX_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEE02");
    public static final UUID SPEC_GATT_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
