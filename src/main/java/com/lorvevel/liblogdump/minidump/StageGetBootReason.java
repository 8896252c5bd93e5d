/*
 * Requests the device boot reason with a command that has no payload. On a zero status it marks
 * the packet Success, reports success for this stage, and then passes the reason to the listeners
 * as a decimal string. Any other status only marks the packet Error.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageGetBootReason extends DumpStage {
    String TAG = "StageGetBootReason";

    public StageGetBootReason(LorvevelDumpMgr mgr) {
        super(mgr);
        mRaceId = 7680;
        mRaceRespType = 91;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "RACE_GET_BOOT_REASON resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if(status == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] tmp = new byte[4];
            // The reason is the four bytes from offset 7, combined by Converter.bytesToInt32 in
            // its own byte order.
            System.arraycopy(packet, 7, tmp, 0, 4);
            int reason = Converter.bytesToInt32(tmp);
            gLorvevelDumpListenerMgr.notifyRespSuccess(TAG);
            gLorvevelDumpListenerMgr.notifyBootReason(""+ Integer.toString(reason));
        }  else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
