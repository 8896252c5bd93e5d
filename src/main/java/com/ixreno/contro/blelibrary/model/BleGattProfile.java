package com.ixreno.contro.blelibrary.model;

/**
 * The GATT services a connected device offers, the result type of a connect response.
 */
public class BleGattProfile {
}
