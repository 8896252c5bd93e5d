/*
 * Requests a fixed query id with a length of 1000. It then copies the length-prefixed value from
 * the response into shared PEQ data as the backup subset content. An all-zero value is replaced by
 * the PEQ coefficient target NV key alone. Listeners are notified only after a successful store.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PeqStageReadBackupSubsetContent extends PeqStage {
    public PeqStageReadBackupSubsetContent(LorvevelPeqMgr mgr)
    {
        super(mgr);
        TAG = "PeqStageReadBackupSubsetContent";
        mRaceId = 2560;
        mRaceRespType = 91;
    }
    @Override
    protected RacePacket genCmd()
    {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId);
        byte[] queryId = Converter.shortToBytes((short)0xEFA0);
        byte[] queryLength = Converter.shortToBytes((short)1000);
        byte[] payload = new byte[]{queryId[0], queryId[1], queryLength[0], queryLength[1]};
        cmd.setPayload(payload);
        return cmd;
    }
    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType)
    {
        gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(packet));
        try {
            // The length comes from bytes 6 and 7, with byte 7 passed first, and the value starts
            // at byte 8. For example, a length of 4 copies bytes 8 to 11. If the length runs past
            // the end of the packet, arraycopy throws, and the stage stays incomplete.
            int nvValuePayloadLength = Converter.bytesToU16(packet[7], packet[6]);
            byte[] readNvPayloadValue = new byte[nvValuePayloadLength];
            System.arraycopy(packet, 8, readNvPayloadValue, 0, nvValuePayloadLength);

            boolean isNvContentEmpty = true;
            // A zero-length value also counts as empty, because the loop never clears the flag.
            for(byte b: readNvPayloadValue)
            {
                if(b != 0x00) {
                    isNvContentEmpty = false;
                    break;
                }
            }

            if(isNvContentEmpty)
            {
                gLogger.d(TAG, "no default peq subset");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // Writing empty arrays adds nothing, so the stored content is exactly the NV
                    // key bytes.
                    bos.write(new byte[]{}); //main coef
                    bos.write(new byte[]{}); //main gain
                    bos.write(gMgrPeqData.getPeqCoefTargetNvKey()); //peq nvkey
                } catch (IOException e) {
                    e.printStackTrace();
                }
                gMgrPeqData.setBackupPeqSubsetContent(bos.toByteArray()); //backupSubset
            }
            else
            {
                gMgrPeqData.setBackupPeqSubsetContent(readNvPayloadValue); //backupSubset
            }
            mIsCompleted = true;
            // This is reached only after the store and completion flag succeed, so listeners never
            // see a failed parse.
            gLorvevelPeqListenerMgr.OnLoadBackupPeqSubContent();
        }
        catch (Exception e)
        {
            gLogger.e(e);
        }
    }
}
