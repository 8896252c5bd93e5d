package com.ixreno.contro.blelibrary.beacon;

/**
 * The advertising record of a device a search found; the search only builds it.
 */
public class Beacon {

    public Beacon(byte[] scanRecord) {
    }
}
