/*
 * Starts or stops leakage detection and reports the result through the adaptive status callback.
 * The constructor turns the enable flag into 1 or 0 and sets mode 0. genRacePackets writes both
 * into a two-byte payload and raises the response timeout to 10000 before queuing. Each response
 * first restores the default timeout, then must pass id, type, length and status checks before
 * results are reported.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageLeakageDetection extends MmiStage {
    private int TIMEOUT_LEAKAGE_DETECTION = 10000;

    protected byte mMode;
    protected byte mEnable;
    /**
     * Reused on every genRacePackets call; the parse method's parameter of the same name shadows
     * it.
     */
    byte[] payload = new byte[2];

    public MmiStageLeakageDetection(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        mRaceId = 3603;
        mRaceRespType = 93;

        mMode = 0;
        if (enable) {
            mEnable = 0x1;
        }else{
            mEnable = 0x0;
        }
    }

    @Override
    public void genRacePackets() {
        payload[0] = mMode; // Leakage Detection
        payload[1] = mEnable;

        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mMmiMgr.setRespTimeout(TIMEOUT_LEAKAGE_DETECTION);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        // Runs before any filter, so a mismatched response still restores the normal timeout.
        mMmiMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);

        if (raceId != 3603) {
            return;
        }

        if (raceType != 93) {
            return;
        }

        // Only a 21-byte response is accepted, which keeps the reads of bytes 19 and 20 below in
        // range.
        if (payload.length != 21) {
            return;
        }

        if (payload[7] != 0x0) {
            return;
        }

        byte[] resultData = new byte[3];
        resultData[0] = 0x01; // mode: leakage dection
        resultData[1] = payload[19]; // left
        resultData[2] = payload[20]; // right

        // Byte 7 is zero here, so the status passed on is zero.
        gLorvevelMmiListenerMgr.notifyAncAdaptiveStatus(payload[7], (byte)0, resultData, null);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
    }
}
