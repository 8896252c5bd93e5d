package com.ixreno.contro.blelibrary.search;

/**
 * A device found by a search, with its advertising record (BLE only, else null).
 */
public class SearchResult {

    public byte[] scanRecord;

    public SearchResult(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }
}
