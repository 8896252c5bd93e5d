package com.ixreno.contro.blelibrary.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An advertising record split into its AD structures (length, type, data).
 */
public class Beacon {

    public final byte[] mBytes;
    public final List<byte[]> mItems = new ArrayList<>();

    public Beacon(byte[] scanRecord) {
        mBytes = scanRecord == null ? new byte[0] : scanRecord;
        int i = 0;
        while (i < mBytes.length) {
            int len = mBytes[i] & 0xFF;
            if (len == 0 || i + 1 + len > mBytes.length) {
                break;
            }
            mItems.add(Arrays.copyOfRange(mBytes, i + 1, i + 1 + len));
            i += 1 + len;
        }
    }
}
