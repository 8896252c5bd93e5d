/*
 * Empty marker interface for receive-side callbacks, with no methods declared.
 */
package com.ixreno.contro.blelibrary.callback;

public interface BleReceiveCallback {
}
