package com.ixreno.contro.blelibrary.search.response;

import com.ixreno.contro.blelibrary.search.SearchResult;

/**
 * <p>描述：蓝牙搜索状态监听</p>
 *  1.搜索状态监听<br>
 */

public interface BluetoothSearchResponse {
    /**
     * 开始搜索
     */
    void onSearchStarted();

    /**
     * 搜索到设备
     *
     * @param device 设备
     */
    void onDeviceFounded(SearchResult device);

    /**
     * 搜索结束
     */
    void onSearchStopped();

    /**
     * 搜索被取消
     */
    void onSearchCanceled();
}
