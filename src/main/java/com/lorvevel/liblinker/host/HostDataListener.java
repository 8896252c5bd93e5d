package com.lorvevel.liblinker.host;

/** Receives the frames a host reassembled; returning true stops the frame being offered to the other listeners. */
public interface HostDataListener {
    boolean onHostPacketReceived(byte[] packet);

    void onHostScheduleTimeout(TxScheduler.ITxScheduledData data);
}
