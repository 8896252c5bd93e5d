/*
 * Reads the device type with a single NV key read under race id 2560 and reports the byte at index
 * 8 of the reply to the listener manager.
 */
package com.lorvevel.libcommon.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.libutils.Converter;

public class CommonStageGetDeviceType extends CommonStage {
    public CommonStageGetDeviceType(LorvevelCommonMgr commonMgr) {
        super(commonMgr);
        TAG = "CommonStageGetDeviceType";
        mRaceId = 2560;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // The payload is the two key id bytes followed by the two bytes of the length 1000; the
        // packet is stored in the map under TAG so the parser can find it.
        byte[] queryId = new byte[]{(byte)0xB0,(byte)0xF2};
        byte[] queryLength = Converter.shortToBytes((short) 1000);
        byte[] payload = new byte[]{queryId[0], queryId[1], queryLength[0], queryLength[1]};
        RacePacket cmd = new RacePacket((byte) 90, mRaceId,payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(final int raceId, final byte[] packet, final byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));

        if (raceId != 2560) {
            return;
        }

        // the device type byte is at index 8
        if (packet.length < 9) {
            return;
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Any reply with id 2560 and at least nine bytes counts as success. The packet is marked
        // Success and mStatusCode is forced to 0, so handleResp counts it as completed whatever
        // status byte it read.
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;

        gLogger.d(TAG, "Device type is: " + Converter.byte2HexStr(packet[8]));
        gLorvevelCommonListenerMgr.notifyReadDeviceType(packet[8]);
    }
}
