/*
 * Holds the settings for a GATT link: service, transmit and receive characteristic UUIDs, a
 * connection priority and an optional scan record, on top of the address, type and MTU kept by
 * LinkParam. Each constructor passes GATT as the link type and either DEFAULT_MTU or the caller's
 * MTU up to the base class, then stores the UUIDs through init. Constructors that take no UUIDs
 * fall back to the UuidTable defaults.
 */
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

public class GattLinkParam extends LinkParam {

    /**
     * Used whenever no MTU is given; the base class only raises values below 23, so this one is
     * never lowered.
     */
    static final int DEFAULT_MTU = 517;

    UUID ServiceUUID;
    UUID TxUUID;
    UUID RxUUID;
    /**
     * Starts at 1 unless the six-argument constructor or setConnectionPriority replaces it.
     */
    int ConnPriority = 1;
    /**
     * Null unless the object was built with the scanRecord constructor.
     */
    byte[] ScanRecord;

    public GattLinkParam(String btAddr) {
        super(btAddr, LinkTypeEnum.GATT, DEFAULT_MTU);
        init(UuidTable.LORVEVEL_GATT_SERVICE_UUID, UuidTable.LORVEVEL_GATT_TX_UUID, UuidTable.LORVEVEL_GATT_RX_UUID);
    }

    public GattLinkParam(String btAddr, UUID serviceUUID, UUID characTxUUID, UUID characRxUUID) {
        super(btAddr, LinkTypeEnum.GATT, DEFAULT_MTU);
        init(serviceUUID, characTxUUID, characRxUUID);
    }

    public GattLinkParam(String btAddr, UUID serviceUUID, UUID characTxUUID, UUID characRxUUID, int mtu) {
        super(btAddr, LinkTypeEnum.GATT, mtu);
        init(serviceUUID, characTxUUID, characRxUUID);
    }

    public GattLinkParam(String btAddr, UUID serviceUUID, UUID characTxUUID, UUID characRxUUID, int mtu, int connPriority) {
        super(btAddr, LinkTypeEnum.GATT, mtu);
        ConnPriority = connPriority;
        init(serviceUUID, characTxUUID, characRxUUID);
    }

    public GattLinkParam(String btAddr, byte[] scanRecord) {
        super(btAddr, LinkTypeEnum.GATT, DEFAULT_MTU);
        ScanRecord = scanRecord;
        init(UuidTable.LORVEVEL_GATT_SERVICE_UUID, UuidTable.LORVEVEL_GATT_TX_UUID, UuidTable.LORVEVEL_GATT_RX_UUID);
    }

    void init(UUID serviceUUID, UUID characTxUUID, UUID characRxUUID) {
        ServiceUUID = serviceUUID;
        TxUUID = characTxUUID;
        RxUUID = characRxUUID;
    }

    public UUID getServiceUUID() {
        return ServiceUUID;
    }

    public UUID getTxUUID() {
        return TxUUID;
    }

    public UUID getRxUUID() {
        return RxUUID;
    }

    public int getConnPriority() {
        return ConnPriority;
    }

    public byte[] getScanRecord() {
        return ScanRecord;
    }

    public void setConnectionPriority(int connPriority) {
        ConnPriority = connPriority;
    }
}
