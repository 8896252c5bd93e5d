package com.lorvevel.sdk.api.control;

import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;

public interface PEQControl {
    void getAllEQSettings(LorvevelDeviceListener listener);

    void getRunningEQSetting(LorvevelDeviceListener listener);

    void setEQSetting(int categoryId, LorvevelEQPayload eqPayload, boolean saveOrNot, LorvevelDeviceListener listener);

    void resetEQSetting(int categoryId, LorvevelDeviceListener listener);

    void replaceEQSetting(int categoryIdFrom, int categoryIdTo, LorvevelDeviceListener listener);

    LorvevelPeqMgr getLorvevelPeqMgr();
}
