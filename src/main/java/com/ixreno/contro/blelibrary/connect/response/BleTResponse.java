package com.ixreno.contro.blelibrary.connect.response;

/**
 * <p>描述：带数据返回的Response接口</p>
 * 1.提供带数据的接口<br>
 */
public interface BleTResponse<T> {
    /**
     * 请求待回应
     *
     * @param code 回应码
     */
    public void onResponse(int code, T data);
}
