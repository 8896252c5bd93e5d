/*
 * Decodes an adaptive ANC log response into five 32-bit integers and tags it with the earbud role
 * it came from. getReport joins the decoded values into one line of text. The packet is parsed
 * only when it is exactly 29 bytes long; for any other length every numeric field stays 0 and no
 * exception is thrown.
 */
package com.lorvevel.libanc.model;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class AdaptiveAncLogInfo {
    AgentPartnerEnum Role;
    int VirtualGain1;
    int VirtualGain2;
    int AdaptState;
    int FF_avg;
    int FB_avg;

    public AdaptiveAncLogInfo(AgentPartnerEnum role, byte[] packet) {
        this.Role = role;
        // Five 4-byte fields starting at offset 9 end at 9 + 5 * 4 = 29, so a 29-byte packet holds
        // exactly the header plus these fields.
        if (packet.length == 29) {
            int index = 9;
            // The fields come from bytes 9..12, 13..16, 17..20, 21..24 and 25..28, in that order.
            this.VirtualGain1 = Converter.bytesToInt32(Arrays.copyOfRange(packet, index, index + 4));
            index += 4;
            this.VirtualGain2 = Converter.bytesToInt32(Arrays.copyOfRange(packet, index, index + 4));
            index += 4;
            this.AdaptState = Converter.bytesToInt32(Arrays.copyOfRange(packet, index, index + 4));
            index += 4;
            this.FF_avg = Converter.bytesToInt32(Arrays.copyOfRange(packet, index, index + 4));
            index += 4;
            this.FB_avg = Converter.bytesToInt32(Arrays.copyOfRange(packet, index, index + 4));
        }
    }

    public int getVirtualGain1() {
        return VirtualGain1;
    }

    public int getVirtualGain2() {
        return VirtualGain2;
    }

    public int getAdaptState() {
        return AdaptState;
    }

    public int getFF_avg() {
        return FF_avg;
    }

    public int getFB_avg() {
        return FB_avg;
    }

    public AgentPartnerEnum getRole() {
        return Role;
    }

    /**
     * The fields always appear in the same order and format, e.g. "VirtualGain1: 3, VirtualGain2:
     * 0, AdaptState: 1, FF_avg: 0, FB_avg: 0".
     */
    public String getReport() {
        String ret = "";
        ret = ret + "VirtualGain1: " + VirtualGain1;
        ret = ret + ", VirtualGain2: " + VirtualGain2;
        ret = ret + ", AdaptState: " + AdaptState;
        ret = ret + ", FF_avg: " + FF_avg;
        ret = ret + ", FB_avg: " + FB_avg;
        return ret;
    }
}
