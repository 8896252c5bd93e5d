/*
 * Passes data through with no framing: outgoing data is cut into maxPacketSize chunks, and each
 * incoming read is queued as one Rx packet.
 */
package com.lorvevel.liblinker.transport;

import java.util.Arrays;

public class BypassTransport extends AbstractTransport{
    @Override
    public boolean parseTxDataToPacket(byte[] rawData, int maxPacketSize){
        int len = rawData.length;
        // Example: 1000 bytes with maxPacketSize 244 gives quotient 4 and remainder 24, so four
        // 244-byte packets then one 24-byte packet; a maxPacketSize of 0 throws
        // ArithmeticException.
        int quotient = len / maxPacketSize;
        int remainder = len % maxPacketSize;
        int start_idx = 0;
        byte[] packet;
        for(int i=0; i<quotient; i++){
            packet = Arrays.copyOfRange(rawData, start_idx, start_idx+maxPacketSize);
            addTxPacketQueue(packet);
            start_idx += maxPacketSize;
        }
        // Skipped for exact multiples so no empty packet is queued; empty rawData queues nothing
        // and still returns true.
        if(remainder != 0){
            packet = Arrays.copyOfRange(rawData, start_idx, start_idx+remainder);
            addTxPacketQueue(packet);
        }
        return true;
    }

    @Override
    public boolean parseRxDataToPacket(byte[] rawData) {
        // Each call becomes exactly one Rx packet whatever its length or content.
        addRxPacketQueue(rawData);
        return true;
    }
}
