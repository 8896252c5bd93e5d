/*
 * Builds fixed-layout byte frames for light settings and hands each one to the BleProfileManager
 * singleton through sendDataToDevice. Most frames are 17 bytes: seven 0xFF bytes, a two-byte
 * big-endian DMX address, then the method's values, a fixed byte chosen by each method and 0xFF
 * padding. Each int value is cut to its low byte with & 0xff and each short to two bytes.
 * sequenctId is static, shared by every instance, incremented after each frame except sendCctCmd,
 * and read only by getFirmwareData.
 */
package com.ixreno.contro.blelibrary.service;

import android.content.Context;

import com.ixreno.contro.blelibrary.bean.BLE_L1Bean;
import com.ixreno.contro.blelibrary.bean.BLE_L2Bean;
import com.ixreno.contro.blelibrary.tool.Utils;

public class BleSend {
    /**
     * Static, so all BleSend instances share one counter, which getFirmwareData passes into its
     * message.
     */
    private static int sequenctId = 0;
    /**
     *  @Desc 	DMX 地址： 0x00 - 0xFF
     * 第一个颜色调光： 0x0光 - 0x64所有
     * 色温：2500K - 7000K
     */
    public void sendCCT(Context context,short CCT_DMX_Address,int CCT_Brightness,short CCT_ColorTemperature,int CCT_GreenMagenta){
        // Traced for address 0x0012, brightness 80, CCT 5600 and green-magenta 10: bytes 7-8 are
        // 0x00 0x12, byte 9 is 0x50, bytes 10-11 are 0x15 0xE0, byte 12 is 0x0A and byte 14 is
        // 0x10. A brightness of 300 would be sent as 300 & 0xff = 44.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(CCT_DMX_Address>>8&0xff),(byte)(CCT_DMX_Address&0xff),
                (byte)(CCT_Brightness&0xff), (byte)(CCT_ColorTemperature>>8&0xff),(byte)(CCT_ColorTemperature&0xff),(byte)(CCT_GreenMagenta&0xff),
                (byte)0xff,
                (byte)0x10,(byte)0xff,(byte)0xff
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }


