/*
 * Sends the same key event as its parent, but through a relay. The inner packet carries the
 * parent's key event command id, and createWrappedRelayPacket wraps it before it is queued, so the
 * outer command uses the relay ids. Response handling is inherited, so the wrapped packet filed
 * under TAG is what gets marked.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageSendKeyEventRelay extends MmiStageSendKeyEvent{

    public MmiStageSendKeyEventRelay(LorvevelMmiMgr _aMgr, byte[] _keyEventId, int _maxRty) {
        super(_aMgr, _keyEventId);
        // super already ran init(byte[]) with the direct ids; this no-argument init runs after it
        // and replaces them with relay ids, while the parent's stop-on-failure flag stays true.
        init();
        mMaxRetry = _maxRty;
    }

    public MmiStageSendKeyEventRelay(LorvevelMmiMgr _aMgr, byte[] _keyEventId) {
        super(_aMgr, _keyEventId);
        init();
    }

    void init(){
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 4353;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }
    @Override
    public void genRacePackets() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(mKeyEventId[1]);
        bos.write(mKeyEventId[0]);
        byte[] payload = bos.toByteArray();
        RacePacket aOutRacePacket = new RacePacket((byte) 90, mRelayRaceId, payload);
        placeCmd(aOutRacePacket);
    }

    @Override
    protected void placeCmd(RacePacket aOutRacePacket) {
        RacePacket aWrappedRelayPacket = createWrappedRelayPacket(aOutRacePacket);
        mCmdPacketQueue.offer(aWrappedRelayPacket);
        mCmdPacketMap.put(TAG, aWrappedRelayPacket);
    }
}
