/*
 * Adds no methods of its own and joins the receive and write callback marker types under a single
 * type.
 */
package com.ixreno.contro.blelibrary.callback;

public interface BleManagerCallback extends BleReceiveCallback, BleWriteCallback {
}
