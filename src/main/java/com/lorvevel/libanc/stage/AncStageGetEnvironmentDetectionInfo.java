/*
 * Requests environment-detection info of type 3 with a one-byte 0xE15 command and decodes the
 * reply into an EnvironmentDetectionInfo for the listener manager. A wrong id, a reply under 17
 * bytes or another type at byte 7 each set NotSend, clear mIsRespSuccess and set mStatusCode to
 * -1, unlike the sibling stages that simply ignore such replies.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetEnvironmentDetectionInfo extends AncStage {

    /**
     * Sent as the only payload byte and required to match reply byte 7.
     */
    private int mType = 3;

    public AncStageGetEnvironmentDetectionInfo(LorvevelAncMgr mLorvevelAncMgr) {
        super(mLorvevelAncMgr);
        TAG = "AncStageGetEnvironmentDetectionInfo";
        mRaceId = 0xe15;
        
        mRaceRespType = 0x5b;
    }

    @Override
    public void genRacePackets() {
        byte[] mPayload = new byte[]{(byte) mType};
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Any other race id counts as a failed reply here rather than being skipped.
        if (raceId != mRaceId){
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }

        // Byte 16 is the last one read, so 17 bytes is the minimum length.
        if (packet.length < 17){
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }

        if (packet[7] == (byte) (mType & 0xff)) {
            // gains are reported multiplied by 100
            double ff_gain = Converter.bytesToShort(packet[9], packet[8])/100.0;
            double fb_gain = Converter.bytesToShort(packet[11], packet[10])/100.0;
            // Read as a signed Java byte, so raw values above 127 become negative.
            int level = packet[12];
            int agent_stationary_noise = Converter.bytesToShort(packet[14], packet[13]);
            int partner_stationary_noise = Converter.bytesToShort(packet[16], packet[15]);
            EnvironmentDetectionInfo environmentDetectionInfo = new EnvironmentDetectionInfo(level,ff_gain,fb_gain,agent_stationary_noise,partner_stationary_noise);
            // The info object is built before this check; with a nonzero status it is discarded
            // and only NotSend is set, leaving mStatusCode unchanged.
            if (status == (byte) 0x00){
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
                mIsRespSuccess = true;
                mStatusCode = 0;
                gLorvevelAncListenerMgr.notifyEnvironmentDetectionInfo(environmentDetectionInfo);
            } else {
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
        }

    }
}
