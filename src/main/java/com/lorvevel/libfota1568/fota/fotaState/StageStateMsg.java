/*
 * Maps an integer stage code to a text name through one static switch with no shared state, and
 * any code outside the listed set falls to the default label.
 */
package com.lorvevel.libfota1568.fota.fotaState;

public class StageStateMsg{
    public static String findStateMsg(int stateCode) {
        switch (stateCode) {
            // 65535 has its own "UNKNOWN" label, separate from the "Unknown State" returned for
            // unlisted codes, so callers can tell the two cases apart.
            case 65535:
                return "UNKNOWN";

            case 256:
                return "FW_MOVE_WORKING_AREA_START";
            case 257:
                return "FW_MOVE_WORKING_AREA_COMPLETE";
            case 258:
                return "FW_MOVE_WORKING_AREA_FAIL";
            case 259:
                return "FW_STATE_ERASE_PACKAGE";
            case 260:
                return "FW_STATE_PACKAGE_NG";

            case 512:
                return "ERASE_START";

            case 513:
                return "ERASE_COMPLETE";

            case 528:
                return "WRITE_START";

            case 529:
                return "INTEGRITY_CHECK_SUCCESS";

            case 560:
                return "NV_KEY_UPDATE_START";

            case 576:
                return "RESULT_FOTA_NV_SUCCESS";

            // Each code from here on is an earlier code plus 256, with an MCS prefix: 513
            // ERASE_COMPLETE pairs with 769 MCS_ERASE_COMPLETE, and 576 pairs with 832.
            case 768:
                return "MCS_ERASE_START";

            case 769:
                return "MCS_ERASE_COMPLETE";

            case 784:
                return "MCS_WRITE_START";

            case 785:
                return "MCS_INTEGRITY_CHECK_SUCCESS";

            case 816:
                return "MCS_START_UPDTAE_NV_KEY";

            case 832:
                return "MCS_RESULT_FOTA_NV_SUCCESS";
            default:
                return "Unknown State";
        }
    }
}
