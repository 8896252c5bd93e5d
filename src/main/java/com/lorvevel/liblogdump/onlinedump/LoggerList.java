/*
 * Array list whose range removal is made public, plus a helper that copies a slice of a byte list
 * into a primitive array.
 */
package com.lorvevel.liblogdump.onlinedump;

import java.util.ArrayList;
import java.util.List;

public class LoggerList<E> extends ArrayList<E> {

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);

    }

    /**
     * Works only on the list passed in and ignores this instance; subList rejects out-of-range
     * indexes, and a null element fails when unboxed. For example, (2, 5) returns the three bytes
     * at indexes 2, 3 and 4.
     */
    public byte[] subArray(int fromIndex, int toIndex, LoggerList<Byte> list) {
        List<Byte> tmp = list.subList(fromIndex, toIndex);

        int i = 0;
        byte[] ret = new byte[toIndex - fromIndex];
        for (byte b : tmp) {
            ret[i++] = b;
        }
        return ret;
    }
}
