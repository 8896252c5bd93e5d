package com.ixreno.contro.blelibrary.connect.response;

/**
 * <p>描述：回应的基类</p>
 * 1.只返回状态<br>
 */

public interface BleResponse {
    /**
     * 请求待回应
     *
     * @param code 回应码
     */
    public void onResponse(int code);
}
