/*
 * Releases outgoing data one item at a time from three priority queues to the listener's
 * onScheduleUpdated. A released High or Middle item holds the lock in mCurrentTxData until one of
 * four things happens. It can be completed by key, replaced by a new High item with the same key,
 * cleared, or it can time out after 20 s, which also calls onScheduleTimeout. Weights make lower
 * queues gain priority each time they wait, so they are not starved. Every change to the queues'
 * selection and to the lock runs under mFlowLock.
 */
package com.lorvevel.liblinker.host;

import android.content.Context;
import android.os.SystemClock;

import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TxScheduler {
    private final String TAG = "LorvevelTxScheduler";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    TxScheduleListener mTxScheduleListener;
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueHigh;
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueMiddle;
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueLow;

    /**
     * Lock timeout in milliseconds: 20 × 1000 = 20000.
     */
    private final int LOCKER_TIMEOUT_MS = 20 * 1000;
    /**
     * Each weight resets to its default when its queue is picked. Waiting non-empty queues gain
     * weight: High gains 5 and Middle and Low gain 1 each.
     */
    final int DEFAULT_WEIGHT_HIGH = 10;
    final int DEFAULT_WEIGHT_MIDDLE = 5;
    final int DEFAULT_WEIGHT_LOW = 1;
    private int mWeightTxHigh = DEFAULT_WEIGHT_HIGH;
    private int mWeightTxMiddle = DEFAULT_WEIGHT_MIDDLE;
    private int mWeightTxLow = DEFAULT_WEIGHT_LOW;

    protected Context mCtx;
    ITxScheduledData mCurrentTxData;
    Object mFlowLock = new Object();
    Timer mLockTimer;

    public interface TxScheduleListener {
        void onScheduleTimeout(ITxScheduledData data);

        void onScheduleUpdated(byte[] data);
    }

    public interface ITxScheduledData {
        byte[] getData();

        TxSchedulePriority getPriority();

        String getLockerKey();
    }

    public TxScheduler(Context c, TxScheduleListener listener) {
        mTxQueueHigh = new ConcurrentLinkedQueue<>();
        mTxQueueMiddle = new ConcurrentLinkedQueue<>();
        mTxQueueLow = new ConcurrentLinkedQueue<>();

        mCtx = c;
        mTxScheduleListener = listener;
    }

    //public method
    public void scheduleData(ITxScheduledData data) {
        gLogger.d(TAG, "scheduleData()");

        switch (data.getPriority()) {
            case High:
                mTxQueueHigh.add(data);

                //stop last lock at once
                synchronized (mFlowLock) {
                    if (mCurrentTxData != null) {
                        // A new High item with the same locker key as the held one drops the lock
                        // at once, so it can be released without waiting for completion or
                        // timeout.
                        if (mCurrentTxData.getLockerKey().equals(data.getLockerKey())) {
                            stopLockTimer();
                            mCurrentTxData = null;
                        }
                    }
                }
                break;
            case Middle:
                mTxQueueMiddle.add(data);
                break;
            case Low:
                mTxQueueLow.add(data);
                break;
            // Items with any other priority are not queued, but process still runs.
            default:
                break;
        }

        process();
    }

    public void notifyScheduleComplete(String lockerKey) {
        gLogger.d(TAG, "unlockScheduler()");
        synchronized (mFlowLock) {
            if (mCurrentTxData == null) {
                gLogger.d(TAG, "mCurrentTxData == null");
                return;
            }
            // A key that does not match the held item is ignored, and the lock stays until its own
            // key or the timeout.
            if (mCurrentTxData.getLockerKey().equals(lockerKey)) {
                //next process
                gLogger.d(TAG, "mCurrentTxData.priority: " + mCurrentTxData.getPriority());
                gLogger.d(TAG, "next");
                stopLockTimer();
                mCurrentTxData = null;
                process();
            }
        }

    }

    public void clear() {
        gLogger.d(TAG, "clear()");
        synchronized (mFlowLock) {
            try {
                stopLockTimer();
                mCurrentTxData = null;
                mTxQueueHigh.clear();
                mTxQueueMiddle.clear();
                mTxQueueLow.clear();
            } catch (Exception ex) {
                gLogger.e(ex);
            }
        }

    }

    //private method
    private void process() {
        gLogger.d(TAG, "process()");
        synchronized (mFlowLock) {
            // Only one item is held at a time; the next is chosen when the lock is released.
            if (mCurrentTxData != null) {
                gLogger.d(TAG, "mCurrentTxData != null");
                return;
            }

            // With both High and Middle always non-empty and weights starting at 10/5, Middle
            // rises from 6 to 11 over six High picks. On the seventh pick, 10 >= 11 fails and
            // Middle is chosen, after which High becomes 15.
            if (!mTxQueueHigh.isEmpty()
                    && (mTxQueueMiddle.isEmpty() && mTxQueueLow.isEmpty()
                    || mWeightTxHigh >= mWeightTxMiddle && mWeightTxHigh >= mWeightTxLow)) {
                //from High Queue
                gLogger.d(TAG, "mTxQueueHigh");
                mCurrentTxData = mTxQueueHigh.poll();
                mWeightTxHigh = DEFAULT_WEIGHT_HIGH;
                addMiddleWeight();
                addLowWeight();
            } else if (!mTxQueueMiddle.isEmpty()
                    && (mTxQueueLow.isEmpty()
                    || mWeightTxMiddle >= mWeightTxHigh && mWeightTxMiddle >= mWeightTxLow)) {
                //from Middle Queue
                gLogger.d(TAG, "mTxQueueMiddle");
                mCurrentTxData = mTxQueueMiddle.poll();
                addHighWeight();
                mWeightTxMiddle = DEFAULT_WEIGHT_MIDDLE;
                addLowWeight();
            } else if (!mTxQueueLow.isEmpty()) {
                //from Low Queue
                gLogger.d(TAG, "mTxQueueLow");
                mCurrentTxData = mTxQueueLow.poll();
                addHighWeight();
                addMiddleWeight();
                mWeightTxLow = DEFAULT_WEIGHT_LOW;
            }

            if (mCurrentTxData != null) {
                gLogger.d(TAG, "mCurrentTxData lockerKey = " + mCurrentTxData.getLockerKey());
                byte[] data = mCurrentTxData.getData();
                if (data != null) {

                    mTxScheduleListener.onScheduleUpdated(data);

                    // Low items do not hold the lock, so the next queued item is released right
                    // after them.
                    if (mCurrentTxData.getPriority() == TxSchedulePriority.Low) {
                        mCurrentTxData = null;
                    } else {
                        startLockTimer(LOCKER_TIMEOUT_MS);
                    }
                } else {
                    // An item whose data is null is discarded without calling the listener.
                    gLogger.d(TAG, "txData is null");
                    mCurrentTxData = null;
                }
            } else {
                gLogger.d(TAG, "TxQueue is empty");
            }

            //to call next process
            if (mCurrentTxData == null) {
                // process holds mFlowLock here, so the helper thread's call to process waits until
                // this one returns.
                if (!mTxQueueHigh.isEmpty()
                        || !mTxQueueMiddle.isEmpty()
                        || !mTxQueueLow.isEmpty()) {
                    //run next process on another thread after a short delay
                    new ExecuteNextProcess().start();
                }
            }
        }
        gLogger.d(TAG, "process done");
    }

    void addHighWeight() {
        if (!mTxQueueHigh.isEmpty()) {
            mWeightTxHigh = mWeightTxHigh + 5;
        }
    }

    void addMiddleWeight() {
        if (!mTxQueueMiddle.isEmpty()) {
            mWeightTxMiddle = mWeightTxMiddle + 1;
        }
    }

    void addLowWeight() {
        if (!mTxQueueLow.isEmpty()) {
            mWeightTxLow = mWeightTxLow + 1;
        }
    }

    class ExecuteNextProcess extends Thread {
        public void run() {
            gLogger.d(TAG, "delay 1 ms for next process()");
            SystemClock.sleep(1);
            process();
        }
    }

    private void stopLockTimer() {
        // cancel discards the timer's pending task; mLockTimer keeps pointing at the cancelled
        // timer.
        if (mLockTimer != null) {
            mLockTimer.cancel();
        }
    }

    private void startLockTimer(int timeout) {
        stopLockTimer();
        // A fresh Timer is made each time because a cancelled Timer cannot schedule again.
        mLockTimer = new Timer();
        mLockTimer.schedule(new TimeoutTask(), timeout);
    }

    private class TimeoutTask extends TimerTask {
        /**
         * Captured when startLockTimer runs, right after mCurrentTxData is set, so the task knows
         * which item it guards.
         */
        private final ITxScheduledData mData = mCurrentTxData;

        public void run() {
            gLogger.d(TAG, "TimeoutTask()");
            // The item may be completed or replaced before the timer fires; then there is no
            // timeout.
            synchronized (mFlowLock) {
                if (mCurrentTxData != mData) {
                    return;
                }
            }
            // Called without holding mFlowLock, so the held item is checked again afterwards
            // before the lock is released and the next item is processed.
            mTxScheduleListener.onScheduleTimeout(mData);
            synchronized (mFlowLock) {
                if (mCurrentTxData != mData) {
                    return;
                }
                mCurrentTxData = null;
            }
            process();
        }
    }

}
