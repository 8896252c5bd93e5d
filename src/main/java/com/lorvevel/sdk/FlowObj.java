/*
 * Bundles one queued request: the flow kind that LorvevelSDK.execFlow switches on to choose a
 * control, the message ID, the listener to report to, and an optional parameter map. addFlow
 * places instances on the SDK's flow queue, and the chosen control's execFlow receives them
 * unchanged.
 */
package com.lorvevel.sdk;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.HashMap;

public class FlowObj {
    private LorvevelSDK.FLOW_ENUM FlowEnum;
    private LorvevelMessageID MsgID;
    private LorvevelDeviceListener Listener;
    private HashMap<String, Object> Parameter;

    /**
     * Leaves Parameter unset, so getParameter returns null for flows built with this constructor.
     */
    public FlowObj(LorvevelSDK.FLOW_ENUM flowEnum, LorvevelMessageID msgID, LorvevelDeviceListener listener) {
        this.FlowEnum = flowEnum;
        this.MsgID = msgID;
        this.Listener = listener;
    }

    /**
     * Stores the given map reference as is, so later changes the caller makes to it are visible
     * through getParameter.
     */
    public FlowObj(LorvevelSDK.FLOW_ENUM flowEnum, LorvevelMessageID msgID, HashMap<String, Object> param, LorvevelDeviceListener listener) {
        this.FlowEnum = flowEnum;
        this.MsgID = msgID;
        this.Listener = listener;
        this.Parameter = param;
    }

    public LorvevelMessageID getMsgID() {
        return MsgID;
    }

    public LorvevelSDK.FLOW_ENUM getFlowEnum() {
        return FlowEnum;
    }

    public HashMap<String, Object> getParameter() {
        return Parameter;
    }

    public LorvevelDeviceListener getListener() {
        return Listener;
    }
}
