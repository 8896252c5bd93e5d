/*
 * Reads the device value stored under a fixed key and saves whether its first value byte equals 1
 * as the LDAC support flag in the shared PEQ data. genCmd sends the key followed by a fixed length
 * field. The response parser always stores a flag and marks the stage complete, whatever the reply
 * id or status.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageReadUiSupportLDAC  extends PeqStage {

    public PeqStageReadUiSupportLDAC(LorvevelPeqMgr audioMgr) {
        super(audioMgr);
        TAG = "PeqStageReadUiSupportLDAC";
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId);
        byte[] queryNvKey = Converter.shortToBytes((short) 0xEE30);
        byte[] queryNvLength = Converter.shortToBytes((short) 0x03E8);
        byte[] payload = new byte[]{queryNvKey[0], queryNvKey[1], queryNvLength[0], queryNvLength[1]};
        cmd.setPayload(payload);
        return cmd;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int racePktType) {
        gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(payload));
        boolean isSupportLDAC = false;
        try {
            // A payload too short for offsets 6 to 8 throws here. The catch then leaves the flag
            // false, so a malformed reply still ends the stage as "not supported".
            int nvValuePayloadLength = Converter.bytesToU16(payload[7], payload[6]);
            if (nvValuePayloadLength > 0) {
                isSupportLDAC = (payload[8] ==(byte)0x01);
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
        gMgrPeqData.setIsSupportLDAC(isSupportLDAC);
        mIsCompleted = true;
    }
}
