/*
 * Integer codes for the two head-movement settings, nod 0 and shake 1, plus string key names
 * grouped under IntentKey.
 */
package com.ixreno.contro.gearphone.module.constant;

public class HeadMovementsConstant {
    public static final int HEAD_MOVEMENTS_SETTING_NOD = 0;//点头
    public static final int HEAD_MOVEMENTS_SETTING_SHAKE = 1;//摇头

    public static class IntentKey{
        public static final String KEY_LABEL = "label";
        public static final String KEY_STATIS = "status";
    }
}
