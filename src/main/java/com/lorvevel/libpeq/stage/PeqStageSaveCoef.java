/*
 * Writes the coefficient payload held in the shared PEQ data to its target key through the base
 * class's write-key packet builder. The packet is built once for the debug log and built again for
 * the return value.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageSaveCoef extends PeqStage{

    public PeqStageSaveCoef(LorvevelPeqMgr audioMgr) {
        super(audioMgr);
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        byte[] coef
                = genWriteNvKeyPacket(gMgrPeqData.getPeqCoefTargetNvKey(), gMgrPeqData.getSaveCoefPaload()).getRaw();
        gLogger.d(TAG, "coef: " + Converter.byte2HexStr(coef));

        return genWriteNvKeyPacket(gMgrPeqData.getPeqCoefTargetNvKey(), gMgrPeqData.getSaveCoefPaload());
    }
}
