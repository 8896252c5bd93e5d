/*
 * SPP link settings: a fixed MTU of 1100, which passes the base floor unchanged, plus a service
 * UUID that defaults to UuidTable.LORVEVEL_SPP_UUID.
 */
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

public class SppLinkParam extends LinkParam {

    UUID SppUUID;

    public SppLinkParam(String btAddr) {
        super(btAddr, LinkTypeEnum.SPP, 1100);
        SppUUID = UuidTable.LORVEVEL_SPP_UUID;
    }

    public SppLinkParam(String btAddr, UUID serviceUUID) {
        super(btAddr, LinkTypeEnum.SPP, 1100);
        SppUUID = serviceUUID;
    }

    public UUID getSppUUID() {
        return SppUUID;
    }
}
