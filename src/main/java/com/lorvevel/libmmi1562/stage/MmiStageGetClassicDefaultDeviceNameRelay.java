/*
 * Sends the default-name read through the relay path, with outer id 0x0D01 and inner read id
 * 0x0A00. It reuses the parent's response handler, which reports the name as PARTNER because
 * mIsRelay is set.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetClassicDefaultDeviceNameRelay extends MmiStageGetClassicDefaultDeviceName {
    public MmiStageGetClassicDefaultDeviceNameRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0X0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0A00;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        byte[] queryId = Converter.shortToBytes(mTargetNvID);
        byte[] queryLength = Converter.shortToBytes((short) 0x0064);
        byte[] payload = new byte[4];
        System.arraycopy(queryId, 0, payload, 0, 2);
        System.arraycopy(queryLength, 0, payload, 2, 2);
        // The payload is the same four bytes as the parent's, and only the
        // createWrappedRelayPacket wrapping differs, so a change to the payload layout must be
        // made in both classes.
        RacePacket raceCmd = super.createWrappedRelayPacket(new RacePacket((byte) 0x5A, 0x0A00, payload));
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }
}
