/*
 * Base link settings shared by GATT and SPP parameters: the target address, the link type and the
 * MTU, with the address replaceable after construction.
 */
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

public class LinkParam {

    String LinkAddress;
    LinkTypeEnum LinkType;
    int Mtu;

    public LinkParam(String btAddr, LinkTypeEnum linkType, int mtu) {
        LinkAddress = btAddr;
        LinkType = linkType;
        // The MTU is floored at 23 with no upper cap, so 0 becomes 23 and 600 stays 600.
        if (mtu < 23) {
            Mtu = 23;
        } else {
            Mtu = mtu;
        }
    }

    public void updateLinkAddress(String btAddr) {
        LinkAddress = btAddr;
    }

    public String getLinkAddress() {
        return LinkAddress;
    }

    public LinkTypeEnum getLinkType() {
        return LinkType;
    }

    public int getMtu() {
        return Mtu;
    }
}
