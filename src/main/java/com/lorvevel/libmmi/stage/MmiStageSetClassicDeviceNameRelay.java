/*
 * Sends the classic device name to the partner by relay. Validation and the payload come from the
 * parent, and this constructor replaces the parent's ids with relay ids after super runs.
 * genAndPutCmd wraps the inner device-name command before queueing it.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageSetClassicDeviceNameRelay extends MmiStageSetClassicDeviceName{

    public MmiStageSetClassicDeviceNameRelay(LorvevelMmiMgr _aMgr, String _devName) throws Exception {
        super(_aMgr, _devName);
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 2561;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public void genAndPutCmd(byte[] payload) {
        RacePacket aOutRacePacket = new RacePacket((byte) 90, mRelayRaceId, payload);
        RacePacket aWrappedRelayPacket = createWrappedRelayPacket(aOutRacePacket);
        mCmdPacketQueue.offer(aWrappedRelayPacket);
        mCmdPacketMap.put(TAG, aWrappedRelayPacket);
    }
}
