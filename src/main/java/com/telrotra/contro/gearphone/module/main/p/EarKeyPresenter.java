/*
 * Converts three noise-mode switches to a three-bit number and back, and sends sound settings over
 * BtSppManager. saveNoiseControl packs the full, down and close switches as binary digits into
 * key_CI_K. sendSoundData joins key_CI_L, key_CI_R and key_CI_K into the text "L,R,K", sends it as
 * "AT+CI=L,R,K", and caches the same text under key_CI. getNoiseControlValues and showNoiseControl
 * read only key_CI. They therefore see a newly saved mode only after sendSoundData has run.
 */
package com.telrotra.contro.gearphone.module.main.p;

import android.content.Context;

import com.telrotra.contro.gearphone.base.mvp.BasePresenter;
import com.telrotra.contro.gearphone.base.mvp.IBaseView;
import com.telrotra.contro.gearphone.manager.BtSppManager;
import com.telrotra.contro.gearphone.utils.DataUtils;
import com.telrotra.contro.gearphone.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class EarKeyPresenter extends BasePresenter<EarKeyPresenter.IMainView> {


    private String TAG = EarKeyPresenter.class.getSimpleName();

    private Context mContext;

    /**
     * 根据三个状态遍历参数值 1~7
     * @param downState
     * @param fullState
     * @param closeState
     * @return
     */
    public int getNoiseValues(boolean downState, boolean fullState, boolean closeState) {

        // Uses the layout full=4, down=2, close=1; for example, down with close gives 3, and full
        // with close gives 5. The final else covers both all three on and all three off, so all
        // off also gives 7, not 0.
        int mValue = 0;
        if (!downState && closeState && !fullState) {
            mValue = 1;
        } else if (downState && !closeState && !fullState) {
            mValue = 2;
        } else if (downState && closeState && !fullState){
            mValue = 3;
        } else if (!downState && !closeState && fullState){
            mValue = 4;
        } else if (!downState && closeState && fullState){
            mValue = 5;
        } else if (downState && !closeState && fullState){
            mValue = 6;
        } else {
            mValue = 7;
        }
        return mValue;
    }


    /**
     * 发送 噪声消除强度，透传模式 ，自定义降噪 参数
     */
    public void sendSoundData() {
        // Uses 5, 5 and 7 when a key has never been stored.
        int mCI_L = (int) SPUtils.get("key_CI_L", 5);
        int mCI_R = (int) SPUtils.get("key_CI_R", 5);
        int mCI_K = (int) SPUtils.get("key_CI_K", 7);
        String mAdjustValues = mCI_L + "," + mCI_R + "," + mCI_K;
        BtSppManager.getInstance().sendData("AT+CI=" + mAdjustValues, true);
        SPUtils.put("key_CI", mAdjustValues);
    }
    public interface IMainView extends IBaseView {

    }

    /**
     * 保存降噪模式
     * @param isFull
     * @param isDown
     * @param isClose
     * @return
     */
    public boolean saveNoiseControl(boolean isFull, boolean isDown, boolean isClose) {
        int  mFull = 0, mDown = 0, mClose = 0;
        mFull = isFull ? 1 : 0;
        mDown = isDown ? 1 : 0;
        mClose = isClose ? 1 : 0;
        // The digit string is ordered full, down, close; for example, true, false, true gives
        // "101", which is converted with base 2.
        int mNoiseState = DataUtils.scale2Decimal(mFull + "" + mDown + "" + mClose, 2);
        SPUtils.put("key_CI_K", mNoiseState);
        // Returns true only when all three switches are off.
        return !isFull && !isDown && !isClose;
    }



    /**
     * 返回降噪模式的数据
     * @return
     */
    public List<Integer> getNoiseControlValues() {

        // When key_CI is absent, the default "5,5,1" is used, so the mode field is 1.
        String mNoiseState = (String) SPUtils.get("key_CI", String.valueOf(5 + "," + 5 + "," + 1));
        String[] mStrList = mNoiseState.split(",");
        int mK = Integer.parseInt(mStrList[2]);
        // The mode value becomes a base-2 digit string. The branches below left-pad it to three
        // entries in the order full, down, close.
        String mNoiseStr = DataUtils.decimal2Scale(mK, 2);

        List<Integer> mList = new ArrayList<>();
        if (mNoiseStr.length() == 0) {
            mList.add(0);
            mList.add(0);
            mList.add(0);
        } else if (mNoiseStr.length() == 1) {
            // For example, the string "1" gives [0, 0, 1].
            mList.add(0);
            mList.add(0);
            int mVal = Integer.parseInt(mNoiseStr.substring(0, 1));
            mList.add(mVal);
        } else if (mNoiseStr.length() == 2) {
            mList.add(0);
            int mVal1 = Integer.parseInt(mNoiseStr.substring(0, 1));
            mList.add(mVal1);
            int mVal2 = Integer.parseInt(mNoiseStr.substring(1, 2));
            mList.add(mVal2);
        } else {
            // Three or more digits use only the first three; for example, "110" gives [1, 1, 0].
            int mVal3 = Integer.parseInt(mNoiseStr.substring(0, 1));
            mList.add(mVal3);
            int mVal4 = Integer.parseInt(mNoiseStr.substring(1, 2));
            mList.add(mVal4);
            int mVal5 = Integer.parseInt(mNoiseStr.substring(2, 3));
            mList.add(mVal5);
        }
        return mList;
    }



    /**
     * 仅 03 版本的耳机在对应一侧的值为 5 时显示降噪控制
     */
    public boolean showNoiseControl(boolean isLeft) {
        // Field 0 of key_CI is the left value and field 1 is the right value.
        String mNoiseState = (String) SPUtils.get("key_CI", String.valueOf(5 + "," + 5 + "," + 1));
        boolean  mShowNoise = false;
        String[] mStrList = mNoiseState.split(",");
        int mL = Integer.parseInt(mStrList[0]);
        int mR = Integer.parseInt(mStrList[1]);
        // If key_CB is absent, the default "03" makes the version check below pass.
        String mDevVersion = (String) SPUtils.get("key_CB","03");
        String[] mVersionList = mDevVersion.split(",");


        // Returns true only when the first comma field of key_CB contains "03" and the chosen
        // side's value is exactly 5.
        if (mVersionList[0].contains("03")) {
            if (isLeft) {
                mShowNoise = mL==5?true:false;
            } else {
                mShowNoise = mR==5?true:false;
            }
        }
        return mShowNoise;
    }

}
