/*
 * Text command constants for the earphone link, plus two helpers: one plays a bundled sound, one
 * builds the two-value CJ write command. Each read command is the bare "AT+XX" form. Its write
 * form adds "=" followed by the value or values. Constants ending in _OWER or _V drop the "AT+"
 * prefix. No line terminator is added by any helper here.
 */
package com.telrotra.contro.gearphone.module.constant;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.telrotra.contro.gearphone.R;

public class EarPhoneWrite {

    public static final String D_A = "\r\n";
    public static final byte[] B_D_A = {0x0D, 0x0A};
    public static final String CHANGE_NAME = "AT+CA=";
    public static final byte[] B_AT_CA = {0x41, 0x54, 0x2B, 0x43, 0x41};
    public static final String AT_CA = "AT+CA";

    /**
     * The read and write strings share the same code. A write is the read string plus "=" plus the
     * payload, for example "AT+CD=" followed by the value.
     */
    public static final String GET_EAR_STATUS = "AT+CD";
    public static final String WRITE_EAR_STATUS = "AT+CD=";
    //设置降噪参数
    public static final String WRITE_NOISE_CONTROL = "AT+CE=";
    public static final String GET_NOISE_CONTROL = "AT+CE";
    /**
     * Same code as WRITE_NOISE_CONTROL without the leading "AT+". Keep the two in step if the code
     * changes.
     */
    public static final String WRITE_NOISE_CONTROL_OWER = "CE=";
    public static final String GET_AT_CF = "AT+CF";
    public static final String WRITE_AT_CF = "AT+CF=";
    public static final String GET_AT_CG = "AT+CG";
    public static final String WRITE_AT_CG = "AT+CG=";
    //获取音效模式
    public static final String GET_AT_CH = "AT+CH";
    public static final String WRITE_AT_CH = "AT+CH=";
    public static final String GET_AT_CI = "AT+CI";
    public static final String WRITE_AT_CI = "AT+CI=";
    public static final String GET_AT_CJ = "AT+CJ";
    public static final String WRITE_AT_CJ = "AT+CJ=";
    public static final String GET_AT_CK = "AT+CK";
    public static final String WRITE_AT_CK = "AT+CK=";
    public static final String WRITE_AT_CL = "AT+CL=";
    public static final String GET_AT_CL = "AT+CL";
    /**
     * CL, CM and CN prefixes without "AT+", in the same form as CE= and CC=.
     */
    public static final String WRITE_AT_CL_OWER = "CL=";
    public static final String WRITE_AT_CM_OWER = "CM=";
    public static final String WRITE_AT_CN_OWER = "CN=";
    //获取电量
    public static final String GET_ELECTRY = "AT+CC";
    public static final String GET_ELECTRY_OWER = "CC=";
    //发送信息显示图标
    public static final String WRITE_AT_ICON = "AT+ICON=";
    //EQ模式
    public static final String WRITE_AT_EQE = "AT+EQE=";
    //左耳
    public static final String AT_SNL_W = "AT+SNL=";
    public static final String AT_SNL_R = "AT+SNL";
    /**
     * Bare prefix of the left-ear SN command, without "AT+". The right-ear and main variants below
     * follow the same read/write/bare pattern.
     */
    public static final String AT_SNL_V = "SNL=";
    //右耳
    public static final String AT_SNR_W = "AT+SNR=";
    public static final String AT_SNR_R = "AT+SNR";
    public static final String AT_SNR_V = "SNR=";
    //主
    public static final String AT_SN_W = "AT+SN=";
    public static final String AT_SN_R = "AT+SN";
    public static final String AT_SN_V = "SN=";

    Context mContext;

    public EarPhoneWrite(Context context) {
        mContext = context;
    }

    /**
     * Plays the passed context, not the stored mContext. A new MediaPlayer is made on each call,
     * so overlapping calls play at once.
     */
    public void playSound(Context context) {
        LogUtil.v("#####playSound()####");
        try {
            MediaPlayer mPlayer = null;
            //获取音乐文件
            mPlayer = MediaPlayer.create(context, R.raw.sound);
            // Releases the player when playback finishes. Without this, each call would keep its
            // native player alive after the sound ends.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            //开始播放音乐
            mPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //拼接 AT+CJ=左,右 指令
    public static String sendAT_CJ(int valueL, int valueR) {
        return WRITE_AT_CJ + valueL + "," + valueR;

    }
}
