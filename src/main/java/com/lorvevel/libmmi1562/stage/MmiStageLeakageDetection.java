/*
 * Runs a leakage-detection request with a fixed mode of 0 and an enable flag, and reports the
 * outcome through the ANC adaptive-status notification. genRacePackets raises the manager's
 * response timeout to the longer value before queuing. parsePayloadAndCheckCompeted restores the
 * default timeout on both success and failure, so every parsed reply returns the manager to normal
 * timing. A reply counts as successful only when its id is 3603, its type is 93 and byte 7 is
 * zero.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageLeakageDetection extends MmiStage {
    /**
     * Ten-second reply timeout. It is set before queuing and restored to TIMEOUT_RACE_CMD_NOT_RSP
     * once a reply is parsed.
     */
    private int TIMEOUT_LEAKAGE_DETECTION = 10000;
    /**
     * This payload buffer is reused by each genRacePackets call: byte 0 holds the mode and byte 1
     * the enable flag.
     */
    byte[] payload = new byte[2];
    
    protected byte mMode;
    protected byte mEnable;
    
    public MmiStageLeakageDetection(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        mRaceId = 3603;
        mRaceRespType = 93;
        mMode = 0;
        // The boolean is mapped to 1 or 0. The mode stays 0 unless a subclass changes the
        // protected field.
        if(enable)
            mEnable = 1;
        else
            mEnable = 0;
        
    }

    @Override
    public void genRacePackets() {
        payload[0] = mMode;
        payload[1] = mEnable;
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mMmiMgr.setRespTimeout(TIMEOUT_LEAKAGE_DETECTION);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] racePkt, byte status, int type)
    {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if((raceId == 3603) &&(type == 93) && (racePkt[7] == 0x00))
        {
            // The result is a three-byte block: a leading 1 followed by reply bytes 19 and 20,
            // copied unchanged.
            byte[] resultData = new byte[3];
            
            resultData[0] = 0x01;
            resultData[1] = racePkt[19]; 
            resultData[2] = racePkt[20];
            
            gLorvevelMmiListenerMgr.notifyAncAdaptiveStatus(racePkt[7], (byte)0x00, resultData, null);

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
            mMmiMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
        }
        else
        {
            // Any mismatch in id, type or byte 7 marks the stage failed with status -1 and the
            // command NotSend.
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mMmiMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
        }
    }

}
