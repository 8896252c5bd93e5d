/*
 * Supplies fixed connection settings to the SDK's ApiStrategy for the OTA device: a 90-second
 * connect timeout and up to 3 retries, with zero returned for scan window, scan interval and
 * offline timeout, and a reset that does nothing.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.bean;

import com.lorvevel.sdk.api.device.ApiStrategy;

public class OtaDeviceStrategy extends ApiStrategy {

    int mConnectTimeoutMs = 90 * 1000; //ms
    int mMaxRetryOnFail = 3;

    @Override
    public int getNextScanWindow() {
        return 0;
    }

    @Override
    public int getNextScanInterval() {
        return 0;
    }

    @Override
    public int getConnectTimeout() {
        return mConnectTimeoutMs;
    }

    @Override
    public int getMaxRetryOnFail() {
        return mMaxRetryOnFail;
    }

    @Override
    public int getOfflineTimeout() {
        return 0;
    }

    @Override
    public void reset() {

    }
}
