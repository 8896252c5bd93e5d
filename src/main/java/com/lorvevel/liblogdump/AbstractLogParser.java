/*
 * Base for log parsers that keep two unbounded FIFO queues, one of raw byte log packets and one of
 * text strings. Subclasses fill them through addLogToQueue and addLogToTextureQueue; consumers
 * poll them and get null or an empty string when a queue is empty, never blocking. Creating,
 * writing, naming and renaming log files and parsing raw data are left to subclasses.
 */
package com.lorvevel.liblogdump;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractLogParser {
    public enum Type{
        Mimidump,
        Offlinedump,
        Onlinedump,
        AncDump,
    };
    static final String TAG = "AbstractLogParser";
    protected LorvevelLogger mLogger = LorvevelLogger.getInstance();

    /**
     * LinkedBlockingQueue built with no capacity, so its bound is Integer.MAX_VALUE and add fails
     * only at that size.
     */
    private BlockingQueue<byte[]> mLogQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<String> mTextureQueue = new LinkedBlockingQueue<>();

    protected boolean addLogToQueue(byte[] packet) {
        synchronized (mLogQueue){
            try{
                mLogQueue.add(packet);
            }catch (Exception e) {
                mLogger.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }
    public int getTextureQueueSize() {
        synchronized (mTextureQueue) {
            return mTextureQueue.size();
        }
    }
    protected boolean addLogToTextureQueue(String packet) {
        synchronized (mTextureQueue){
            try{
                mTextureQueue.add(packet);
            }catch (Exception e) {
                mLogger.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Removes and returns the head, or null when the queue is empty; it never waits for data.
     */
    public byte[] getLogQueueFront(){
        synchronized (mLogQueue) {
            try{
                byte[] ret = null;
                if (mLogQueue.size() > 0){
                    ret = mLogQueue.poll();
                }
                return ret;
            }catch (Exception e) {
                mLogger.e(TAG, e.getMessage());
                return null;
            }
        }
    }
    /**
     * Returns an empty string, not null, when nothing is queued, so a queued empty string and an
     * empty queue look the same to the caller.
     */
    public String getTextureQueueFront(){
        synchronized (mTextureQueue) {
            try{
                String ret = "";
                if (mTextureQueue.size() > 0){
                    ret = mTextureQueue.poll();
                }
                return ret;
            }catch (Exception e) {
                mLogger.e(TAG, e.getMessage());
                return "";
            }
        }
    }

    public abstract void createLogFile(Context context, String filePolicy, String fileName);
    public abstract void logToFile(byte[] rawData);

    public abstract String getNewLogFileName();
    public abstract boolean parseRxDataToQueue(byte[] rawData);
    public abstract void renameLogfile(String oldName, String newName);
    public abstract  void stop();
}
