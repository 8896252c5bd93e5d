/*
 * Fills a 17-byte array with constant bytes at indices 0–6 and 13–16, leaving 7–12 at zero.
 */
package com.ixreno.contro.gearphone.module.main.bt;

import android.content.Context;

import java.util.List;

public class BleSend {
    // 只构建一个17字节的命令包，未发送
    public void sendCCT(Context context, List<Integer> eqList) {
        byte[] packet = new byte[17];
        // The cast stores 255 as the signed byte -1, and 208 at index 16 becomes -48.
        packet[0] = (byte) 255;
        packet[1] = (byte) 255;
        packet[2] = (byte) 255;
        packet[3] = (byte) 255;
        packet[4] = (byte) 255;
        packet[5] = (byte) 255;
        packet[6] = (byte) 255;
        packet[13] = (byte) 255;
        packet[14] = (byte) 16;
        packet[15] = (byte) 255;
        packet[16] = (byte) 208;
    }
}
