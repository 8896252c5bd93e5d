package com.lorvevel.libutils;

public class CRC16 {
    public static short INIT_VALUE = (short) 0xffff;
    /**
     * <p><b>Calculate CRC-16-CCITT algorithm</b></p> <br>
     * <p><b>Parameters:</b></p>
     * <ul>
     * <li><em>initialValue</em> – initial CRC value; use {@link #INIT_VALUE}
     * for default
     * <li><em>b</em> – byte to be added to current CRC value
     * </ul>
     *
     * <p><em>Note. b is bitwise operated with (initialValue >>> 8) first</em>
     *
     * @return CRC-16-CCITT result
     */
    public static short calculate(short initialValue, byte b) {
        // The mask keeps one byte, the CRC's high byte XOR b, and drops the sign extension of b.
        int x = ((initialValue >>> 8) ^ b) & 0xff;
        x ^= x >>> 4;
        // Shifts of 12, 5 and 0 apply polynomial 0x1021 without a lookup table.
        return (short) ((initialValue << 8) ^ (x << 12) ^ (x << 5) ^ x);
    }

    public static short calculate(byte[] data, int offset, int length) {
        // Starts at 0xFFFF with no final XOR, so an empty array yields 0xFFFF.
        short ans = INIT_VALUE;
        while (length-- > 0) {
            ans = calculate(ans, data[offset++]);
        }
        return ans;
    }

    public static short calculate(byte[] data) {
        return calculate(data, 0, data.length);
    }

    public static byte[] int16ToBytes(short x) {
        // High byte first, so 0x1234 becomes {0x12, 0x34}.
        return new byte[]{(byte) (x >>> 8), (byte) x};
    }

    public static byte[] get2BytesCRC(byte[] payload) {
        return int16ToBytes(calculate(payload));
    }
}
