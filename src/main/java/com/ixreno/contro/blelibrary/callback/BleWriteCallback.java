/*
 * Empty marker interface for write-side callbacks, with no methods declared.
 */
package com.ixreno.contro.blelibrary.callback;

public interface BleWriteCallback {

}
