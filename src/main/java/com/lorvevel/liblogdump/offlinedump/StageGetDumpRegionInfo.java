/*
 * Asks the device for the range of offline dump regions of one dump type and reports the minimum
 * and maximum to the listener manager. The request body is one byte, the ordinal of the type. The
 * response carries two 32-bit values, which parsePayloadAndCheckCompeted decodes after marking the
 * stored packet.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageGetDumpRegionInfo extends DumpStage {

    String TAG = StageGetDumpRegionInfo.class.getSimpleName();
    public byte[] payload = new byte[1];
    private DumpTypeEnum mType;

    public StageGetDumpRegionInfo(LorvevelDumpMgr mgr, DumpTypeEnum type) {
        super(mgr);
        this.mRaceId = 0x1E04;
        mRaceRespType = 0x5B;
        // Sends the enum ordinal, so reordering DumpTypeEnum changes the byte the device receives.
        payload[0] = (byte) type.ordinal();
        mType = type;
    }

    @Override
    public void genRacePackets() {

        RacePacket cmd = new RacePacket((byte) 0x5A, this.mRaceId,payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "StageGetDumpRegionInfo resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // On success the packet must hold at least 16 bytes: the minimum at offsets 8 to 11 and
        // the maximum at 12 to 15, each converted by Converter.bytesToInt32.
        if (status == 0) {

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] reginMin = new byte[4];
            byte[] reginMax= new byte[4];
            System.arraycopy(packet, 8, reginMin, 0, 4);
            System.arraycopy(packet, 12, reginMax, 0, 4);
            int min = Converter.bytesToInt32(reginMin);
            int max = Converter.bytesToInt32(reginMax);

            gLorvevelDumpListenerMgr.notifyOfflineLogRegion(min,max,mType);
        } else {

            // The error text carries only the dump type, not the status value.
            gLorvevelDumpListenerMgr.notifyRespError(TAG, "" + mType);
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
