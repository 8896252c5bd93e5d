package com.ixreno.contro.gearphone.utils;

import com.ixreno.contro.gearphone.BuildConfig;

public class DataUtils {

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /** The value written in the given radix, e.g. (5, 2) gives "101". */
    public static String decimal2Scale(int value, int radix) {
        return Integer.toString(value, radix);
    }

    /** The digits read in the given radix, e.g. ("0101", 2) gives 5. */
    public static int scale2Decimal(String value, int radix) {
        return Integer.parseInt(value, radix);
    }

    /**
     * The handshake code of a device address: the six address bytes XORed together, in hex
     * without a leading zero (one or two characters, e.g. "00:11:22:33:44:55" gives "11").
     * The earbuds report the same code of their own address in their AT+CB reply.
     */
    public static String getMacEncryPt(String mac) {
        if (mac == null) return "";
        int code = 0;
        for (String part : mac.split(":")) {
            code ^= Integer.parseInt(part, 16);
        }
        return Integer.toHexString(code);
    }
}
