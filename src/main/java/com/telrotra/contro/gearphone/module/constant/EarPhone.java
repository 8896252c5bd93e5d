/*
 * Shared string constants for the earphone module and a lookup of short codes to identifier
 * strings. Most KEY_ constants are storage keys for persisted values. For example,
 * SoundEffectListAdapter reads KEY_CH through SPUtils. The remaining strings are fixed values kept
 * as they are, and getIcMap builds its table fresh on each call.
 */
package com.telrotra.contro.gearphone.module.constant;

import java.util.HashMap;
import java.util.Map;

public class EarPhone {

    public static final String DEV_ADDRESS = "dev_address";
    public static final String KAY_MAC = "kay_MAC";
    public static final String EAR_KEY = "earKey";
    public static final String DEV_BEAN = "dev_bean";
    public static final String OLD_VER_04E = "G3P_HZ_A19_WS22_EQ0";
    public static final String OLD_VER_03E = "A3G_BY_G02_SY22_EQ0";
    public static final String KEY_CA = "key_CA";
    public static final String KEY_CB = "key_CB";
    public static final String KEY_CB_VER = "key_CB_VER";
    public static final String KEY_VER = "key_VER";
    public static final String KEY_CC = "key_CC";
    public static final String KEY_CD = "key_CD";
    public static final String KEY_CE = "key_CE";
    public static final String KEY_CF = "key_CF";
    public static final String KEY_CG = "key_CG";
    /**
     * SoundEffectListAdapter reads this key with a default of 0 to pick its selected row. Renaming
     * the string makes every earlier saved selection fall back to that default.
     */
    public static final String KEY_CH = "key_CH";
    public static final String KEY_CH_V = "key_CH_V";
    public static final String KEY_CI = "key_CI";
    public static final String KEY_CJ = "key_CJ";
    public static final String KEY_CI_L = "key_CI_L";
    public static final String KEY_CI_R = "key_CI_R";
    public static final String KEY_CJ_L = "key_CJ_L";
    public static final String KEY_CJ_R = "key_CJ_R";
    public static final String KEY_CI_K = "key_CI_K";
    public static final String KEY_CK = "key_CK";
    public static final String KEY_CL = "key_CL";
    public static final String KEY_CM = "key_CM";
    public static final String KEY_CN = "key_CN";
    public static final String KEY_SNL = "key_SNL";
    public static final String KEY_SNR = "key_SNR";
    public static final String KEY_SN = "key_SN";
    /**
     * Holds eight underscore-separated fields. Keep the separator and field count unchanged,
     * because the value is stored as a whole string.
     */
    public static final String DEFAULT_VERSION = "1_1_1_1_1_100000_20220905_L";
    public static final String KEY_sb_down_noise = "key_sb_down_noise";
    public static final String KEY_sb_full_noise = "key_sb_full_noise";
    public static final String KEY_SAVE_OTA="key_save_ota";

    /**
     * Returns a new HashMap on every call, so a caller may change it without affecting other
     * callers. The clear() on the just-created map has no effect. It holds six codes, each plain
     * code paired with an E-suffixed form. "02" and "04" map to the same value, and so do "02E"
     * and "04E". A code not in the table returns null from get.
     */
    public static Map<String, String> getIcMap() {
        Map<String, String> map = new HashMap<>();
        map.clear();
        map.put("03", "AB1562A");
        map.put("03E", "AB1562AE");
        map.put("04", "AB1562");
        map.put("04E", "AB1562E");
        map.put("02", "AB1562");
        map.put("02E", "AB1562E");
        return map;
    }
}
