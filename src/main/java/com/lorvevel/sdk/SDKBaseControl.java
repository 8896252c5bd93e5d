/*
 * Abstract base for device controls that keeps one listener list shared by every subclass instance
 * and fans device events out to it. Registration and dispatch synchronize on that list. Subclasses
 * implement execFlow, which LorvevelSDK.execFlow calls; a false return makes the SDK skip to the
 * next queued flow.
 */
package com.lorvevel.sdk;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.LinkedList;

public abstract class SDKBaseControl implements LorvevelBaseControl {

    String TAG = "SDKBaseControl";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Static, so a listener registered through any control receives events raised by every
     * control.
     */
    protected static LinkedList<LorvevelDeviceListener> gDeviceListenerList = new LinkedList<LorvevelDeviceListener>();

    @Override
    public void registerGlobalListener(LorvevelDeviceListener listener) {
        gLogger.d(TAG,"registerGlobalListener");
        synchronized (gDeviceListenerList) {
            // Ignores a listener that is already present, so each listener gets a given event only
            // once.
            if (!gDeviceListenerList.contains(listener)) {
                gLogger.d(TAG,"gDeviceListenerList.add()");
                gDeviceListenerList.add(listener);
                gLogger.d(TAG,"gDeviceListenerList size = " + gDeviceListenerList.size());
            }
        }
    }

    @Override
    public void unregisterGlobalListener(LorvevelDeviceListener listener) {
        gLogger.d(TAG,"unregisterGlobalListener");
        synchronized (gDeviceListenerList) {
            if (gDeviceListenerList.contains(listener)) {
                gLogger.d(TAG,"gDeviceListenerList.remove()");
                gDeviceListenerList.remove(listener);
                gLogger.d(TAG,"gDeviceListenerList size = " + gDeviceListenerList.size());
            }
        }
    }

    /**
     * Listeners run while the list's monitor is held. A listener that registers or unregisters
     * from inside its callback changes the list during the for-each and triggers
     * ConcurrentModificationException. code must be non-null, and msg may be null.
     */
    public void onGlobalRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        gLogger.d(TAG, "onGlobalRead");
        synchronized (gDeviceListenerList) {
            //print code
            gLogger.d(TAG, "code = " + code.getDescription());

            //print msg
            if (msg != null) {
                gLogger.d(TAG, "msg = " + msg.getMsgID().getCmdName());
            }

            for (LorvevelDeviceListener listener : gDeviceListenerList) {
                listener.onRead(code, msg);
            }
        }
    }

    public void onGlobalChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        gLogger.d(TAG, "onGlobalChanged");
        synchronized (gDeviceListenerList) {
            //print code
            gLogger.d(TAG, "code = " + code.getDescription());

            //print msg
            if (msg != null) {
                gLogger.d(TAG, "msg = " + msg.getMsgID().getCmdName());
                gLogger.d(TAG, "isPush = " + msg.isPush());
            }

            for (LorvevelDeviceListener listener : gDeviceListenerList) {
                listener.onChanged(code, msg);
            }
        }
    }

    /**
     * Return true if the flow was accepted; false tells LorvevelSDK to clear the running flow and
     * start the next queued one.
     */
    abstract boolean execFlow(FlowObj flowObj);
}
