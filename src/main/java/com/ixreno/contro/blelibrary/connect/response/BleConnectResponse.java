package com.ixreno.contro.blelibrary.connect.response;

import com.ixreno.contro.blelibrary.model.BleGattProfile;

/**
 * <p>描述：连接结果的返回</p>
 */

public interface BleConnectResponse extends BleTResponse<BleGattProfile> {

}
