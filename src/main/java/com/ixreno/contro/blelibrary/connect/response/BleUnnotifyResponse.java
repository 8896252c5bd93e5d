/*
 * Callback that reports only a result code when notifications are switched off.
 */
package com.ixreno.contro.blelibrary.connect.response;

public interface BleUnnotifyResponse extends BleResponse {

}
