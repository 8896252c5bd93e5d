/*
 * Relays the default-device-name read to the partner. The payload is built exactly as in the
 * parent, and the 2560 request is wrapped by createWrappedRelayPacket with outer id 3329. The
 * inherited handler parses the reply with mIsRelay set.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetClassicDefaultDeviceNameRelay extends MmiStageGetClassicDefaultDeviceName {
    public MmiStageGetClassicDefaultDeviceNameRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 3329;
        mRaceRespType = 93;

        mRelayRaceId = 2560;
        mRelayRaceRespType = 91;

        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        byte[] queryId = Converter.shortToBytes(mTargetNvID);
        byte[] queryLength = Converter.shortToBytes((short) 0x64);
        byte[] payload = {queryId[0], queryId[1], queryLength[0], queryLength[1]};

        RacePacket cmd = createWrappedRelayPacket(new RacePacket((byte) 90, 2560, payload));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
