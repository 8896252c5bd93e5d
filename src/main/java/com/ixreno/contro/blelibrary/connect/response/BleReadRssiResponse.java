package com.ixreno.contro.blelibrary.connect.response;

/**
 * <p>描述：读取信号结果</p>
 */

public interface BleReadRssiResponse extends BleTResponse<Integer> {
}
