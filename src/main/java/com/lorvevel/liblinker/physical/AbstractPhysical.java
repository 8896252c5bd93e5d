package com.lorvevel.liblinker.physical;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

/** A physical link (SPP socket or GATT). Methods returning int give 0 on success, else an error code. */
public abstract class AbstractPhysical {
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    public abstract int open(LinkParam linkParam);

    public abstract int init();

    public abstract int close();

    public abstract void destroy();

    public abstract boolean isOpened();

    public abstract int write(byte[] data);

    public abstract void startCheckConnectable();

    public abstract void stopCheckConnectable();

    public abstract void setReconnectParam(int periodMs, int maxLoopCount, int reconnectDelayMs);
}
