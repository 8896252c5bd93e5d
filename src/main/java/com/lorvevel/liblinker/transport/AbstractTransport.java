/*
 * Base for transports that turn outgoing data into Tx packets and incoming bytes into Rx packets,
 * holding two packet queues and a raw Rx byte buffer. Subclasses fill the queues through
 * addTxPacketQueue and addRxPacketQueue from their parse methods, while callers drain each queue
 * front first with a get-front then pop-front pair. Each queue method locks on the queue it
 * touches, so a producer and a consumer thread share one lock per queue. Queue errors are logged
 * and reported as false or null instead of being thrown.
 */
package com.lorvevel.liblinker.transport;

import com.lorvevel.liblinker.common.CircularArrayList;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;

public abstract class AbstractTransport {
    public enum Type{
        Bypass,
        H4,
        H5,
        Ascii,
        Nmea,
    };

    /**
     * Static and not final, so one value is shared by every transport; H4Transport's constructor
     * overwrites it for all of them.
     */
    static String TAG = "AbstractTransport";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Capacity handed to both CircularArrayList constructors below, so Tx and Rx get the same
     * bound.
     */
    final static int MAX_QUEUE_PACKETS = 500;

    protected CircularArrayList<byte[]> mTxPacketQueue = new CircularArrayList<byte[]>(MAX_QUEUE_PACKETS);
    protected CircularArrayList<byte[]> mRxPacketQueue = new CircularArrayList<byte[]>(MAX_QUEUE_PACKETS);

    /**
     * Holds received bytes not yet framed into a packet; subclass parsers append to its end and
     * consume from its front, so a partial packet stays here between parseRxDataToPacket calls.
     */
    protected ArrayList<Byte> mRxBuffer = new ArrayList<Byte>();

    /**
     * Clear the Tx packets queue
     */
    public boolean clearTxPacketQueue(){
        synchronized (mTxPacketQueue){
            try{
                mTxPacketQueue.clear();
            }catch (Exception e) {
                gLogger.e(e);
                return false;
            }
        }
        return true;
    }
    protected boolean addTxPacketQueue(byte[] packet) {
        synchronized (mTxPacketQueue){
            try{
                mTxPacketQueue.add(packet);
            }catch (Exception e) {
                gLogger.e(e);
                return false;
            }
        }
        return true;
    }
    public int getTxPacketQueueSize(){
        synchronized (mTxPacketQueue) {
            return mTxPacketQueue.size();
        }
    }
    /**
     * Peeks without removing; callers follow it with popTxPacketFront. If get(0) throws, the
     * exception is logged and null is returned.
     */
    public byte[] getTxPacketFront(){
        synchronized (mTxPacketQueue) {
            try{
                return mTxPacketQueue.get(0);
            }catch (Exception e) {
                gLogger.e(e);
                return null;
            }
        }
    }
    /**
     * Removes the head; any failure is only logged, so the caller gets no signal.
     */
    public void popTxPacketFront(){
        synchronized (mTxPacketQueue) {
            try{
                mTxPacketQueue.remove(0);
            }catch (Exception e) {
                gLogger.e(e);
            }
        }
    }


    public boolean clearRxBuffer(){
        synchronized (mRxBuffer){
            try{
                mRxBuffer.clear();
            }catch (Exception e) {
                gLogger.e(e);
                return false;
            }
        }
        return true;
    }
    public boolean clearRxPacketQueue(){
        synchronized (mRxPacketQueue){
            try{
                mRxPacketQueue.clear();
            }catch (Exception e) {
                gLogger.e(e);
                return false;
            }
        }
        return true;
    }
    protected boolean addRxPacketQueue(byte[] packet) {
        synchronized (mRxPacketQueue){
            try{
                mRxPacketQueue.add(packet);
            }catch (Exception e) {
                gLogger.e(e);
                return false;
            }
        }
        return true;
    }
    public int getRxPacketQueueSize(){
        synchronized (mRxPacketQueue) {
            return mRxPacketQueue.size();
        }
    }
    /**
     * Same peek contract as getTxPacketFront, but on the Rx queue and its lock.
     */
    public byte[] getRxPacketFront(){
        synchronized (mRxPacketQueue) {
            try{
                return mRxPacketQueue.get(0);
            }catch (Exception e) {
                gLogger.e(e);
                return null;
            }
        }
    }
    public void popRxPacketFront(){
        synchronized (mRxPacketQueue) {
            try{
                mRxPacketQueue.remove(0);
            }catch (Exception e) {
                gLogger.e(e);
            }
        }
    }
    /**
     * Subclasses split rawData into Tx queue packets of at most maxPacketSize bytes; what the
     * return value means differs between subclasses.
     */
    public abstract boolean parseTxDataToPacket(byte[] rawData, int maxPacketSize);
    /**
     * Subclasses frame rawData, together with any bytes left in mRxBuffer, into Rx queue packets.
     */
    public abstract boolean parseRxDataToPacket(byte[] rawData);

}
