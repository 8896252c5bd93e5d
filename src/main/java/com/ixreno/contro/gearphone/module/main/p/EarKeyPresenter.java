/*
 * Presenter that stores earphone key and noise-control settings in SPUtils and pushes them to the
 * headset through BtSppManager. saveNoiseControl packs four noise options into key_CI_K.
 * sendSoundData joins key_CI_L, key_CI_R and key_CI_K as "L,R,K", sends that as an AT+CI command
 * and caches the same string under key_CI. getNoiseControlValues and showNoiseControl read only
 * key_CI, so a newly saved option shows up there only after sendSoundData has run. getNoiseValues
 * turns the same four flags into a mode number without touching storage.
 */
package com.ixreno.contro.gearphone.module.main.p;

import android.content.Context;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.utils.DataUtils;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 耳机按键
 */
public class EarKeyPresenter extends BasePresenter<EarKeyPresenter.IMainView> {
    private Context mContext;
    private String TAG = EarKeyPresenter.class.getSimpleName();

    public interface IMainView extends IBaseView {

    }

    /**
     * 将四个消噪选项组合成模式值 1~15（全部未选中时也返回 15）
     */
    public int getNoiseValues(boolean isDown, boolean isFull, boolean isClose, boolean isAdapter) {
        // The weights are adapter 8, full 4, down 2 and close 1, so full plus close gives 4 + 1 =
        // 5. The all-true case also falls through to the final return.
        if (!isAdapter && !isFull && !isDown && isClose) return 1;
        if (!isAdapter && !isFull && isDown && !isClose) return 2;
        if (!isAdapter && !isFull && isDown && isClose) return 3;
        if (!isAdapter && isFull && !isDown && !isClose) return 4;
        if (!isAdapter && isFull && !isDown && isClose) return 5;
        if (!isAdapter && isFull && isDown && !isClose) return 6;

        if (!isAdapter && isFull && isDown && isClose) return 7;
        if (isAdapter && !isFull && !isDown && !isClose) return 8;
        if (isAdapter && !isFull && !isDown && isClose) return 9;
        if (isAdapter && !isFull && isDown && !isClose) return 10;
        if (isAdapter && !isFull && isDown && isClose) return 11;
        if (isAdapter && isFull && !isDown && !isClose) return 12;
        if (isAdapter && isFull && !isDown && isClose) return 13;
        if (isAdapter && isFull && isDown && !isClose) return 14;

        return 15;
    }

    /**
     * 构造耳机音量等耳机信息
     */
    public void sendSoundData() {
        // Defaults of 5, 5 and 1 apply when nothing is stored yet, which gives the command
        // "AT+CI=5,5,1". The casts expect the stored values to be Integers.
        int value_L_Int = (int) SPUtils.get("key_CI_L", 5);
        int value_R_Int = (int) SPUtils.get("key_CI_R", 5);
        int value_K_Int = (int) SPUtils.get("key_CI_K", 1);
        String mStr = value_L_Int + "," + value_R_Int + "," + value_K_Int;
        BtSppManager.getInstance().sendData("AT+CI=" + mStr, true);
        SPUtils.put("key_CI", mStr);
    }

    /**
     * 保存消噪选中值到Sp里面
     *
     * @return 是否一项都未选中
     */
    public boolean saveNoiseControl(boolean isFull, boolean isDown, boolean isClose, boolean isAdapter) {
        String strValue = "";
        int long_left = isFull ? 1 : 0;
        int long_right = isDown ? 1 : 0;
        int long_monitor = isClose ? 1 : 0;
        int long_ear = isAdapter ? 1 : 0;
        // Digits run adapter, full, down, close, matching the weights in getNoiseValues even
        // though the parameter order differs. Adapter and down alone give "1010".
        strValue = strValue + long_ear + long_left + long_right + long_monitor;
        //转换二进制位，并且保存值

        SPUtils.put("key_CI_K", DataUtils.scale2Decimal(strValue, 2));
        boolean mSelect = true;
        if (isFull || isDown || isClose || isAdapter) {
            mSelect = false;
        }
        return mSelect;
    }


    public List<Integer> getNoiseControlValues() {
        //当前选中的消噪选中值
        String mVoice = (String) SPUtils.get("key_CI", "5,5,1");
        String mStr[] = mVoice.split(",");
        // Only the third field, K, is used here. A cached string with fewer than three fields
        // would throw at this index.
        int forthVal = Integer.parseInt(mStr[2]);
        String binaryStr = DataUtils.decimal2Scale(forthVal, 2);
        List<Integer> mList = new ArrayList<>();
        // The digit string is left-padded with zeros to four entries, most significant first, so
        // the list reads adapter, full, down, close. For example, 5 gives "101" and then [0, 1, 0,
        // 1]. A string longer than four digits keeps only its first four.
        if (binaryStr.length() == 0) {
            mList.add(0);
            mList.add(0);
            mList.add(0);
            mList.add(0);
        } else if (binaryStr.length() == 1) {
            mList.add(0);
            mList.add(0);
            mList.add(0);
            mList.add(Integer.parseInt(binaryStr.substring(0, 1)));
        } else if (binaryStr.length() == 2) {
            mList.add(0);
            mList.add(0);
            mList.add(Integer.parseInt(binaryStr.substring(0, 1)));
            mList.add(Integer.parseInt(binaryStr.substring(1, 2)));
        } else if (binaryStr.length() == 3) {
            mList.add(0);
            mList.add(Integer.parseInt(binaryStr.substring(0, 1)));
            mList.add(Integer.parseInt(binaryStr.substring(1, 2)));
            mList.add(Integer.parseInt(binaryStr.substring(2, 3)));
        } else {
            mList.add(Integer.parseInt(binaryStr.substring(0, 1)));
            mList.add(Integer.parseInt(binaryStr.substring(1, 2)));
            mList.add(Integer.parseInt(binaryStr.substring(2, 3)));
            mList.add(Integer.parseInt(binaryStr.substring(3, 4)));
        }
        return mList;
    }

    public boolean showNoiseControl(boolean isLeft) {
        String mKeyValue = (String) SPUtils.get("key_CI", "5,5,1");
        String mStr[] = mKeyValue.split(",");
        int forthVal = Integer.parseInt(mStr[0]);
        int rightVal = Integer.parseInt(mStr[1]);
        // This is read with a different default and only logged, so it has no effect on the
        // result.
        String notifyStr = (String) SPUtils.get("key_CI", "02");
        LogUtil.e("===========" + notifyStr);
        String mDev = (String) SPUtils.get("key_CB", "02");
        LogUtil.e("===========" + mDev);
        //获取第1个版本号
        String mDevVersion = mDev.split(",")[0];
        LogUtil.e("===========mDevVersion = " + mDevVersion);
        // contains is a substring test, so any first field that holds 03, 05, 06 or 15 qualifies.
        // For such a device the result is true only when the chosen side's stored value is exactly
        // 5.
        if (mDevVersion.contains("03") || mDevVersion.contains("05") || mDevVersion.contains("06") || mDevVersion.contains("15")) {
            if (isLeft) {
                if (forthVal == 5) {
                    return true;
                }
            } else {
                if (rightVal == 5) {
                    return true;
                }
            }
        }
        return false;
    }


}
