/*
 * Starts the ANC user-trigger procedure by sending mode 0x02 with start byte 0 as a 0xE13 command,
 * plus a relay-wrapped copy when TWS is set, then hands each incoming response to a
 * LorvevelAncUserTriggerStateMachine instead of completing normally. The machine, created in
 * genRacePackets, reports through mListener, which forwards state strings and the final settings
 * to the listener manager and pops this stage from the manager. setStopFlag relies on
 * genRacePackets having created the machine.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.statemachine.LorvevelAncUserTriggerStateListener;
import com.lorvevel.libanc.statemachine.LorvevelAncUserTriggerStateMachine;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RelayRespExtracter;

public class AncStageStartAncUserTrigger extends AncStage {

    /**
     * Decides whether the relay copy is queued and is passed to the state machine with
     * mIsAgentRight.
     */
    private boolean mIsTws = false;
    private boolean mIsAgentRight;
    private byte mMode;
    /**
     * Shared by both queued packets: byte 0 is the mode and byte 1 is 0 here, where the stop stage
     * sends 1.
     */
    private byte[] payload = new byte[2];
    private LorvevelAncMgr mMgr;
    private LorvevelAncUserTriggerStateMachine mStateMachine;

    private LorvevelAncUserTriggerStateListener mListener = new LorvevelAncUserTriggerStateListener() {
        @Override
        public void onResultUpdate(AncUserTriggerSettings settings) {
            gLogger.d(TAG, String.format("onResultUpdate"));
            gLorvevelAncListenerMgr.notifyAncUserTriggerResult(settings);
            // Popping by TAG is how this stage ends, since isExpectedResp never reports a response
            // as expected.
            mMgr.popSpecificStageNContinue(TAG);
        }

        @Override
        public void onStateUpdate(String state) {
            gLogger.d(TAG, state);
            gLorvevelAncListenerMgr.notifyAncUserTriggerState(state);
        }
    };

    public AncStageStartAncUserTrigger(LorvevelAncMgr mLorvevelAncMgr, boolean isTws, boolean isAgentRight) {
        super(mLorvevelAncMgr);
        TAG = "AncStageStartAncUserTrigger";
        mRaceId = 0xe13;
        
        mRaceRespType = 0x5d;
        mRelayRaceId = 0xe13;
        mRelayRaceRespType = 0x5d;
        mMode = 0x02;
        mIsTws = isTws;
        mIsAgentRight = isAgentRight;
        mMgr = mLorvevelAncMgr;
    }

    public void setStopFlag() {
        mStateMachine.terminateManually();
    }

    @Override
    public void genRacePackets() {
        payload[0] = mMode;
        payload[1] = 0;

        // Both packets are stored under TAG, so with TWS set the map ends up holding the relay
        // packet, which parsePayloadAndCheckCompeted later marks.
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

        if (mIsTws) {
            cmd = new RacePacket((byte) 0x5A, mRelayRaceId, payload);
            cmd = createWrappedRelayPacket(cmd);
            mCmdPacketQueue.offer(cmd);
            mCmdPacketMap.put(TAG, cmd);
        }

        // extend the response timeout while this stage runs
        mMmiMgr.setRespTimeout(5 * 12 * 1000);

        // Each genRacePackets call builds a new machine; it is the one isExpectedResp feeds and
        // setStopFlag terminates.
        mStateMachine = new LorvevelAncUserTriggerStateMachine("AncUserTriggerStateMachine", mMgr, mIsTws, mIsAgentRight, mListener);
    }

    @Override
    public synchronized boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        // Only 0x0D01 with type 0x5D is treated as a relay response, and such replies shorter than
        // 9 bytes are rejected before extraction.
        if ((raceId == 0x0d01) && (raceType == 0x5d)) {
            mIsRelay = true;
            if (packet.length < 9)
                return false;
        } else {
            mIsRelay = false;
        }

        try {
            byte[] mPacket;
            if (mIsRelay) {
                // Relay replies are unwrapped so the machine receives the inner packet together
                // with the relay flag.
                mPacket = RelayRespExtracter.extractRelayRespPacket(packet);
            } else {
                mPacket = packet;
            }

            mStateMachine.receiveData(mIsRelay, mPacket);
            // Returning false for every response keeps the normal completion path from firing;
            // exceptions from extraction or the machine are logged and also yield false.
            return false;
        } catch (Exception ex) {
            gLogger.e(TAG, ex.getMessage());
            return false;
        }
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);

        // Marks success regardless of status and leaves mIsRespSuccess unchanged.
        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mStatusCode = 0;

        // Restores a 1000 ms timeout after the 5 * 12 * 1000 = 60000 ms extension set in
        // genRacePackets.
        mMmiMgr.setRespTimeout(1000);
    }
}
