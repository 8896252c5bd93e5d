/*
 * Relay form of the device-name set. It inherits the UTF-8 check and payload layout and overrides
 * only genAndPutCmd, wrapping the inner 2561 packet with createWrappedRelayPacket under stage id
 * 3329.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageSetClassicDeviceNameRelay extends MmiStageSetClassicDeviceName {
    public MmiStageSetClassicDeviceNameRelay(LorvevelMmiMgr mgr, String deviceName) throws Exception {
        super(mgr, deviceName);
        mRaceId = 3329;
        mRaceRespType = 93;

        mRelayRaceId = 2561;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public void genAndPutCmd(byte[] payload) {
        // mRelayRaceId is used so the inner command matches the non-relay stage's id.
        RacePacket rawCmdPkt = new RacePacket((byte) 90, mRelayRaceId, payload);
        RacePacket cmd = createWrappedRelayPacket(rawCmdPkt);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
