/*
 * Prepares a 17-byte buffer for an equalizer value list, with bytes 0–6 and 13–16 set to fixed
 * values and bytes 7–12 left at zero.
 */
package com.telrotra.contro.gearphone.module.main.bt;

import android.content.Context;

import java.util.List;

public class BleSend {
    public  void sendCCT(Context context ,List<Integer> eqList){
        byte bs[] = new byte[17];
        bs[0] =(byte) 0xff;
        bs[1] =(byte) 0xff;
        bs[2] =(byte) 0xff;
        bs[3] =(byte) 0xff;
        bs[4] =(byte) 0xff;
        bs[5] =(byte) 0xff;
        bs[6] =(byte) 0xff;
        bs[13] =(byte) 0xff;
        bs[14] =(byte) 0x10;
        bs[15] =(byte) 0xff;
        bs[16] =(byte) 0xd0;

    }
}
