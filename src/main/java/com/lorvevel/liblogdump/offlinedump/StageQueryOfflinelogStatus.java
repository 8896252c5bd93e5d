/*
 * Reads an NV key holding the system config, saves the returned config bytes in the manager and
 * reports whether offline logging is switched on. The request comes from the inherited
 * genReadNvKeyPacket and is registered under TAG. Before anything is stored, the response must
 * echo the same key and carry a length that fits the packet. StageSetOfflinelogStatus later builds
 * its write from the manager's getSystemConfig.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryOfflinelogStatus extends DumpStage {

    String TAG = StageQueryOfflinelogStatus.class.getSimpleName();
    private LorvevelDumpMgr mMgr;
    private int mNvKeyID = 0xF007;

    public StageQueryOfflinelogStatus(LorvevelDumpMgr mgr) {
        super(mgr);
        this.mRaceId = 0x0A0C;
        mRaceRespType = 0x5B;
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
        gLogger.d(TAG, "StageQueryOfflinelogStatus resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {

            // The echoed key sits at offsets 7 and 8; a mismatch also records failure in
            // mIsRespSuccess and mStatusCode.
            int returnNvId = Converter.bytesToU16(packet[8], packet[7]);
            if (mNvKeyID != returnNvId) {
                gLogger.d(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                mIsRespSuccess = false;
                mStatusCode = 1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                return;
            }
            // The config length sits at offsets 9 and 10, and the config data starts at offset 11.
            int length = Converter.bytesToU16(packet[10], packet[9]);
            // Rejects a packet with no data byte or a length running past its end; a 20-byte
            // packet allows up to 9 config bytes, so a length of 10 fails. A length of 0 passes
            // when the packet is longer than 11 bytes.
            if (packet.length <= 11 || length > packet.length - 11) {
                gLogger.d(TAG, "Config length does not match packet. length=" + length + " packetLength=" + packet.length);
                mIsRespSuccess = false;
                mStatusCode = 1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "Config length does not match packet. length=" + length + " packetLength=" + packet.length);
                return;
            }
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            byte [] configData= new byte[length];
            System.arraycopy(packet,11,configData,0, length);
            mMgr.setSystemConfig(configData);

            // Byte 11 is the first config byte. The mask after the shift drops sign-extended bits,
            // so 0xA0 gives 1 and 0x1F gives 0.
            byte syslog_mode_config = packet[11];
            // bit 5 of the syslog mode config holds the offline log switch
            byte onOff = (byte) ( 0x01 &  (syslog_mode_config >> 5 ));
            gLorvevelDumpListenerMgr.notifyOfflineLogStatus(onOff);
        } else {

            gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