    /**
     *
     * @param CCT_DMX_Address - DMX 地址： 0x00 - 0xFF
     * @param CCT_Brightness - 第一个颜色调光： 0x0光 - 0x64所有
     * @param CCT_Hue - 色调
     * @param CCT_Saturation - 饱和度
     */
    public void sendHSI(Context context,short CCT_DMX_Address,int CCT_Brightness,short CCT_Hue,int CCT_Saturation){

        // Same layout as sendCCT, with hue split big-endian into bytes 10-11 (hue 300 gives 0x01
        // 0x2C), saturation in byte 12 and 0x31 at index 14.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(CCT_DMX_Address>>8&0xff),(byte)(CCT_DMX_Address&0xff),
                (byte)(CCT_Brightness&0xff), (byte)(CCT_Hue>>8&0xff),(byte)(CCT_Hue&0xff),(byte)(CCT_Saturation&0xff),
                (byte)0xff,
                (byte)0x31,(byte)0xff,(byte)0xff
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }
    public void sendCctCmd(Context context, int value, short step, int direction) {
        // A 7-byte frame unlike the rest: 0x01, the low byte of value, step as two big-endian
        // bytes, the low byte of direction, then two 0xFF; sequenctId is left unchanged.
        byte[] bytes = {0x01, (byte) (value & 0xff), (byte) (step >> 8 & 0xff), (byte) (step & 0xff),
                (byte) (direction & 0xff), (byte) 0xff, (byte) 0xff};
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);

    }

    /**
     *
     * @param CCT_DMX_Address - DMX 地址： 0x00 - 0xFF
     * @param CCT_Brightness - 第一个颜色调光： 0x0光 - 0x64所有
     * @param X - X = 0-127 Y = 0-127
     * @param Y - X = 0-127  Y = 0-127
     */
    public void sendXY(Context context,short CCT_DMX_Address,int CCT_Brightness,int X,int Y){
        // X and Y take one byte each at indices 10 and 11, so values above 255 wrap; byte 12 is
        // padding.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(CCT_DMX_Address>>8&0xff),(byte)(CCT_DMX_Address&0xff),
                (byte)(CCT_Brightness&0xff), (byte)(X&0xff),(byte)(Y&0xff),(byte)0xff,
                (byte)0xff,
                (byte)0x51,(byte)0xff,(byte)0xff
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }

    /**
     * @Desc 发送RGBW
     */
    public void sendRGBW(Context context, short dmxAddr, int Brightness,int red,int green,int blue,int white){
        // The four colour channels fill bytes 10-13, leaving no padding byte before the 0x91 at
        // index 14.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(dmxAddr>>8&0xff),(byte)(dmxAddr&0xff),
                (byte)(Brightness&0xff), (byte)(red&0xff),(byte)(green&0xff),(byte)(blue&0xff),(byte)(white&0xff),
                (byte)0x91,(byte)0xff,(byte)0xff
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }


    /**
     *
     * @param CCT_DMX_Address - DMX 地址： 0x00 - 0xFF
     * @param CCT_Brightness - 第一个颜色调光： 0x0光 - 0x64所有
     * @param RGBIProfile - 25个rgbi 文件
     */
    public void sendC(Context context,short CCT_DMX_Address,int CCT_Brightness,int RGBIProfile){
        // The profile number takes only byte 10, and bytes 11-13 are 0xFF.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(CCT_DMX_Address>>8&0xff),(byte)(CCT_DMX_Address&0xff),
                (byte)(CCT_Brightness&0xff), (byte)(RGBIProfile&0xff),(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xb1,(byte)0xff,(byte)0xff
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }

    /**
     *
     * @param CCT_DMX_Address - DMX 地址： 0x00 - 0xFF
     * @param CCT_Brightness - 第一个颜色调光： 0x0光 - 0x64所有
     * @param color - 颜色
     *
     */
    public void sendLEE(Context context,short CCT_DMX_Address,int CCT_Brightness,short color){
        // color is a short split big-endian into bytes 10-11.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(CCT_DMX_Address>>8&0xff),(byte)(CCT_DMX_Address&0xff),
                (byte)(CCT_Brightness&0xff), (byte)(color>>8&0xff),(byte)(color&0xff),(byte)0xff,(byte)0xff,
                (byte)0xd1,(byte)0xff,(byte)0xff
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }


    /**
     *
     * @param CCT_DMX_Address - DMX 地址： 0x00 - 0xFF
     * @param Effects - 62个效果文件
     * @param CCT_Brightness - 第一个颜色调光： 0x0光 - 0x64所有
     * @param speed - 速度
     */
    public void sendEFFECT(Context context,short CCT_DMX_Address,int Effects,int CCT_Brightness,int speed){
        // The effect number comes before brightness here (bytes 9 and 10), the reverse of the
        // other frames, and speed is byte 11.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(CCT_DMX_Address>>8&0xff),(byte)(CCT_DMX_Address&0xff),
                (byte)(Effects&0xff), (byte)(CCT_Brightness&0xff),(byte)(speed&0xff),(byte)0xff,(byte)0xff,
                (byte)0xf1,(byte)0xff,(byte)0xff
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }


    /**
     *
     * @param  DMX_Address - DMX 地址： 0x00 - 0xFF
     * @param  DMX_power - 第一个颜色调光： 0x0光 - 0x64所有
     * @param  DMX_HS - 速光控制 色调/饱和度
     * @param  DMX_CCTG - 速光控制 色温/绿
     * @param  DMX_XY - 速光控制 色度x/y
     * @param  DMX_RGBW - 速光控制 RGBW
     * @param  DMX_Effect - 效果
     */
    public void sendCONTROL(Context context,short DMX_Address,int DMX_power,int DMX_HS,int DMX_CCTG,int DMX_XY,int DMX_RGBW,int DMX_Effect){
        // Six values fill bytes 9-14, so the fixed 0xD1 sits last at index 16 instead of at 14.
        byte bytes[]={(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,
                (byte)(DMX_Address>>8&0xff),(byte)(DMX_Address&0xff),
                (byte)(DMX_power&0xff), (byte)(DMX_HS&0xff),(byte)(DMX_CCTG&0xff),(byte)(DMX_XY&0xff),(byte)(DMX_RGBW&0xff),(byte)(DMX_Effect&0xff),
                (byte)0xff,
                (byte)0xd1
        };
        BleProfileManager.getInstance(context.getApplicationContext()).sendDataToDevice(bytes);
        sequenctId++;
    }

    public void getFirmwareData(Context context){
        // The L2 part is built from the two constant arguments with no data; MessagePack then
        // builds the L1 part from sequenctId and that L2 array, and the frame sent is L1 followed
        // by L2.
        byte[] l2Data=new BLE_L2Bean().L2Pack((byte) 0x01, (byte) 0x12,null);
        byte[] l1Data=new BLE_L1Bean().MessagePack(sequenctId,l2Data);

        byte l1l2[] = Utils.arraycat(l1Data, l2Data);
        // Unlike the other methods, the Context is passed as given rather than as its application
        // context, which only matters if this call is the one that creates the singleton.
        BleProfileManager.getInstance(context).sendDataToDevice(l1l2);
        sequenctId++;
    }
}
