/*
 * Sends an 8-band custom EQ to the audio device through the Lorvevel SDK's EQ control under
 * category 101, and reads it back to fill the view's sliders. setSelfEq takes gains from the
 * user's EQBean list, while setDefaultEq takes them from EQConstant. Both build the same payload
 * shape: sample rate 44100, index 7, left gain -4, band type 2, and frequencies and Q values from
 * EQConstant. getDefaultEq reads every stored setting, keeps those in category 101 and turns each
 * band into an EQBean; when the EQ control is null it falls back to EQConstant defaults.
 * mEqSetting caches the matching device setting.
 */
package com.ixreno.contro.gearphone.module.main.p;

import android.content.Context;

import com.lorvevel.sdk.LorvevelSDK;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.module.constant.EQConstant;
import com.ixreno.contro.gearphone.module.main.bean.EQBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EQSelfPresenter extends BasePresenter<EQSelfPresenter.IMainView> {

    private Context mContext;
    private String TAG = EQSelfPresenter.class.getSimpleName();

    final int SAMPLE_RATE = 44100;
    /**
     * Used both as the payload index when writing and as the index passed to resetEQSetting.
     */
    final int SELECT_INDEX = 7;
    final int categoryID = 101; // EQ change to self define
    /**
     * Band loops read indexes 0 to 7 from EQConstant's frequency, Q and gain lists, so each of
     * those lists needs at least eight entries.
     */
    private int mBandTotals = 8;
    LorvevelEQSettings mEqSetting = null;

    /**
     * gainList must hold at least mBandTotals entries or get(i) throws; only each bean's gain
     * value is used, while frequency and Q come from EQConstant.
     */
    public void setSelfEq(List<EQBean> gainList) {
        LorvevelEQPayload eqPayload = new LorvevelEQPayload();
        eqPayload.setSampleRate(SAMPLE_RATE);
        LinkedList<LorvevelEQPayload.EQIDParam> params = new LinkedList<>();
        for (int i = 0; i < mBandTotals; i++) {
            LorvevelEQPayload.EQIDParam bandInfo = new LorvevelEQPayload.EQIDParam();
            float freq = EQConstant.freqList.get(i);
            float gain = gainList.get(i).getGainValues();
            float q = EQConstant.qList.get(i);
            bandInfo.setBandType(2);
            bandInfo.setFrequency(freq);
            bandInfo.setGainValue(gain);
            bandInfo.setQValue(q);
            params.add(bandInfo);
        }
        eqPayload.setBandCount(params.size());
        eqPayload.setIirParams(params);
        eqPayload.setIndex(SELECT_INDEX);
        // The same fixed left gain is sent by both setters.
        eqPayload.setLeftGain(-4);
        // The result listener has empty callbacks, so the view is never told whether the write
        // succeeded.
        LorvevelSDK.getInst().getLorvevelEQControl().setEQSetting(categoryID, eqPayload, true, new EQSelfPresenter.GetAllEQSettingsListener());
    }

    public void setDefaultEq() {
        LorvevelEQPayload eqPayload = new LorvevelEQPayload();
        eqPayload.setSampleRate(SAMPLE_RATE);
        LinkedList<LorvevelEQPayload.EQIDParam> params = defaultEqData();
        eqPayload.setBandCount(params.size());
        eqPayload.setIirParams(params);
        eqPayload.setIndex(SELECT_INDEX);
        eqPayload.setLeftGain(-4);
        LorvevelSDK.getInst().getLorvevelEQControl().setEQSetting(categoryID, eqPayload, true, new EQSelfPresenter.GetAllEQSettingsListener());
    }

    /**
     * The first call creates the cached setting with the given category; later calls replace only
     * the payload and keep the original category.
     */
    void updateEQSettingList(int categoryId, LorvevelEQPayload eqPayload) {
        if (mEqSetting == null) {
            mEqSetting = new LorvevelEQSettings();
            mEqSetting.setCategoryId(categoryId);
            mEqSetting.setEqPayload(eqPayload);
        } else {
            mEqSetting.setEqPayload(eqPayload);
        }
    }

    /**
     * Default bands: the same frequencies and Q values as the custom EQ, with gains from
     * EQConstant.gainList.
     */
    private LinkedList<LorvevelEQPayload.EQIDParam> defaultEqData() {
        LinkedList<LorvevelEQPayload.EQIDParam> ret = new LinkedList<>();
        for (int i = 0; i < mBandTotals; i++) {
            LorvevelEQPayload.EQIDParam bandInfo = new LorvevelEQPayload.EQIDParam();
            float freq = EQConstant.freqList.get(i);
            float gain = EQConstant.gainList.get(i);
            float q = EQConstant.qList.get(i);
            bandInfo.setBandType(2);
            bandInfo.setFrequency(freq);
            bandInfo.setGainValue(gain);
            bandInfo.setQValue(q);
            ret.add(bandInfo);
        }
        return ret;
    }

    /**
     * Produces the same band list that setSelfEq's inline loop builds.
     */
    private LinkedList<LorvevelEQPayload.EQIDParam> selfEqData(List<EQBean> gainList) {
        LinkedList<LorvevelEQPayload.EQIDParam> ret = new LinkedList<>();
        for (int i = 0; i < mBandTotals; i++) {
            LorvevelEQPayload.EQIDParam bandInfo = new LorvevelEQPayload.EQIDParam();
            float freq = EQConstant.freqList.get(i);
            float gain = gainList.get(i).getGainValues();
            float q = EQConstant.qList.get(i);
            bandInfo.setBandType(2);
            bandInfo.setFrequency(freq);
            bandInfo.setGainValue(gain);
            bandInfo.setQValue(q);
            ret.add(bandInfo);
        }
        return ret;
    }

    /**
     * No-op listener for write and reset requests; both callbacks ignore their results.
     */
    class GetAllEQSettingsListener implements LorvevelDeviceListener {

        @Override
        public void onRead(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        }

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {

        }
    }

    /**
     * Resets the setting at the same index that the setters write to, with no result reported.
     */
    public  void  resetEQ(){
        LorvevelSDK.getInst().getLorvevelEQControl().resetEQSetting(SELECT_INDEX,new EQSelfPresenter.GetAllEQSettingsListener());
    }

    /**
     * Shared result list, cleared and refilled by each getDefaultEq call and handed to the view.
     */
    List<EQBean> mEqBeanList = new ArrayList<>();
    public void getDefaultEq(){
        if (LorvevelSDK.getInst().getLorvevelEQControl()!=null){
            LorvevelSDK.getInst().getLorvevelEQControl().getAllEQSettings(new LorvevelDeviceListener() {
                @Override
                public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                    // Any status other than success leaves the list untouched and the view
                    // uncalled.
                    if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                        mEqBeanList.clear();
                        // The message content is expected to be a LinkedList of LorvevelEQSettings.
                        LinkedList<LorvevelEQSettings> eqSettingsList = (LinkedList)msg.getMsgContent();
                        for (LorvevelEQSettings mS : eqSettingsList) {
                            // Only category 101 entries contribute. If several match, their bands
                            // are appended one after another and mEqSetting ends as the last
                            // match; if none match, the view receives an empty list.
                            if (mS.getCategoryId() == categoryID) {
                                LinkedList<LorvevelEQPayload.EQIDParam> eqParams = mS.getEqPayload().getIirParams();
                                mEqSetting = mS;
                                for (int i = 0; i < eqParams.size(); i++) {
                                    LorvevelEQPayload.EQIDParam param = eqParams.get(i);
                                    LogUtil.d(param.getFrequency() + "===" + param.getGainValue() + "===" + param.getQValue());
                                    // The first argument is the gain offset by 12, so a gain of -3
                                    // gives 9.0 and a gain of 0 gives 12.0. Labels are taken by
                                    // band position, so a device band count above freqListStr's
                                    // size throws.
                                    EQBean bean = new EQBean(12.0F + param.getGainValue(), param.getGainValue(), param.getFrequency(), EQConstant.freqListStr.get(i), param.getQValue());
                                    mEqBeanList.add(bean);
                                }
                            }
                        }
                        // mView is used without a null check, unlike DevListPresenter.
                        mView.showDefaultEq(mEqBeanList);
                    }
                }

                @Override
                public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {

                }
            });
        }else{
            mEqBeanList.clear();
            // The fallback loops over freqList's full size rather than mBandTotals, and takes the
            // first EQBean value from sbDefaultList instead of computing 12 plus the gain.
            for (int i = 0; i < EQConstant.freqList.size(); i++) {
                EQBean bean = new EQBean(EQConstant.sbDefaultList.get(i), EQConstant.gainList.get(i), EQConstant.freqList.get(i), EQConstant.freqListStr.get(i), EQConstant.qList.get(i));
                mEqBeanList.add(bean);
            }
            mView.showDefaultEq(mEqBeanList);
        }
    }

    public interface IMainView extends IBaseView {

        public void showDefaultEq(List<EQBean> mEqBeanList);

    }

}
