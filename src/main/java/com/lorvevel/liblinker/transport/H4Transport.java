/*
 * Frames received H4 byte streams into packets by their leading type byte, and splits outgoing
 * data into maxPacketSize chunks the same way BypassTransport does. Incoming bytes are appended to
 * mRxBuffer, then parseRxDataToPacket dispatches on the first byte to parseHciEvent (4), parseAcl
 * (2) or parseRace (5, 21 or 7). Each helper either moves one complete packet into the Rx queue,
 * drops one leading byte as noise, or leaves the buffer untouched to wait for more data. A leading
 * byte of any other value is discarded one byte at a time.
 */
package com.lorvevel.liblinker.transport;

import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class H4Transport extends AbstractTransport{
    public H4Transport(){
        super();
        TAG = "H4Transport";
    }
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
        return true;
    }

    @Override
    public boolean parseRxDataToPacket(byte[] rawData){
        // Becomes true once any packet has been queued during this call, even if parsing later
        // stops on an incomplete packet.
        boolean ret = false;

        for (byte b : rawData) {
            mRxBuffer.add(b);
        }

        int cnt = 0;
        while (cnt <= 50){
            // At least two bytes are needed because parseHciEvent checks byte 1 before anything
            // else; fewer bytes stay buffered for the next call.
            if(mRxBuffer.size() < 2){
                return ret;
            }
            // Lets a failed parse be told apart: a smaller buffer means a noise byte was dropped
            // and parsing goes on, an unchanged size means the packet is incomplete and the method
            // returns.
            int sizeBefore = mRxBuffer.size();

            if (mRxBuffer.get(0) == 4) {
                if (parseHciEvent()){
                    cnt = 0;
                    ret = true;
                    continue;
                }
            }
            else if (mRxBuffer.get(0) == 2) {
                if (parseAcl()){
                    cnt = 0;
                    ret = true;
                    continue;
                }
            }
            else if ((mRxBuffer.get(0) == 5) || (mRxBuffer.get(0) == 21)){
                // Types 5, 21 and 7 all use the RACE framing handled by parseRace.
                if (parseRace()){
                    ret = true;
                    continue;
                }
            }
            else if (mRxBuffer.get(0) == 7) {
                if (parseRace()){
                    ret = true;
                    continue;
                }
            }
            else{
                // unknown packet type, drop the leading byte
                mRxBuffer.remove(0);
                continue;
            }
            if (mRxBuffer.size() < sizeBefore) {
                // noise byte dropped, keep parsing the rest
                continue;
            }
            // incomplete packet, wait for more data
            return ret;
        }
        mRxBuffer.clear();
        gLogger.d(TAG, "Parsing H4 Packet Failed");
        return ret;
    }

    /**
     * HCI event frame: type byte, event code in byte 1 (only 0xFF, 0x0E or 0x0F accepted), length
     * in byte 2, then that many body bytes. A bad event code drops one leading byte so the caller
     * can resync on the next.
     */
    boolean parseHciEvent(){
        if (mRxBuffer.size() > 1){
            byte tmp = mRxBuffer.get(1);
            if((tmp != (byte)0xFF) && (tmp != (byte)0x0E) && (tmp != (byte)0x0F)){
                gLogger.e(TAG, "<<Noise?>> parsing_hci_event");
                mRxBuffer.remove(0);
                return false;
            }
        }
        if(mRxBuffer.size() < 3){
            return false;
        }
        // Masked so a length byte above 0x7F reads as 128..255, not negative; e.g. 0x06 gives
        // total_len 9 (3 header bytes plus 6 body bytes).
        int body_len = (mRxBuffer.get(2) & 0xFF);     // 0~255
        int total_len = body_len+3;

        if(mRxBuffer.size() < total_len){
            return false;
        }

        // Bytes are copied and removed from the front one at a time, so exactly total_len bytes
        // leave the buffer in order and any following bytes stay for the next packet.
        byte[] pkt = new byte[total_len];
        for(int i=0; i<total_len; i++){
            pkt[i] = mRxBuffer.get(0);
            mRxBuffer.remove(0);
        }
        addRxPacketQueue(pkt);
        return true;
    }

    /**
     * ACL frame: type byte, bytes 1 and 2 that must be 0x00 and 0x0F, a two-byte length from bytes
     * 3 and 4, then the body; e.g. a length of 20 gives total_len 25.
     */
    boolean parseAcl(){
        if(mRxBuffer.size() > 2){
            // Checked only once three bytes exist; with fewer, the size test below returns false
            // and waits for more data.
            if ((mRxBuffer.get(1) != 0x00) || (mRxBuffer.get(2) != 0x0F)){
                gLogger.e(TAG, "<<Noise?>> parsing_acl");
                mRxBuffer.remove(0);
                return false;
            }
        }

        if(mRxBuffer.size() < 5) {
            return false;
        }

        int body_len = Converter.bytesToU16(mRxBuffer.get(4), mRxBuffer.get(3));
        int total_len = body_len+5;

        // A length over 2000 or of zero counts as corruption rather than a packet to wait for, so
        // one byte is dropped instead of stalling the buffer.
        if(total_len > 2000){
            gLogger.e(TAG, "<<Noise?>> ACL lenght > 2000");
            mRxBuffer.remove(0);
            return false;
        }
        if(body_len == 0){
            gLogger.e(TAG, "<<Noise?>> ACL body_len == 0");
            mRxBuffer.remove(0);
            return false;
        }
        if(mRxBuffer.size() < total_len){
            return false;
        }

        byte[] pkt = new byte[total_len];
        for(int i=0; i<total_len; i++){
            pkt[i] = mRxBuffer.get(0);
            mRxBuffer.remove(0);
        }
        addRxPacketQueue(pkt);

        return true;
    }

    /**
     * RACE frame: four header bytes with the body length taken from bytes 2 and 3; byte 1 is not
     * checked.
     */
    boolean parseRace(){
        if(mRxBuffer.size() < 4) {
            return false;
        }
        int body_len = Converter.bytesToU16(mRxBuffer.get(3), mRxBuffer.get(2));
        int total_len = body_len + 4;    //(packet_length + header_len)
        if(total_len > 2000){
            gLogger.e(TAG, "<<Noise?>> ACL lenght > 2000");
            mRxBuffer.remove(0);
            return false;
        }
        else if(total_len < 6){     // empty packet
            gLogger.e(TAG, "<<Noise?>> RACE lenght < 6, wrong format");
            mRxBuffer.remove(0);
            return false;
        }
        if(body_len == 0){
            gLogger.e(TAG, "<<Noise?>> RACE body_len == 0");
            mRxBuffer.remove(0);
            return false;
        }
        if(mRxBuffer.size() < total_len){
            return false;
        }

        byte[] pkt = new byte[total_len];
        for(int i=0; i<total_len; i++){
            pkt[i] = mRxBuffer.get(0);
            mRxBuffer.remove(0);
        }
        addRxPacketQueue(pkt);

        return true;
    }
}
