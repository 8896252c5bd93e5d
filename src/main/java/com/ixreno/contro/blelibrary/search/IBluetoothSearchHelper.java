package com.ixreno.contro.blelibrary.search;

import com.ixreno.contro.blelibrary.search.response.BluetoothSearchResponse;

/**
 * <p>描述：搜索抽象类</p>
 * 1.start stop 请求接口<br>
 */

public interface IBluetoothSearchHelper {

    /**
     * 开始搜索
     *
     * @param request  搜索请求类
     * @param response 搜索结果
     */
    void startSearch(BluetoothSearchRequest request, BluetoothSearchResponse response);

    /**
     * 停止搜索
     */
    void stopSearch();
}
