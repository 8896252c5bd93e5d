/*
 * Gathers the text pieces of an AT-style command exchange with the earphone. It has bare "AT+XX"
 * strings, the same strings with "=" for appending a value, and "XX=" prefixes without "AT+". It
 * also holds the CRLF terminator as both a string and bytes. sendAT_CJ formats one two-value
 * command and playSound plays a bundled sound clip; neither of them sends anything.
 */
package com.ixreno.contro.gearphone.module.constant;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;

public class EarPhoneWrite {
    public static final String AT_CA = "AT+CA";
    public static final String CHANGE_NAME = "AT+CA=";
    public static final String GET_AT_HEAD = "AT+HEAD=";
    public static final String GET_AT_YES = "AT+YES=";
    public static final String GET_AT_NO = "AT+NO=";
    public static final String GET_AT_VAD = "AT+VAD=";

    public static final byte[] B_AT_CA = {0x41, 0x54, 0x2b, 0x43, 0x41};
    public static final String R_AT_CH = "AT+CH";
    public static final String W_AT_CH = "AT+CH=";

    public static final String G_AT_CC = "AT+CC";
    public static final String R_EAR_STATUS = "AT+CD";//耳机在耳状态
    public static final String WRITE_EAR_STATUS = "AT+CD=";//写入耳机状态
    public static final String R_AT_CF = "AT+CF";
    public static final String W_AT_CF = "AT+CF=";
    public static final String R_AT_CI = "AT+CI";
    public static final String W_AT_CI = "AT+CI=";
    public static final String R_AT_CJ = "AT+CJ";
    public static final String W_AT_CJ = "AT+CJ=";
    public static final String R_AT_CK = "AT+CK";
    public static final String W_AT_CK = "AT+CK=";

    public static final String G_AT_CL = "AT+CL";
    public static final String W_AT_CL = "AT+CL=";

    public static final String R_AT_CO = "AT+CO";

    /**
     * SNL, SNR and SN each have a read form, a write form ending in "=", and a bare "XX=" form
     * without "AT+".
     */
    public static final String AT_SNL_R = "AT+SNL";
    public static final String W_AT_CO = "AT+CO=";
    public static final String AT_SNL_W = "AT+SNL=";
    public static final String AT_SNL_V = "SNL=";

    public static final String AT_SNR_R = "AT+SNR";
    public static final String AT_SNR_W = "AT+SNR=";
    public static final String AT_SNR_V = "SNR=";

    public static final String AT_SN_R = "AT+SN";
    public static final String AT_SN_W = "AT+SN=";
    public static final String AT_SN_V = "SN=";
    public static final String W_AT_EQE = "AT+EQE=";
    public static final String W_AT_ICON = "AT+ICON=";

    public static final byte[] B_D_A = {0x0d, 0x0a};//\r\n

    public static final String D_A = "\r\n";

    /**
     * Stored at construction, but playSound does not use it: it plays through the context passed
     * to it.
     */
    Context mContext;

    public EarPhoneWrite(Context mContext) {
        this.mContext = mContext;
    }

    //播放声音
    public void playSound(Context mContext) {
        // Creates a new MediaPlayer for R.raw.sound on every call, and each player is released in
        // its completion callback once playback ends.
        LogUtil.v("#####playSound()####");
        try {
            MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.sound);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mPlayer.start();
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught; its trace is printed and playback is skipped.
            e.printStackTrace();
        }
    }

    /**
     * These value prefixes have no "AT+" head, unlike the command strings above.
     */
    public static final String GET_ELECTRY_OWER = "CC=";//耳机返回电量
    public static final String D_AT_MANU = "MANU=";//厂商
    public static final String D_AT_PRO = "PRO=";//产品
    public static final String W_AT_CM_OWER = "CM=";
    public static final String W_AT_CN_OWER = "CN=";
    public static final String GET_AT_CB = "AT+CB";
    public static final String D_AT_HD = "HD=";
    public static final String D_AT_CG = "AT+CG";
    public static final String W_AT_CG = "AT+CG=";
    public static final String D_AT_VAD = "VAD=";
    public static final String GET_NOISE_CONTROL = "AT+CE";//降噪档位
    public static final String WRITE_NOISE_CONTROL = "AT+CE=";
    /**
     * Same text as D_AT_CE below; both names hold "CE=".
     */
    public static final String WRITE_NOISE_CONTROL_OWER = "CE=";//降噪档位
    public static final String D_AT_CHGHD = "CHGHD=";
    public static final String D_AT_CHGSF = "CHGSF=";
    public static final String D_AT_HEADSHOW = "HEADSHOW=";

    public static final String D_AT_HEAD_YES= "YES="; //点头动作
    public static final String D_AT_HEAD_NO= "NO="; //摇头动作
    public static final String D_AT_CI = "CI=";
    public static final String D_AT_CE = "CE=";//耳机返回降噪档位
    public static final String D_AT_CL = "CL=";

    public static final String D_AT_CO = "CO=";

    /**
     * Builds the CJ write command from two ints separated by a comma, with no CRLF appended;
     * sendAT_CJ(3, -2) returns "AT+CJ=3,-2".
     */
    public static String sendAT_CJ(int left, int right) {
        return "AT+CJ=" + left + "," + right;
    }
}
