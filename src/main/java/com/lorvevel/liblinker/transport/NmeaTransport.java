/*
 * Splits outgoing data into maxPacketSize chunks like the other transports but returns false, and
 * frames incoming bytes by scanning for a two-byte terminator: CR LF (13, 10) or 0xAA 0x44. A call
 * queues one packet at most; bytes after the terminator stay in mRxBuffer for the next call.
 */
package com.lorvevel.liblinker.transport;

import java.util.Arrays;

public class NmeaTransport extends AbstractTransport{
    @Override
    public boolean parseTxDataToPacket(byte[] rawData, int maxPacketSize){
        int len = rawData.length;
        int quotient = len / maxPacketSize;
        int remainder = len % maxPacketSize;
        int start_idx = 0;
        byte[] packet;
        for(int i=0; i<quotient; i++){
            packet = Arrays.copyOfRange(rawData, start_idx, start_idx+maxPacketSize);
            addTxPacketQueue(packet);
            start_idx += maxPacketSize;
        }
        if(remainder != 0){
            packet = Arrays.copyOfRange(rawData, start_idx, start_idx+remainder);
            addTxPacketQueue(packet);
        }
        return false;
    }

    @Override
    public boolean parseRxDataToPacket(byte[] rawData) {
        // Scan index into mRxBuffer; once a terminator is found it becomes the packet length.
        int position = 0;

        for (byte b : rawData) {
            mRxBuffer.add(b);
        }

        while(mRxBuffer.size() >= 2) {
            // A buffer scanned past 2000 bytes without a terminator is discarded whole.
            if (position > 2000) {
                gLogger.d(TAG, "pattern not found, length=" + mRxBuffer.size() + " > 2000");
                mRxBuffer.clear();
                return false;
            }
            // Tested first so get(position + 1) never reads past the end; reaching the last byte
            // resets position to 0, and the check below then returns false, keeping the bytes for
            // later.
            if (position >= mRxBuffer.size()-1) {
                position = 0;
            } else if ((mRxBuffer.get(position) == 13)
                    && (mRxBuffer.get(position + 1) == 10)) {
                // Example: with bytes "$GPGGA\r\n" the CR sits at index 6, position becomes 8, and
                // all eight bytes including CR LF form one packet.
                position += 2;
            } else if ((mRxBuffer.get(position) == (byte) 0xAA)
                    && (mRxBuffer.get(position+1) == (byte) 0x44)) {
                position += 2;
            }else {
                position += 1;
                continue;
            }

            if(position == 0){
                return false;
            }

            // There is pattern. Compose new_data
            int packet_len = position;
            byte[] packet_reg = new byte[packet_len];
            for(int i=0; i<packet_len; i++){
                packet_reg[i] = mRxBuffer.get(0);
                mRxBuffer.remove(0);
            }
            addRxPacketQueue(packet_reg);

            return true;
        }
        return false;
    }
}
