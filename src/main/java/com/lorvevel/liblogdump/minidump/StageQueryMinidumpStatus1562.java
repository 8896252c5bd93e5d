/*
 * Follows the same read flow as the 0xF080 query stage but for NV key 0xF081. It checks the echoed
 * key and the data length, stores the config bytes in the manager, and reports bit 3 of the first
 * byte as the exception on/off status. Failures set mIsRespSuccess false and mStatusCode 1, mark
 * the packet Error and notify the listeners with a message.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryMinidumpStatus1562 extends DumpStage {
    String TAG = "StageQueryMinidumpStatus1562";

    private int mNvKeyID = 0xF081;
    private LorvevelDumpMgr mMgr;

    public StageQueryMinidumpStatus1562(LorvevelDumpMgr mgr) {
        super(mgr);
        mRaceId = 2572;
        mRaceRespType = 91;
        mMgr = mgr;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short)mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "StageQueryMinidumpStatus resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if(status == 0x00) {
            // The echoed key is taken from bytes 8 and 7 and must equal 0xF081, or the stage
            // fails.
            int returnNvId = Converter.bytesToU16(packet[8],packet[7]);
            if(mNvKeyID != returnNvId) {
                gLogger.d(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                mIsRespSuccess = false;
                mStatusCode = 1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                return;
            }

            // Length comes from bytes 9-10 and data starts at byte 11, so a length of 4 needs at
            // least 15 bytes. At least 12 bytes are always required, because packet[11] is read
            // below.
            int length = Converter.bytesToU16(packet[10],packet[9]);
            if (packet.length < 12 || packet.length - 11 < length) {
                mIsRespSuccess = false;
                mStatusCode = 1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "invalid length: " + length);
                return;
            }

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] configData = new byte[length];
            System.arraycopy(packet, 11, configData, 0, length);
            mMgr.setExceptionConfig(configData);

            byte exception_config = packet[11];

            // On/off is bit 3 of the first config byte; e.g. 0x08 gives 1 and 0x00 gives 0.
            byte onOff = (byte)(1 & (byte)(exception_config >> 3));
            gLorvevelDumpListenerMgr.notifyExceptionStatus(onOff);
        }  else {
            gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
