/*
 * Callback that reports a result code together with the bytes that were read.
 */
package com.ixreno.contro.blelibrary.connect.response;

public interface BleReadResponse extends BleTResponse<byte[]> {

}
