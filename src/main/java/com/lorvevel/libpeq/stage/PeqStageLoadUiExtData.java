/*
 * Reads an NV key for the given query id through the base stage's read command. A 26-byte response
 * is decoded into a PeqUiExtDataStru, saved as the backup in shared PEQ data and, if enabled,
 * passed to listeners. Shorter responses count as retries, and the fourth one gives up with a null
 * callback. Longer responses are ignored without completing.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class PeqStageLoadUiExtData extends PeqStage {
    /**
     * Counts responses shorter than 26 bytes. Nothing in this class resets it.
     */
    int mRetryCount = 0;
    private byte[] mQueryId;
    /**
     * When false, a decoded record still becomes the backup, but listeners are never called, not
     * even with null on give-up.
     */
    private boolean mIsNeedCallback = true;

    public PeqStageLoadUiExtData(LorvevelPeqMgr mgr, byte[] queryId)
    {
        super(mgr);
        TAG = "PeqStageLoadUiExtData";
        mQueryId = queryId;
        mRaceId = 2560;
        mRaceRespType = 91;
    }
    public PeqStageLoadUiExtData(LorvevelPeqMgr mgr, byte[] queryId, boolean isNeedCallback)
    {
        super(mgr);
        TAG = "PeqStageLoadUiExtData";
        mQueryId = queryId;
        mIsNeedCallback = isNeedCallback;
        mRaceId = 2560;
        mRaceRespType = 91;
    }
    @Override
    protected RacePacket genCmd()
    {
        return genReadNvKeyPacket(mQueryId);
    }
    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType)
    {
        try
        {
            gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(packet));

            // An oversized response neither counts a retry nor completes, so the stage keeps
            // waiting.
            if(packet.length > 26)
            {
                //todo error handling
                gLogger.d(TAG, "packet length > 26");
                return;
            }
            if(packet.length < 26)
            {
                //todo error handling
                gLogger.d(TAG, "packet length < 26");
                mRetryCount++;
                gLogger.d(TAG, "mRetryCount = " + mRetryCount);
                // The first three short responses only increment the count. The fourth makes it 4
                // and ends the stage.
                if(mRetryCount > 3)
                {
                    gLogger.d(TAG, "mRetryCount > 3, skip");
                    if(mIsNeedCallback) {
                        gLorvevelPeqListenerMgr.OnLoadPeqUiExtData(null);
                    }
                    mIsCompleted = true;
                }
                return;
            }
            PeqUiExtDataStru peqUiExtDataStru = new PeqUiExtDataStru();

            byte[] categoryID = Arrays.copyOfRange(packet, 8, 12); //packet 8 ~ 11
            byte[] payloadID = Arrays.copyOfRange(packet, 12, 16); //packet 12 ~ 15
            byte[] sampleRate = Arrays.copyOfRange(packet, 16, 20);//packet 16 ~ 19
            byte[] bandCount = Arrays.copyOfRange(packet, 20, 22); //packet 20 ~ 21
            byte[] masterGain = Arrays.copyOfRange(packet, 22, 26); //packet 22 ~ 25

            peqUiExtDataStru.setCategoryID(Converter.bytesToInt32(categoryID));
            peqUiExtDataStru.setPayloadID(Converter.bytesToInt32(payloadID));
            peqUiExtDataStru.setSampleRate(Converter.bytesToInt32(sampleRate));
            // Byte 21 is passed before byte 20, matching the order used for other shorts in this
            // package.
            peqUiExtDataStru.setBandCount(Converter.bytesToShort(bandCount[1], bandCount[0]));
            // The device value is in hundredths, so a raw 350 becomes 3.5.
            peqUiExtDataStru.setMasterGain(Converter.bytesToInt32(masterGain) / 100.0);
            if(mIsNeedCallback) {
                gLorvevelPeqListenerMgr.OnLoadPeqUiExtData(peqUiExtDataStru);

            }
            // The backup is stored whether or not a callback was made.
            gMgrPeqData.setBackupPeqUiExtData(peqUiExtDataStru);
            mIsCompleted = true;
        }
        catch (Exception e)
        {
            // Any exception is logged and leaves the stage incomplete.
            gLogger.e(e);
        }
    }
}
