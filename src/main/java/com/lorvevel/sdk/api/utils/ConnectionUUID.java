package com.lorvevel.sdk.api.utils;

import java.util.UUID;

/**
 * Devices and phones communicate using UUIDs over Bluetooth.
 */
public class ConnectionUUID {
    /**
     * Each constructor fills only its own set, so either the SPP UUID or the three BLE UUIDs are
     * null.
     */
    private UUID SppUUID;

    private UUID BleServiceUUID;
    private UUID BleTxUUID;
    private UUID BleRxUUID;


    /**
     * To connect the device by SPP, we need to pass the SPP UUID to the Android device.
     */
    public ConnectionUUID(UUID sppUUID) {
        // SPP form: the three BLE getters return null for this instance.
        SppUUID = sppUUID;
    }

    /**
     * To connect the device by BLE, we need to pass the BLE UUID to the Android device.
     */
    public ConnectionUUID(UUID bleServiceUUID, UUID bleTxUUID, UUID bleRxUUID) {
        // BLE form: getSppUUID returns null for this instance.
        BleServiceUUID = bleServiceUUID;
        BleTxUUID = bleTxUUID;
        BleRxUUID = bleRxUUID;
    }

    public UUID getSppUUID() {
        return SppUUID;
    }

    public UUID getBleServiceUUID() {
        return BleServiceUUID;
    }

    public UUID getBleTxUUID() {
        return BleTxUUID;
    }

    public UUID getBleRxUUID() {
        return BleRxUUID;
    }


}
