/*
 * Serves two device queries, chip name and device type, through the SDK's shared flow queue.
 * getChipSettings and getDeviceType only enqueue a FlowObj on LorvevelSDK, and execFlow later maps
 * that flow to a LorvevelCommonMgr request. Replies arrive on mLorvevelCommonListener, which wraps
 * them in a LorvevelBaseMsg and calls updateResult. updateResult reports to the listener of
 * LorvevelSDK.mRunningFlow on a new thread while holding the global gFairLocker, then asks the SDK
 * to run the next queued flow. Responses are therefore matched to whatever flow is running, not by
 * message id.
 */
package com.lorvevel.sdk;

import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.concurrent.TimeUnit;

public class LorvevelCommonControl extends SDKBaseControl implements CommonControl {
    LorvevelConnector mLorvevelConnector;
    LorvevelDevice mLorvevelDevice;
    String TAG = "LorvevelCommonControl";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    String mTargetAddr;
    AbstractHost mAbstractHost;
    LorvevelCommonMgr mLorvevelCommonMgr;

    /**
     * Builds a GATT link parameter when the device prefers BLE and an SPP one otherwise, then
     * registers the listener under TAG and sets the manager to stop on failure.
     */
    public LorvevelCommonControl(LorvevelConnector lorvevelConnector) {
        mLorvevelConnector = lorvevelConnector;
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mTargetAddr = mLorvevelDevice.getTargetAddr();
        mAbstractHost = mLorvevelConnector.getLorvevelLinker().getHost(mTargetAddr);
        LinkParam mLinkParam;
        if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            mLinkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
        } else {
            mLinkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }
        mLorvevelCommonMgr = new LorvevelCommonMgr(mTargetAddr, mAbstractHost, mLinkParam);
        mLorvevelCommonMgr.addListener(TAG, mLorvevelCommonListener);
        mLorvevelCommonMgr.setMgrStopWhenFail(true);
    }

    public LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    /**
     * Runs the callback on a fresh thread, so the listener never executes on the caller's thread.
     * Only GET_CHIP_NAME and GET_DEVICE_TYPE flows are delivered, first to onGlobalRead and then
     * to the flow's own listener; other flow kinds are dropped silently. Exceptions from the
     * listener are logged and swallowed.
     */
    private void doCallbackByThread(final FlowObj resultFlowObj, final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (resultFlowObj.getFlowEnum()) {
                        case GET_CHIP_NAME:
                        case GET_DEVICE_TYPE:
                            onGlobalRead(code, msg);
                            gLogger.d(TAG, "updateOnRead: " + resultFlowObj.getFlowEnum());
                            resultFlowObj.getListener().onRead(code, msg);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }
        }).start();
    }

    private void updateResult(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        gLogger.d(TAG, "updateResult");
        boolean locked = false;
        try {
            // A non-blocking attempt comes first, and if the lock is busy it waits up to 3000 ms.
            // When neither succeeds no callback is made, but runNextFlow below still runs.
            locked = LorvevelSDK.gFairLocker.tryLock() || LorvevelSDK.gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS);
            if (locked) {
                if (LorvevelSDK.mRunningFlow != null) {
                    doCallbackByThread(LorvevelSDK.mRunningFlow, code, msg);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (locked) {
                LorvevelSDK.gFairLocker.unlock();
            }
        }
        // Runs outside the lock after every result, including when no flow was running or the lock
        // wait timed out.
        LorvevelSDK.getInst().runNextFlow();
    }

    @Override
    public void getChipSettings(LorvevelDeviceListener lorvevelDeviceListener) {
        FlowObj eqFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_CHIP_NAME, LorvevelMessageID.GET_CHIP_SETTING, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(eqFlowObj);
    }


    @Override
    public void getDeviceType(LorvevelDeviceListener lorvevelDeviceListener) {
        FlowObj eqFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_TYPE, LorvevelMessageID.DEVICE_TYPE, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(eqFlowObj);
    }

    @Override
    public LorvevelCommonMgr getLorvevelCommonMgr() {
        return mLorvevelCommonMgr;
    }

    void doGetChipName(FlowObj flowObj) {
        gLogger.d(TAG, "doGetChipName-begin");
        mLorvevelCommonMgr.readChipName();
        gLogger.d(TAG, "doGetChipName-end");
    }

    void doGetDeviceType(FlowObj flowObj) {
        gLogger.d(TAG, "doGetDeviceType-begin");
        mLorvevelCommonMgr.getDeviceType();
        gLogger.d(TAG, "doGetDeviceType-end");
    }

    /**
     * Returns false for flow kinds other than the two queries. The request methods return before
     * any reply arrives, so completion is reported only through the listener.
     */
    @Override
    boolean execFlow(FlowObj flowObj) {
        gLogger.d(TAG, "execFlow");
        boolean ret = true;
        switch (flowObj.getFlowEnum()) {
            case GET_CHIP_NAME:
                doGetChipName(flowObj);
                break;
            case GET_DEVICE_TYPE:
                doGetDeviceType(flowObj);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }


    LorvevelCommonListener mLorvevelCommonListener = new LorvevelCommonListener() {

        @Override
        public void OnRespSuccess(String stageName) {

        }

        @Override
        public void onStopped(String stageName) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            // With no running flow the message carries no id, and updateResult makes no callback
            // for it.
            if (LorvevelSDK.mRunningFlow != null)
                msg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }

        @Override
        public void onResponseTimeout() {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            if (LorvevelSDK.mRunningFlow != null)
                msg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
        }

        @Override
        public void onNotifyReadChipName(boolean isOk, String chipName) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.GET_CHIP_SETTING);
            msg.setMsgContent(chipName);
            // isOk selects success or failure, and chipName is passed as content either way.
            updateResult(isOk ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }

        @Override
        public void onNotifyReadDeviceType(byte type) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_TYPE);
            // Zero maps to HEADSET and every other value to EARBUDS; this reply is always reported
            // as success.
            if (type == 0) {
                msg.setMsgContent(DeviceType.HEADSET);
            } else {
                msg.setMsgContent(DeviceType.EARBUDS);
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        @Override
        public void onNotifyAvailableDstId(byte status, byte dstId) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.AVAILABLE_DST_ID);
            // The result goes to whatever flow is running, and doCallbackByThread delivers it only
            // if that flow is one of the two queries.
            msg.setMsgContent(dstId);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    };
}
