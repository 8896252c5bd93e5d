/*
 * Search lifecycle callback: started, once for each device found, then either stopped or
 * cancelled; it has the same shape as BluetoothSearchResponse.
 */
package com.ixreno.contro.blelibrary.search.response;

import com.ixreno.contro.blelibrary.search.SearchResult;

public interface SearchResponse {
    /**
     * 开始搜索
     */
    public void onSearchStarted();

    /**
     * 搜索到设备
     *
     * @param device 设备
     */
    public void onDeviceFounded(SearchResult device);

    /**
     * 搜索结束
     */
    public void onSearchStopped();

    /**
     * 搜索取消
     */
    public void onSearchCanceled();
}
