/*
 * Asks the device for the address and length of one region of an offline dump type. It passes
 * both, with the type and region, to the listener manager. The constructor fixes the five-byte
 * request once, so genRacePackets only wraps it in a packet and registers it under TAG for the
 * response handler.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryDumpLogAddress extends DumpStage {

    String TAG = StageQueryDumpLogAddress.class.getSimpleName();
    /**
     * Byte 0 holds the type ordinal and bytes 1 to 4 hold the region, in the byte order
     * Converter.intToByteArray produces.
     */
    public byte[] payload = new byte[5];
    private DumpTypeEnum mType;
    private int mRegion;

    public StageQueryDumpLogAddress(LorvevelDumpMgr mgr, DumpTypeEnum type, int region) {
        super(mgr);
        this.mRaceId = 0x1E05;
        mRaceRespType = 0x5B;
        mRegion = region;
        mType = type;

        byte[]tmp = Converter.intToByteArray(region);
        payload[0] = (byte) type.ordinal();
        System.arraycopy(tmp,0,payload,1,tmp.length);
    }

    @Override
    public void genRacePackets() {

        RacePacket cmd = new RacePacket((byte) 0x5A, this.mRaceId,payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "StageQueryDumpLogAddress resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] length = new byte[4];
            byte[] address = new byte[4];
            // Length comes from offsets 8 to 11 and the address from offsets 12 to 14, so the
            // packet needs at least 15 bytes.
            System.arraycopy(packet, 8, length, 0, 4);
            // Only three address bytes are copied; the fourth byte of the buffer stays zero before
            // conversion.
            System.arraycopy(packet, 12, address, 0, 3);
            int retLength = Converter.bytesToInt32(length);
            int retAddress = Converter.bytesToInt32(address);

            // Address is passed before length, the reverse of their order in the response.
            gLorvevelDumpListenerMgr.notifyUpdateDumpAddrLength(retAddress,retLength,mType,mRegion);

        } else {

            gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
