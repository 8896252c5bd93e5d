/*
 * Turns the user-unaware feature on or off with a two-byte 0xE17 command of type 2 followed by 1
 * or 0, then reports the resulting state to the listener manager.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageSetUserUnawareStatus extends AncStage {

    private int mType = 2;
    private int mIsEnable = 0;

    public AncStageSetUserUnawareStatus(LorvevelAncMgr mLorvevelAncMgr, boolean status) {
        super(mLorvevelAncMgr);
        TAG = "AncStageSetUserUnawareStatus";
        mRaceId = 0xe17;
        
        mRaceRespType = 0x5B;
        // True gives payload byte 1 the value 1, false gives 0.
        mIsEnable = status ? 1 : 0;
    }

    @Override
    public void genRacePackets() {
        byte[] mPayload = new byte[]{(byte) mType, (byte) mIsEnable};
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (raceId != mRaceId)
            return;

        if (packet.length < 9)
            return;

        // Type 3 environment-detection replies share 0xE17 and are skipped by this byte 7 check.
        if (packet[7] != (byte) (mType & 0xff))
            return;

        // Marked successful for any status; the status only picks which value is reported.
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        // Status 0 reports the requested value; any other status reports reply byte 8 as the
        // device's state.
        if (status==0x00){
            gLorvevelAncListenerMgr.notifyUserUnawareStatus(packet[6], (byte)mIsEnable);
        }
        else {
            gLorvevelAncListenerMgr.notifyUserUnawareStatus(packet[6], packet[8]);
        }
    }
}
